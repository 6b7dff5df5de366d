/*
 * Writes queued outgoing frames to the socket with gathering writes and returns each buffer to the
 * manager's cachePullBuffer pool once it is fully sent. ClientPushPack adds buffers through take,
 * and ops reports write interest while the queue is not empty.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.List;

class ClientPushData extends Context.Operation<Client> {
    private ByteBuffer[] array;
    private CacheByteBuffer cache;
    private Client client;
    DoublyLinkedList<ByteBuffer> queue;

    @Override
    protected void exit(Client c) throws Exception {
        ByteBuffer buf;
        while ((buf = queue.pull()) != null) {
            cache.put(buf);
        }
    }

    @Override
    protected void init(Client c) throws Exception {
        client = c;

        cache = client.manager.cachePullBuffer;
        array = new ByteBuffer[Client.PUSH_BUFFER_COUNT];
        queue = new DoublyLinkedList<>(client.manager.cacheNode);
    }

    void data() {
        // Up to PUSH_BUFFER_COUNT queued buffers are placed in array and stay in the queue, so a
        // partial write can resume from the same buffers.
        int num = queue.peek(array);
        if (num == 0) {
            return;
        }

        long cnt;
        try {
            cnt = client.ioChannel.write(array, 0, num);
            if (cnt < 0) {
                throw new IOException("stream closed");
            }
        }
        catch (IOException e) {
            client.trace(e, "fault on push-data");
            client.ioKey.cancel();
            cnt = -1;
        }

        Arrays.fill(array, null);

        if (cnt == -1 || cnt == 0) {
            return;
        }

        // release fully written buffers
        for (; ; ) {
            ByteBuffer buf = queue.peek();
            if (buf == null) {
                return;
            }
            // With buffers of 100, 100 and 50 bytes and 150 bytes written, the first is released
            // and the loop stops at the second, which still has 50 left.
            if (buf.remaining() != 0) {
                return;
            }

            buf = queue.pull();
            cache.put(buf);
        }
    }

    int ops() {
        return queue.isEmpty() ? 0 : SelectionKey.OP_WRITE;
    }

    void take(List<ByteBuffer> buffers) {
        queue.push(buffers);

        // Wakes a selector blocked in select so the new OP_WRITE interest can be applied.
        client.ioKey.selector().wakeup();
    }
}
