/*
 * Starts mosquitto as a separate process on a chosen port and checks the hub's MQTT client through
 * its log. The hub comes up first with nothing listening on that port, then must connect once the
 * broker starts, log the loss when the broker is destroyed, and connect again to a new broker on
 * the same port. A second run sets a topic format with a '+' part and expects the hub to name the
 * setting it rejects. MqttChainTest also uses the broker helpers here.
 */
package com.zenmerel.newton.embedded.dist;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The hub's MQTT client against a real broker (Debian's mosquitto): retries until the broker is
 * there, follows it going away and coming back, and refuses a topic format MQTT cannot publish to.
 */
class MqttBrokerTest {
    /** mosquitto on a port of this machine. */
    static Process broker(int port) throws IOException {
        return new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    static void stop(Process broker) throws InterruptedException {
        broker.destroy();
        broker.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void connectsOnceTheBrokerIsUpAndFollowsIt() throws Exception {
        int port = Program.freePort();
        try (Program hub = new Program("hub", "js-server.address.host=127.0.0.1",
                "js-server.address.port=" + Program.freePort(), "tileshub.serial.port-names=/tmp/tileshub-none",
                "mqtt.enabled=true", "mqtt.broker.address.host=127.0.0.1", "mqtt.broker.address.port=" + port)) {
            hub.await("jsserver running", 30);
            // The pause lets the hub fail against the empty port before the broker starts.
            Thread.sleep(2000);
            Process broker = broker(port);
            try {
                hub.await("connected to MQTT broker - tcp://127.0.0.1:" + port + " (reconnect=false)", 15);
                stop(broker);
                hub.await("disconnected from MQTT broker", 15);
                broker = broker(port);
                hub.await("(reconnect=true)", 30);
            } finally {
                // broker is reassigned after the restart, so this stops whichever process was
                // started last.
                stop(broker);
            }
            hub.stop();
        }
    }

    @Test
    void topicFormatWithWildcardIsRefused() throws Exception {
        try (Program hub = new Program("hub", "js-server.address.host=127.0.0.1",
                "js-server.address.port=" + Program.freePort(), "tileshub.serial.port-names=/tmp/tileshub-none",
                "mqtt.enabled=true", "mqtt.broker.address.host=127.0.0.1", "mqtt.broker.address.port=1",
                "mqtt.topic.format=MakeHaus/+/<chain-id>")) {
            hub.await("invalid topic.format", 30);
            hub.await("'mqtt.topic.format=MakeHaus/+/<chain-id>' has wildcard part(s)", 5);
            hub.stop();
        }
    }
}
