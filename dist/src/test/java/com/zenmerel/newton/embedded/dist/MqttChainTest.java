/*
 * Shares one broker, one hub on a board link, the default boards and an MQTT client across the
 * whole class. The client is subscribed to MakeHaus/# and fills a queue with 'topic payload'
 * strings. The four tests run in @Order sequence and share state: the first reads chain-init from
 * the discovery topic and stores chainId, the middle two build their topics from it, and the last
 * stops the boards to get chain-exit. The client subscribes before the boards start, so it is
 * already listening when the chain comes up.
 */
package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The bridge over MQTT (mosquitto): chain announcements, component events on the formatted topic
 * and commands published under the chain's topic, seen by a client subscribed to MakeHaus/#.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MqttChainTest {
    private Process broker;
    private Program hub;
    private BoardStandIn boards;
    private MqttClient client;
    /**
     * The Paho callback thread fills this queue and next drains it. Each entry is the topic, one
     * space, then the UTF-8 payload.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private String chainId;

    @BeforeAll
    void start() throws Exception {
        int port = Program.freePort();
        broker = MqttBrokerTest.broker(port);
        String link = ChainTest.link();
        hub = ChainTest.hub(link, Program.freePort(), "mqtt.enabled=true", "mqtt.broker.address.host=127.0.0.1",
                "mqtt.broker.address.port=" + port);
        hub.await("connected to MQTT broker", 30);
        client = new MqttClient("tcp://127.0.0.1:" + port, "test", new MemoryPersistence());
        client.connect();
        client.subscribe("MakeHaus/#", (topic, msg) -> messages.add(topic + " " + new String(msg.getPayload(),
                StandardCharsets.UTF_8)));
        // The boards start last, after the subscription, so the chain-init announcement lands in
        // the queue.
        boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { });
    }

    @AfterAll
    void stop() throws Exception {
        client.disconnect();
        boards.stop();
        hub.stop();
        hub.close();
        MqttBrokerTest.stop(broker);
    }

    /**
     * Drops every message that does not start with prefix and returns the text after the first
     * space of the first one that does. Each poll waits up to 60 s, so the wait starts again after
     * every unrelated message, and dropped messages are gone for later calls. For example,
     * 'MakeHaus/c/.../RELEASED 321' gives '321'.
     */
    private String next(String prefix) throws InterruptedException {
        for (String msg; (msg = messages.poll(60, TimeUnit.SECONDS)) != null;)
            if (msg.startsWith(prefix))
                return msg.substring(msg.indexOf(' ') + 1);
        throw new AssertionError("no message on " + prefix);
    }

    @Test
    @Order(1)
    void chainInitAnnounced() throws Exception {
        JsonObject init = JsonParser.parseString(next("MakeHaus/Discovery/")).getAsJsonObject();
        assertEquals("chain-init", init.get("msg_type").getAsString());
        chainId = init.get("chain_id").getAsString();
        assertEquals(3, init.getAsJsonArray("board_infos").size());
    }

    @Test
    @Order(2)
    void componentEventsOnTheirTopic() throws Exception {
        boards.command("release 0 4 321");
        // The trailing space in the prefix makes only this exact topic match, not a longer one.
        assertEquals("321", next("MakeHaus/" + chainId + "/UIM_8ENC_8BUT/0/BUTTON/4/RELEASED "));
    }

    @Test
    @Order(3)
    void publishedCommandsReachTheBoards() throws Exception {
        // 16744448 is 0xFF8000, whose three bytes are the 255 128 0 the board logs. It is sent
        // with QoS 1 and not retained.
        client.publish("MakeHaus/" + chainId + "/UIM_8ENC_8BUT/0/RGB_LED/2/COLOR",
                "16744448".getBytes(StandardCharsets.UTF_8), 1, false);
        boards.await("board 0 RGB_LED 2 COL 255 128 0", 10_000);
        client.publish("MakeHaus/" + chainId + "/UIM_4FAD/0/MOTORFADER/1/UPDATE",
                "32768".getBytes(StandardCharsets.UTF_8), 1, false);
        boards.await("board 2 MOTORFADER 1 UPDATE_SOFTWARE 32768", 10_000);
        client.publish("MakeHaus/" + chainId + "/UIM_TXTLCD_2ENC/0/ST7032/0/SETUP",
                "0,[{\"len\":8,\"row\":1,\"col\":4}]".getBytes(StandardCharsets.UTF_8), 1, false);
        boards.await("board 1 ST7032 0 SETUP (1,4,8)", 10_000);
    }

    @Test
    @Order(4)
    void chainExitAnnounced() throws Exception {
        boards.stop();
        String exit = next("MakeHaus/Discovery/" + chainId + " ");
        assertTrue(exit.contains("\"msg_type\":\"chain-exit\""), exit);
    }
}
