/*
 * Runs the hub as a separate Program bound to loopback and a free port, connects a JsonClient to
 * it, and starts and stops BoardStandIn boards on a link path to watch chain-init and chain-exit
 * arrive. The tests cover the hub before the boards, the boards before the hub, a replug with the
 * hub still running, and another host on the chain.
 */
package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A chain of boards (the board stand-in on a socat pty) comes up over the hub's serial port and the
 * bridge announces it to JSON clients.
 */
class ChainTest {
    static String link() {
        // The first eight characters of a UUID string are hex digits, so each test gets its own
        // path such as /tmp/tileshub-test-1a2b3c4d.
        return "/tmp/tileshub-test-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static Program hub(String link, int port, String... more) throws Exception {
        String[] settings = {"js-server.address.host=127.0.0.1", "js-server.address.port=" + port,
                "tileshub.serial.port-names=" + link};
        List<String> all = new java.util.ArrayList<>(List.of(settings));
        all.addAll(List.of(more));
        Program hub = new Program("hub", all.toArray(new String[0]));
        // The hub is handed back only after await has seen the line "jsserver running".
        hub.await("jsserver running", 30);
        return hub;
    }

    @Test
    void chainComesUpIsAnnouncedGoesAwayAndComesBack() throws Exception {
        String link = link();
        int port = Program.freePort();
        try (Program hub = hub(link, port); JsonClient client = new JsonClient(port)) {
            // the hub first, the boards later: the port appears with them
            String id;
            try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { })) {
                // The chain id must be 40 lowercase hex characters and the default boards give
                // three entries in board_infos.
                JsonObject init = client.receive("chain-init", 60);
                id = init.get("chain_id").getAsString();
                assertTrue(id.matches("[0-9a-f]{40}"), id);
                JsonArray infos = init.getAsJsonArray("board_infos");
                assertEquals(3, infos.size());
                // Only the first board is expected to report usb_linked true; its board_idx is 0
                // and network_id 1, while the third board's network_id is 3.
                JsonObject first = infos.get(0).getAsJsonObject();
                assertEquals("UIM_8ENC_8BUT", first.get("board_type").getAsString());
                assertEquals(0, first.get("board_idx").getAsInt());
                assertEquals("UIM_8ENC_8BUT__DINOPARK_MIDIENC", first.get("firmware_id").getAsString());
                assertEquals("1.0.0", first.get("firmware_ver").getAsString());
                assertEquals(1, first.get("network_id").getAsInt());
                assertTrue(first.get("processor_id").getAsString().matches("[0-9a-f]{24}"));
                assertTrue(first.get("usb_linked").getAsBoolean());
                assertFalse(infos.get(1).getAsJsonObject().get("usb_linked").getAsBoolean());
                assertEquals(3, infos.get(2).getAsJsonObject().get("network_id").getAsInt());

                // Stopping the boards must end the chain with a chain-exit carrying the id from
                // chain-init.
                boards.stop();
                JsonObject exit = client.receive("chain-exit", 30);
                assertEquals(id, exit.get("chain_id").getAsString());
            }
            // plugged in again on the same port, with the hub running all along
            try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { })) {
                // The same boards on the same path must come up under the same chain id as before.
                assertEquals(id, client.receive("chain-init", 60).get("chain_id").getAsString());
            }
            hub.stop();
        }
    }

    @Test
    void boardsBeforeTheHub() throws Exception {
        String link = link();
        int port = Program.freePort();
        // Here the boards start first, so the link path exists before the hub is launched.
        try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { });
                Program hub = hub(link, port); JsonClient client = new JsonClient(port)) {
            assertEquals(3, client.receive("chain-init", 60).getAsJsonArray("board_infos").size());
            hub.stop();
        }
    }

    @Test
    void anotherHostOnTheChainStopsTheBringUp() throws Exception {
        String link = link();
        int port = Program.freePort();
        try (Program hub = hub(link, port); JsonClient client = new JsonClient(port)) {
            try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { })) {
                // With hostAnswer(true) the boards answer as another host; the hub must log
                // "duplicate host detected!" and no message may reach the client within 3.
                boards.hostAnswer(true);
                hub.await("duplicate host detected!", 60);
                assertNull(client.receive(3));
            }
            // the other host gone, the boards plugged in again come up
            Thread.sleep(2000);
            try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { })) {
                client.receive("chain-init", 60);
            }
            hub.stop();
        }
    }
}
