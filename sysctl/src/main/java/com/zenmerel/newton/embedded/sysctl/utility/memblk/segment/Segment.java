/*
 * Base type for one contiguous memory range, held as half-open [beg, end), with 0 <= beg < end
 * enforced at construction. Subclasses implement read, which copies the bytes for a start address
 * into a buffer and returns how many it wrote. MemoryBlock.read adds that count to the address
 * before it asks the next segment. close and the toString(Formatter) hook do nothing here, and
 * subclasses override them.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk.segment;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import java.nio.ByteBuffer;
import java.util.Formatter;

@SuppressWarnings("ALL")
public abstract
class Segment
{
// fields:
// --------------------------------------------------------------------------------

    public int beg   ; 	// start of the memory-sub-region (inclusive)
    public int end   ; 	// end   of the memory-sub-region (EXCLUSIVE)

// construction:
// --------------------------------------------------------------------------------

    protected
    Segment(int beg, int end)
    {
        if (beg >= end)
        {
            ExceptionDescription ed;
            ed = Explain.msg("invalid beg/end\n");
            ed.msg  ("\tbeg '%s' must be less than end '%s'",
                          beg ,                 end );
            throw ed.create(SysCtlException::new);
        }
        // Since beg < end already holds here, end can only be negative if beg is too.
        if (beg < 0  ||
            end < 0)
        {
            ExceptionDescription ed;
            ed = Explain.msg("invalid beg/end\n");
            ed.msg  ("\tbeg '%s' and end '%s' must not be negative",
                          beg ,      end );
            throw ed.create(SysCtlException::new);
        }

        this.beg = beg;
        this.end = end;
    }

    public void close() {}

// info:
// --------------------------------------------------------------------------------

    public
    boolean overlap(int begExt, int endExt)
    {
        // Ranges are half-open, so touching ranges do not overlap: [0x10, 0x20) against [0x20,
        // 0x30) gives false.
        return MemoryBlock
               .overlaps(beg, end,
                    begExt  , endExt);
    }

    public abstract
    int read(int addr, ByteBuffer buf) throws SysCtlException ;

    public
    int size()
    {
        return  end - beg;
    }

    @Override public
    String toString()
    {
        try ( Formatter f = new Formatter() )
        {
            f.format("Segment(");
            f.format("beg=0x%08x, ", beg);
            f.format("end=0x%08x, ", end);

            f .format
               ("len=%dB, " , end - beg) ;

            // Subclasses append their own details here, before the closing parenthesis.
            toString(f);
            f.format(")");

            return f.toString();
        }
    }

    protected
    void toString(Formatter f) {}

}
