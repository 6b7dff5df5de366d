/*
 * Wraps a byte buffer as a segment starting at beg and spanning the buffer's capacity, so end is
 * beg plus capacity; the via factories read a whole file into such a buffer. read copies the bytes
 * at a given address into the caller's buffer, and each call moves the content buffer's position
 * and limit.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk.segment;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

@SuppressWarnings("ALL")
public
class DataSegment extends Segment
{
// static:
// --------------------------------------------------------------------------------

    public
    static DataSegment via(int beg, Path path) throws IOException {

        byte[] bytes
                = Files           .
                readAllBytes(path);
        ByteBuffer
             buffer
                = ByteBuffer.wrap(bytes);

        return new DataSegment(beg, buffer);
    }

    public
    static DataSegment via(int beg, URL url) throws IOException, URISyntaxException {

        return via(beg, Paths.get(url.toURI()));
    }

// fields:
// --------------------------------------------------------------------------------

    public ByteBuffer    content;

// construction & closing:
// --------------------------------------------------------------------------------

    public
    DataSegment(int beg, ByteBuffer data) {
        // An empty file gives capacity 0, so beg equals end and the Segment constructor throws.
        super(beg, beg + data.capacity());
        content = Objects.requireNonNull(data);
    }

    @Override public
    void close()
    {
        content = null;
    }

// read:
// --------------------------------------------------------------------------------

    @Override public
    int read(int addr, ByteBuffer buf)
    {
        // Example: beg 0x100, 16 bytes of content, addr 0x108 and 20 bytes free in buf give off 8
        // and len min(20, 8) = 8, and the 8 returned moves the caller's addr on.
        int off = addr -
                  beg;
        int len = Math.min(buf.remaining
                 (                  ), end - addr);

        // clear first, so position off is accepted whatever limit an earlier read left.
        content
             .clear(  )
             .position(off)
             .limit   (off + len);

        buf .put(
            content);

        return len ;
    }

}
