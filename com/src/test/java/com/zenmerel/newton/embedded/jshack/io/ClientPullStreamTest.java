/*
 * Reads one frame whose length is fixed by init out of a list of pulled buffers that hold more
 * bytes than the frame. Both tests build the same stream: buffers 1 2, 3 4 5 6 and 7 with a length
 * of 5, so bytes 6 and 7 must never be returned.
 */
package com.zenmerel.newton.embedded.jshack.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading a frame of a set length out of a list of pulled buffers that also hold the next frame's
 * bytes.
 */
class ClientPullStreamTest {
    /** Buffers 1 2 | 3 4 5 6 | 7, the stream set to the first five bytes. */
    private static ClientPullStream stream() {
        ClientPullStream stream = new ClientPullStream();
        // The five bytes span the whole first buffer and the first three of the second; the set
        // length, not the buffers, decides where the frame ends.
        stream.init(List.of(ByteBuffer.wrap(new byte[] {1, 2}), ByteBuffer.wrap(new byte[] {3, 4, 5, 6}),
                ByteBuffer.wrap(new byte[] {7})), 5);
        return stream;
    }

    @Test
    void streamReadsCrossBuffersAndEndAtTheSetLength() {
        ClientPullStream stream = stream();
        assertEquals(1, stream.read());
        assertEquals(2, stream.read());
        assertEquals(3, stream.read());
        byte[] dst = new byte[8];
        // Three bytes already read leave 2 of the 5, so a request for 8 returns 2 even though 4
        // bytes remain in the buffers.
        assertEquals(2, stream.read(dst, 0, 8));
        assertEquals(0, stream.available());
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(dst, 0, 8));
    }

    @Test
    void skipAndScatteringReadsEndAtTheSetLength() {
        ClientPullStream stream = stream();
        // After skipping byte 1, bytes 2 to 5 remain: the scatter read fills the two-byte buffer
        // with 2 3 and puts 4 5 at indexes 0 and 1 of the second, 4 in all; the timeout fails the
        // test if the read blocks waiting for more.
        assertEquals(1, stream.skip(1));
        ByteBuffer[] dsts = {ByteBuffer.allocate(2), ByteBuffer.allocate(8)};
        assertEquals(4, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> stream.read(dsts)));
        assertArrayEquals(new byte[] {2, 3}, dsts[0].array());
        assertEquals(5, dsts[1].get(1));
        assertEquals(-1, stream.read(ByteBuffer.allocate(1)));
    }
}
