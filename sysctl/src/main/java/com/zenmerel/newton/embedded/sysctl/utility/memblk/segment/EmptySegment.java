/*
 * Stands for an address range with no data: reading it writes one 0xff byte per address into the
 * caller's buffer. MemoryBlock puts such segments into gaps and at both ends, and it checks for
 * this type to tell whether a read touches any real data.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk.segment;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.nio.ByteBuffer;
import java.util.Formatter;

@SuppressWarnings("ALL")
public
class EmptySegment extends Segment
{
// static:
// --------------------------------------------------------------------------------

    public static
    void readEmpty(int size, ByteBuffer buf)
    {
        if ((size < 0 ) || (size > buf.remaining()))
        {
            ExceptionDescription ed;
            ed = Explain.msg("invalid size '%s'\n", size);
            ed.msg  ("expecting range [0, %d]",
                         buf .remaining ()  );

            throw ed.create(SysCtlException::new);
        }

        // Writes eight bytes per step and then the rest one at a time, so size 11 gives one long
        // and three single bytes.
        for (; size >= Long.BYTES; size -= Long.BYTES)
        {
            buf.putLong(
                0xffff_ffff_ffff_ffffL);
        }
        for (; size >= Byte.BYTES; size -= Byte.BYTES)
        {
            buf.put((byte)0xff);
        }
    }

// construction & closing:
// --------------------------------------------------------------------------------

    public
    EmptySegment(int beg, int end) {
        super(beg, end);
    }

// info:
// --------------------------------------------------------------------------------

    @Override public
    int read(int addr, ByteBuffer buf)
    {
        // Stops at the segment end: end 0x40, addr 0x3c and 16 bytes free in buf write 4 bytes and
        // return 4.
        int size = Math.min(
           buf.remaining(),
             end - addr);
        readEmpty(size, buf);

        return size;
    }

    @Override protected
    void toString(Formatter f) {
        f.format("is-empty");
    }

}
