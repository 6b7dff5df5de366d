/*
 * Pooled message holding raw bytes in a ByteBuffer, with a length bound check used when blocks are
 * handed out, a copy routine used when cloning, and a hex dump for logging.
 */
package com.zenmerel.newton.embedded.sysctl.message.block;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;

import java.nio.ByteBuffer;
import java.util.Formatter;

public class ScBlock extends ScMessage<ScBlock> {
    /**
     * 65536 >> 4 gives 4096, the largest accepted block length.
     */
    public static final int LEN_LIMIT_MAX = 65536 >> 4;
    public static final int LEN_LIMIT_MIN = 0;

    /**
     * Lengths outside [0, 4096] throw a SysCtlException carrying the bad value and the range; for
     * example, 5000 is rejected.
     */
    static void testLen(int len) {
        if (len < LEN_LIMIT_MIN || len > LEN_LIMIT_MAX) {
            ExceptionDescription ed = Explain.msg("event-length out of range!\n");
            ed.msg("\tgot '%s' must be in range [%d,%d]", len, LEN_LIMIT_MIN, LEN_LIMIT_MAX);
            throw ed.create(SysCtlException::new);
        }
    }

    public ByteBuffer data;

    /**
     * Copies the source's whole buffer from 0 to capacity, ignoring its current window, then
     * restores the source's limit and position and gives this block the same ones. This buffer
     * must start at position 0 with room for the source's capacity.
     */
    public void setup(ScBlock other) {
        int pos = other.data.position();
        int lim = other.data.limit();
        other.data.clear();
        data.put(other.data);
        other.data.limit(lim).position(pos);
        data.limit(lim).position(pos);
    }

    @Override
    public String toString() {

        try (Formatter fmt = new Formatter()) {
            fmt.format("ScBlock(");
            // Absolute gets from 0 to limit dump the bytes without moving the position.
            fmt.format("size=%d, ", data.limit());
            fmt.format("data=");
            for (int i = 0; i < data.limit(); i++) {
                fmt.format("%02x", data.get(i) & 0xFF);
            }
            fmt.format(")");
            return fmt.toString();
        }
    }
}
