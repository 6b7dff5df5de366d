/*
 * Starts the hub program and checks only its log and exit status: with a host and port set it must
 * print its version and listening address, log one JSON client connecting and disconnecting, end
 * with status 143 and print no ERROR; without the port setting it must name the setting that is
 * missing.
 */
package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The hub program starts in Felix with its components, serves JSON clients and stops on a signal.
 */
class HubStartTest {
    @Test
    void hubServesClientsAndStops() throws Exception {
        int port = Program.freePort();
        try (Program hub = new Program("hub", "js-server.address.host=127.0.0.1", "js-server.address.port=" + port,
                "tileshub.serial.port-names=/tmp/tileshub-none", "static-rxtx-serial.port-names=/tmp/tileshub-none")) {
            hub.await("Acme Devices - TilesHub - Version 0.9.4", 30);
            hub.await("jsserver running on /127.0.0.1:" + port, 30);

            // Opening and closing the client, with nothing sent, is enough to produce both the
            // connect and the disconnect line.
            try (JsonClient client = new JsonClient(port)) {
                hub.await("client connected", 10);
            }
            hub.await("client disconnected", 10);

            // 143 is 128 + 15, the status a process reports when it is ended by SIGTERM.
            assertEquals(143, hub.stop());
            // the manager logs its caches last, on its way out
            assertTrue(hub.printed("direct-buf - "));
            assertTrue(!hub.printed("ERROR"), "no errors in the log");
        }
    }

    @Test
    void hubWithoutPortSaysWhy() throws Exception {
        try (Program hub = new Program("hub", "js-server.address.host=127.0.0.1",
                "tileshub.serial.port-names=/tmp/tileshub-none")) {
            hub.await("setting 'js-server.address.port' is not set", 30);
            hub.stop();
        }
    }
}
