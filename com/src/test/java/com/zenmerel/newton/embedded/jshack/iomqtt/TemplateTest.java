/*
 * Builds an outbound MQTT topic and payload from a MsgEvent using formats taken from system
 * properties, with defaults when none are set. Each test sets the properties before constructing a
 * Template, and invalid topic formats are refused by the constructor itself.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrofen.tan.jshack.bridge.MsgEvent;
import com.zenmerel.newton.embedded.jshack.JsHackException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Outbound MQTT topics and payloads from the mqtt.topic.format / mqtt.payload.format settings.
 */
class TemplateTest {
    private static MsgEvent event() {
        MsgEvent msg = new MsgEvent();
        msg.chain_id = "c0ffee";
        msg.board_type = "UIM_8ENC_8BUT";
        msg.board_idx = 1;
        msg.com = "ENCODER";
        msg.idx = 7;
        msg.cmd = "TURNED_LEFT";
        msg.val = 120;
        return msg;
    }

    @AfterEach
    void clear() {
        // System properties are global to the JVM, so a format left set here would change the
        // defaults seen by the next test.
        System.clearProperty("mqtt.topic.format");
        System.clearProperty("mqtt.payload.format");
    }

    @Test
    void defaultFormatsNameEveryLevel() {
        // By default the topic is a fixed first level followed by chain id, board type, board
        // index, component, component index and command, and the payload is the value alone.
        Pair<String, String> out = new Template().sendTopicPayload(event());
        assertEquals("MakeHaus/c0ffee/UIM_8ENC_8BUT/1/ENCODER/7/TURNED_LEFT", out.getLeft());
        assertEquals("120", out.getRight());
    }

    @Test
    void placeholdersMayRepeatAndSitAnywhere() {
        // Levels may be left out or reordered; the payload format repeats <component-index>, so
        // idx 7 yields "77", and <extra> takes the text of msg.ext.
        System.setProperty("mqtt.topic.format", "<board-type>-<board-index>/x/<command>");
        System.setProperty("mqtt.payload.format", "{\"v\":<value>,\"e\":\"<extra>\",\"i\":<component-index><component-index>}");
        MsgEvent msg = event();
        msg.ext = "more";
        Pair<String, String> out = new Template().sendTopicPayload(msg);
        assertEquals("UIM_8ENC_8BUT-1/x/TURNED_LEFT", out.getLeft());
        assertEquals("{\"v\":120,\"e\":\"more\",\"i\":77}", out.getRight());
    }

    @Test
    void topicFormatsMqttRefusesAreRefused() {
        // Refused: a leading $, an empty level from // or a leading /, and the wildcards + and #;
        // each must throw a JsHackException from the constructor whose message starts with
        // "invalid topic.format".
        for (String format : new String[] {"$SYS/<chain-id>", "a//b", "/a", "a/+/b", "a/#"}) {
            System.setProperty("mqtt.topic.format", format);
            JsHackException e = assertThrows(JsHackException.class, Template::new, format);
            assertTrue(e.getMessage().startsWith("invalid topic.format"), e.getMessage());
        }
    }
}
