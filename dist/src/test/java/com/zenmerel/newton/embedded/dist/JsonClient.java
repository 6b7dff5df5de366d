package com.zenmerel.newton.embedded.dist;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: a client of the hub's JSON server; each frame is a 2-byte little-endian length and
 * UTF-8 JSON.
 */
public class JsonClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public JsonClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void send(String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[] {(byte) body.length, (byte) (body.length >> 8)});
        out.write(body);
        out.flush();
    }

    /** The next message, or null when none comes within the time. */
    public JsonObject receive(int seconds) throws IOException {
        socket.setSoTimeout(seconds * 1000);
        try {
            int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] body = new byte[len];
            in.readFully(body);
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** Skips messages until one whose msg_type is the given one arrives. */
    public JsonObject receive(String msgType, int seconds) throws IOException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            JsonObject msg = receive(Math.max(1, (int) ((end - System.currentTimeMillis()) / 1000)));
            if (msg != null && msgType.equals(msg.get("msg_type").getAsString()))
                return msg;
        }
        throw new AssertionError("no " + msgType + " within " + seconds + "s");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
