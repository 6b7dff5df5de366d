/*
 * Presents a list of ByteBuffers as one InputStream and ScatteringByteChannel, limited to a given
 * number of bytes. init supplies the list and the byte count. Every read or skip takes bytes from
 * the current buffer found by buf and lowers size, until size reaches zero or the buffers run out.
 * exit drops the list, so init must come before any read.
 */
package com.zenmerel.newton.embedded.jshack.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ScatteringByteChannel;
import java.util.List;

class ClientPullStream extends InputStream implements ScatteringByteChannel {
    private int index;
    private List<ByteBuffer> list;
    /**
     * Counts the bytes still allowed to be read; zero means end of stream, whatever the buffers
     * still hold.
     */
    private int size;

    public int available() {
        return size;
    }

    /**
     * Closing leaves the list in place; exit is what detaches it.
     */
    public void close() {
    }

    public void exit() {
        size = -1;
        list = null;
        index = -1;
    }

    public void init(List<ByteBuffer> buffers, int length) {
        index = 0;
        list = buffers;
        size = length;
    }

    public boolean isOpen() {
        return true;
    }

    public boolean markSupported() {
        return false;
    }

    public int read() {
        if (size == 0) {
            return -1;
        }

        size--;

        ByteBuffer src = buf();
        // Masking to 0..255 keeps a 0xFF byte from returning -1, which would read as end of
        // stream.
        return src.get() & 0xff;
    }

    public int read(byte dst[]) {
        if (dst == null) {
            throw new NullPointerException();
        }
        return read(dst, 0, dst.length);
    }

    /**
     * A size of 0 means end of stream and gives -1. Otherwise bytes are copied across buffers
     * until len or size is met or the list runs out, which can yield fewer bytes, even 0.
     */
    public int read(byte dst[], int off, int len) {
        if (dst == null) {
            throw new NullPointerException();
        }
        if (off < 0 || off > dst.length || len < 0 || (off + len) > dst.length) {
            throw new IndexOutOfBoundsException();
        }
        if (size == 0) {
            return -1;
        }

        int count = 0;
        for (; ; ) {
            ByteBuffer src = buf();
            if (src == null) {
                break;
            }

            // With 100 bytes left in src, len 50 and size 30, 30 bytes are copied; size is then 0
            // and the next pass stops.
            int least = Math.min(Math.min(src.remaining(), len), size);
            if (least == 0) {
                break;
            }

            src.get(dst, off, least);

            off += least;
            len -= least;
            size -= least;
            count += least;
        }
        return count;
    }

    public int read(ByteBuffer dst) {
        if (dst == null) {
            throw new NullPointerException();
        }
        if (size == 0) {
            return -1;
        }

        int count = 0;
        for (; ; ) {
            ByteBuffer src = buf();
            if (src == null) {
                break;
            }

            int least = Math.min(Math.min(src.remaining(), dst.remaining()), size);
            if (least == 0) {
                break;
            }

            // The limit is shrunk for the put so it cannot overflow dst, then restored so the rest
            // of src stays readable.
            int lim = src.limit();
            src.limit(src.position() + least);
            dst.put(src);
            src.limit(lim);

            size -= least;
            count += least;
        }
        return count;
    }

    public long read(ByteBuffer[] dsts) {
        if (dsts == null) {
            throw new NullPointerException();
        }
        return read(dsts, 0, dsts.length);
    }

    public long read(ByteBuffer[] dsts, int off, int len) {
        if (dsts == null) {
            throw new NullPointerException();
        }
        if (off < 0 || off > dsts.length || len < 0 || (off + len) > dsts.length) {
            throw new IndexOutOfBoundsException();
        }

        long count = 0;
        for (int i = off; i < off + len; i++) {
            // Each destination is filled before the next; a -1 from the single-buffer read ends
            // the call with the bytes counted so far, so this method returns 0 rather than -1 at
            // end of stream.
            for (ByteBuffer dst = dsts[i]; dst.hasRemaining(); ) {
                int part = read(dst);
                if (part == -1) {
                    return count;
                }
                count += part;
            }
        }
        return count;
    }

    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /**
     * Advances buffer positions without copying and, unlike read, returns 0 rather than -1 at end
     * of stream.
     */
    public long skip(long len) {
        if (len <= 0) {
            return 0;
        }

        if (size == 0) {
            return 0;
        }

        long count = 0;
        for (; ; ) {
            ByteBuffer src = buf();
            if (src == null) {
                break;
            }

            long least = Math.min(Math.min(src.remaining(), len), size);
            if (least == 0) {
                break;
            }

            src.position((int) (src.position() + least));

            len -= least;
            size -= least;
            count += least;
        }
        return count;
    }

    /**
     * Moving index passes over drained buffers for good; null means the list is used up.
     */
    private ByteBuffer buf() {
        while (index < list.size()) {
            ByteBuffer src = list.get(index);
            if (src.hasRemaining()) {
                return src;
            }
            index++;
        }
        return null;
    }
}
