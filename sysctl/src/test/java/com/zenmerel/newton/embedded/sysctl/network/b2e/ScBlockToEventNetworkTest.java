/*
 * Drives a ScBlockToEventNetwork wired onto a fresh Wiring. Events pushed into eventRx come out of
 * blockTx as byte arrays, and blocks pushed into blockRx come out of eventTx as strings. Both
 * outputs are collected in blocking queues that the tests poll with timeouts. The network is
 * closed before the wiring it depends on.
 */
package com.zenmerel.newton.embedded.sysctl.network.b2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerel.newton.embedded.sysctl.Wiring;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Event framing through the network the chains use: events to bytes (E2B) and bytes back to
 * events (B2E), with the CRC check and the resync after a damaged frame.
 */
class ScBlockToEventNetworkTest {
    private Wiring wiring;
    private ScBlockToEventNetwork net;
    /**
     * Filled from the link callbacks, which may run on another thread, so the tests poll with a
     * timeout.
     */
    private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() {
        wiring = new Wiring();
        net = Wiring.inject(new ScBlockToEventNetwork(), wiring.router, wiring.manager, wiring.blockCache,
                wiring.eventCache);
        net.open(null);
        net.blockTx.link(block -> {
            byte[] bytes = new byte[block.data.remaining()];
            block.data.get(bytes);
            blocks.add(bytes);
        });
        // Renders each event as com/cmd/nid/idx/remaining/first data byte, so one string
        // comparison checks the whole event.
        net.eventTx.link(event -> events.add(event.com + "/" + event.cmd + "/" + event.nid + "/" + event.idx
                + "/" + event.data.remaining() + "/" + event.data.get(0)));
    }

    @AfterEach
    void close() {
        net.close();
        wiring.close();
    }

    /**
     * Payload bytes run 1..len, so the first data byte is always 1.
     */
    private ScEvent release(int nid, int idx, int len) {
        ScEvent event = wiring.eventCache.get(len);
        event.setup(nid, ScComponentID.x50_BUTTON, ScCommandID.x50_BUTTON__RELEASED, idx);
        for (int i = 0; i < len; i++)
            event.data.put((byte) (i + 1));
        return event;
    }

    /** Pushes an event through E2B and returns its wire bytes, sync events left out. */
    private byte[] encode(ScEvent event) throws InterruptedException {
        net.eventRx.push(event);
        for (;;) {
            byte[] bytes = blocks.poll(2, TimeUnit.SECONDS);
            if (bytes == null)
                throw new AssertionError("no block");
            // Frames whose first byte has the sync command in its low six bits are skipped. The
            // loop ends on the first other frame, or fails after 2 seconds without a block.
            if ((bytes[0] & 0x3f) != ScEventP0.SYNC_CMD)
                return bytes;
        }
    }

    private void feed(byte[]... parts) {
        for (byte[] part : parts) {
            ScBlock block = wiring.blockCache.get(part.length);
            // The flip makes the block readable from 0 to part.length.
            block.data.put(part).flip();
            net.blockRx.push(block);
        }
    }

    @Test
    void framesRoundTripWithHeaderAndCrc() throws Exception {
        byte[] wire = encode(release(3, 5, 2));

        // The three feeds below cover indices 0..7, so the whole frame is 8 bytes.
        assertEquals(ScEventP0.HEAD_SIZE + 2, wire.length);
        assertEquals(ScCommandID.x50_BUTTON__RELEASED.id(), wire[0]);
        assertEquals(3, wire[1]);
        assertEquals(0x50, wire[2]);
        assertEquals(5, wire[3]);
        assertEquals(2, wire[4]);

        // Node 3 is adopted before any of its bytes are fed.
        net.adopt(3, ScBoardID.UIM_8ENC_8BUT);
        // split inside the header and inside the body, as a serial port delivers it
        feed(new byte[] {wire[0], wire[1], wire[2]}, new byte[] {wire[3], wire[4], wire[5], wire[6]},
                new byte[] {wire[7]});

        // Node 3, index 5, two payload bytes, the first of them 1.
        assertEquals("BUTTON/x02_RELEASED/3/5/2/1", events.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void damagedFrameIsDroppedUntilTheNextSyncEvent() throws Exception {
        net.adopt(1, ScBoardID.UIM_8ENC_8BUT);
        byte[] first = encode(release(1, 0, 3));
        byte[] second = encode(release(1, 1, 1));
        byte[] third = encode(release(1, 2, 1));
        // The sync frame is assembled by hand: the header from e2bHead, then the first two data
        // bytes after the flip.
        ScEvent syncEvent = ScEventP0.newSyncEvent(wiring.eventCache);
        syncEvent.data.flip();
        ByteArrayOutputStream sync = new ByteArrayOutputStream();
        byte[] head = new byte[ScEventP0.HEAD_SIZE];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(head);
        ScEventP0.e2bHead(buf, syncEvent);
        sync.write(head);
        sync.write(syncEvent.data.get(0));
        sync.write(syncEvent.data.get(1));
        syncEvent.release();

        // Flips one bit in the first frame's last byte, so that frame is damaged.
        first[first.length - 1] ^= 0x40;
        feed(first, second, sync.toByteArray(), third);

        List<String> got = new ArrayList<>();
        String event;
        // Collects events until none arrives for one second.
        while ((event = events.poll(1, TimeUnit.SECONDS)) != null)
            got.add(event);
        // Only the third frame comes through. The damaged first frame and the following second
        // frame are dropped, and the sync frame is not delivered as an event.
        assertEquals(List.of("BUTTON/x02_RELEASED/1/2/1/1"), got);
        // Only the toString prefix is checked.
        assertTrue(net.toString().startsWith("ScBlockToEventNetwork"));
    }
}
