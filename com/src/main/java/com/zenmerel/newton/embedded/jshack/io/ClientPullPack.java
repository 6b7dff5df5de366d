/*
 * Splits the pulled byte stream into frames: a two-byte little-endian length, then that many bytes
 * of UTF-8 JSON. An Automata alternates between two nodes. HeadNode reads the length and sizes the
 * content buffer; BodyNode copies the body, parses it and passes it to Client.recv. Either node
 * returns null when the shared pull queue runs dry and keeps its partial progress in head or
 * content for the next pack call. Drained buffers go back to the pull cache.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.Automata;
import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class ClientPullPack extends Context.Operation<Client> {
    private class BodyNode implements Automata.Node {
        public Automata.Node iter(Automata automata) {
            for (; content.hasRemaining(); ) {
                ByteBuffer buf = queue.peek();
                if (buf == null) {
                    return null;
                }
                if (buf.hasRemaining() == false) {
                    queue.pull();
                    cache.put(buf);
                    continue;
                }

                build(automata, buf);
            }
            // A parse failure is logged, and the node still hands back nodeHead, so one bad frame
            // does not stop the frames after it.
            try {
                content.flip();
                recv();
            }
            catch (Exception e) {
                client.error(e, "parsing failure!");
            }
            return nodeHead;
        }

        private void build(Automata automata, ByteBuffer src) {
            ByteBuffer dst = content;

            int dstRem = dst.remaining();
            int srcRem = src.remaining();

            if (srcRem <= dstRem) {
                dst.put(src);
            }
            else {
                // The limit is cut so put copies only what the body still needs: when content
                // needs 10 bytes and src holds 40, 10 are copied and the other 30 stay for the
                // next frame's header.
                int lim = src.limit();
                src.limit(src.position() + dstRem);
                dst.put(src);
                src.limit(lim);
            }
        }
    }

    private class HeadNode implements Automata.Node {
        // 2-byte little-endian message length prefix
        private ByteBuffer head = ByteBuffer.allocate(2);
        private int messageLength;

        private HeadNode() {
            head.order(ByteOrder.LITTLE_ENDIAN);
        }

        public Automata.Node iter(Automata automata) {
            for (; ; ) {
                ByteBuffer buf = queue.peek();
                if (buf == null) {
                    return null;
                }
                if (iter(automata, buf)) {
                    return nodeBody;
                }
            }
        }

        private boolean iter(Automata automata, ByteBuffer buf) {
            // Copies byte by byte so a header split across two queued buffers is still assembled;
            // bytes 0x2C then 0x01 give length 300.
            for (; head.hasRemaining() && buf.hasRemaining(); ) {
                head.put(buf.get());
            }
            if (buf.hasRemaining() == false) {
                buf = queue.pull();
                cache.put(buf);
            }
            if (head.hasRemaining()) {
                return false;
            }

            head.flip();
            messageLength = head.getShort() & 0xffff;

            head.clear();
            if (content.capacity() < messageLength) {
                // grow to a power of two above the message length
                int idx = 0, len = messageLength;
                // Counts the bits of the length: for 1500 that is 11, so the new buffer holds 1 <<
                // 12 = 4096 bytes, since + binds tighter than <<.
                while (len != 0) {
                    idx++;
                    len >>= 1;
                }

                content = ByteBuffer.allocate(1 << idx + 1);
            }

            content.clear();
            // The limit makes BodyNode stop exactly at the end of this frame, even when content is
            // larger.
            content.limit(messageLength);

            return true;
        }
    }

    private Automata automata;
    private CacheByteBuffer cache;
    private Client client;
    private ByteBuffer content = ByteBuffer.allocate(1024);
    private JsonParser jsonParser = new JsonParser();
    private BodyNode nodeBody = new BodyNode();
    private HeadNode nodeHead = new HeadNode();
    private DoublyLinkedList<ByteBuffer> queue;
    private Charset utf8 = Charset.forName("utf8");

    @Override
    protected void exit(Client c) throws Exception {
    }

    @Override
    protected void init(Client c) throws Exception {
        client = c;

        cache = client.manager.cachePullBuffer;
        queue = client.pullData.queue;

        automata = new Automata("jshack.pull-pack", nodeHead, true);
    }

    void pack() {
        if (!client.ioKey.isValid()) return;

        automata.iter();
    }

    void recv() {
        String text = utf8.decode(content).toString();
        JsonElement json = jsonParser.parse(text);

        client.recv(json);
    }

    void trigger() {
        if (!client.ioKey.isValid()) return;

        // Does not parse here; the operation is handed to the manager's offerClientCall.
        client.manager.offerClientCall(this);
    }
}
