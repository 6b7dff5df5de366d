/*
 * Encodes each JSON element as UTF-8 and frames it with a two-byte little-endian length in buffers
 * from the pull cache via ClientPushStream. The frame is then queued on ClientPushData. Messages
 * over 65535 bytes are logged and dropped.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.google.gson.JsonElement;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.jshack.JsHackException;
import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class ClientPushPack extends Context.Operation<Client> {
    private List<ByteBuffer> buffers = new ArrayList<>();
    private CacheByteBuffer cache;
    private Client client;

    private ClientPushData pushData;
    private ClientPushStream stream;

    private Charset utf8 = Charset.forName("utf8");

    @Override
    protected void exit(Client c) throws Exception {
        stream = null;
    }

    @Override
    protected void init(Client c) throws Exception {
        client = c;

        cache = client.manager.cachePullBuffer;
        pushData = client.pushData;

        stream = new ClientPushStream(cache);
    }

    void ping() {
    }

    void send(JsonElement json) {
        String str = json.toString();
        ByteBuffer buf = utf8.encode(str);

        // The prefix holds two bytes, so a 70000-byte message is logged and dropped rather than
        // thrown.
        if (buf.remaining() > 0xffff) {
            ExceptionDescription ed = Explain.msg("failed to transmit\n");
            ed.msg("\tjson-object too large - %sB", buf.remaining());
            JsHackException err = ed.create(JsHackException::new);
            client.error(err,"cannot transmit message");
            return;
        }

        // 2-byte little-endian length prefix followed by the payload
        stream.init();
        try {
            // Writes the low byte first, matching HeadNode's little-endian read; a 300-byte body
            // gives 0x2C then 0x01.
            stream.write(buf.remaining() >> 0 & 0xff);
            stream.write(buf.remaining() >> 8 & 0xff);
            stream.write(buf);
        }
        finally {
            stream.exit(buffers);
        }
        // Flipped so the channel writes from the start of each buffer; the list is cleared for
        // reuse on the next send.
        buffers.forEach(ByteBuffer::flip);
        pushData.take(buffers);
        buffers.clear();
    }
}
