/*
 * Reads raw bytes from the client's socket into buffers borrowed from the manager's pull cache and
 * queues the filled ones for ClientPullPack to parse. init must run before data; exit returns
 * anything still queued to the cache.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Arrays;

class ClientPullData extends Context.Operation<Client> {
    private ByteBuffer[] array;
    private CacheByteBuffer cache;
    private Client client;

    /**
     * Holds flipped buffers that are ready to read; ClientPullPack takes this same queue in its
     * init and drains it.
     */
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
        array = new ByteBuffer[Client.PULL_BUFFER_COUNT];
        queue = new DoublyLinkedList<>(client.manager.cacheNode);
    }

    /**
     * Each call borrows a fresh set of PULL_BUFFER_COUNT buffers and scatters one read across
     * them.
     */
    void data() {
        for (int i = 0; i < array.length; i++) {
            array[i] = cache.get();
        }

        long cnt;
        try {
            cnt = client.ioChannel.read(array);
            if (cnt < 0) {
                throw new IOException("stream closed");
            }
        }
        catch (IOException e) {
            client.trace(e, "fault on pull-data");
            // Cancelling the key makes the isValid checks in Client and ClientPullPack skip all
            // further work on this connection.
            client.ioKey.cancel();

            cnt = -1;
        }

        if (cnt == -1 || cnt == 0) {
            for (int i = 0; i < array.length; i++) {
                cache.put(array[i]);
            }
            Arrays.fill(array, null);
        }
        else {
            // filled buffers go to the queue, untouched ones back to the cache
            for (int i = 0; i < array.length; i++) {
                ByteBuffer buf = array[i];
                // A read fills buffers in order, so a read that fills the first buffer and part of
                // the second queues two buffers and returns six.
                if (buf.position() != 0) {
                    buf.flip();
                    queue.push(buf);
                }
                else cache.put(buf);
            }
            Arrays.fill(array, null);
            client.pullPack.trigger();
        }
    }

    int ops() {
        return SelectionKey.OP_READ;
    }
}
