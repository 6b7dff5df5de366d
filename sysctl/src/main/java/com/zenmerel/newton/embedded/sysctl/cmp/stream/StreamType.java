/*
 * Component type tagged with x04_STREAM that makes a Stream for each index. Its find method turns
 * both a null result and a SysCtlException from component(idx) into one SysCtlException describing
 * the bad index.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.stream;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x04_STREAM)
public class StreamType extends ScComponentType<Stream>
{
    StreamType(ScBoard board, int count) { super(null, board, count); }

    public Stream find(int idx)
    {
        SysCtlException err = null;
        try
        {
            Stream result = component(idx);
            if ( result != null )
                return result;
        } catch (SysCtlException x)
        {
            err = x;
        }

        // The caught failure, if any, becomes the cause. The message gives the index in hex and
        // the valid range as [0, number of components).
        ExceptionDescription ed = Explain.msg("could not find stream!\n");
        ed.msg("\tstream-index '%02x' is invalid, range [0, %d)", idx, components().size());
        if ( err != null )
            ed.cause(err);
        throw ed.create(SysCtlException::new);
    }

    @Override
    protected Stream newComponent(int idx) { return new Stream(this, idx); }
}
