/*
 * Shares one hub, one set of default boards and two JSON clients across every test; PER_CLASS lets
 * start and stop be instance methods that fill and release these fields. Inputs go in through
 * boards.command and must arrive as an event at both clients; commands go out as JSON from client
 * one and are checked by awaiting the line the boards print. The received lines are cleared before
 * each test, so a test can compare everything the boards got during it.
 */
package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The bridge between the boards' components and JSON clients: inputs of the default chain (board 0
 * UIM_8ENC_8BUT, board 1 UIM_TXTLCD_2ENC, board 2 UIM_4FAD) reach every client, commands reach the
 * boards, and what the code rejects sends nothing.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComponentsTest {
    private Program hub;
    private BoardStandIn boards;
    private JsonClient one, two;
    private String chainId;

    @BeforeAll
    void start() throws Exception {
        String link = ChainTest.link();
        int port = Program.freePort();
        hub = ChainTest.hub(link, port);
        one = new JsonClient(port);
        two = new JsonClient(port);
        // Both clients connect before the boards start, so each should get the chain-init; the
        // second gets 10 because by then the chain is already up.
        boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { });
        chainId = one.receive("chain-init", 60).get("chain_id").getAsString();
        two.receive("chain-init", 10);
    }

    @AfterAll
    void stop() throws Exception {
        one.close();
        two.close();
        // Clients close first, then the boards stop, then the hub is stopped and closed.
        boards.stop();
        hub.stop();
        hub.close();
    }

    @BeforeEach
    void clear() {
        // Lines from earlier tests would otherwise satisfy told and show up in received.
        boards.clearReceived();
    }

    /** The stand-in's input, then the event both clients get: board_type/board_idx/com/idx/cmd/val. */
    private void input(String command, String expected) throws Exception {
        // Without MULTILINE, ^ matches only at the start of the output and . stops at a line
        // break, so only a first line starting with "sent" is removed; anything else the command
        // prints fails the test.
        assertEquals("", boards.command(command).replaceAll("^sent.*", ""));
        for (JsonClient client : List.of(one, two)) {
            JsonObject e = client.receive("event", 10);
            assertEquals(chainId, e.get("chain_id").getAsString());
            // Both clients must see the same event, flattened to
            // board_type/board_idx/com/idx/cmd/val for one comparison.
            assertEquals(expected, e.get("board_type").getAsString() + "/" + e.get("board_idx").getAsInt() + "/"
                    + e.get("com").getAsString() + "/" + e.get("idx").getAsInt() + "/" + e.get("cmd").getAsString()
                    + "/" + e.get("val").getAsInt());
        }
    }

    /**
     * board_idx is always 0, and in every expected event board_idx is 0 too, while the boards
     * number themselves 0 to 2 in their own lines.
     */
    private void command(String board, String com, int idx, String cmd, long val, String ext) throws Exception {
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_type", "event");
        msg.addProperty("chain_id", chainId);
        msg.addProperty("board_type", board);
        msg.addProperty("board_idx", 0);
        msg.addProperty("com", com);
        msg.addProperty("idx", idx);
        msg.addProperty("cmd", cmd);
        // val is a long so values past 24 bits, such as 0x1000000, can be sent; ext is JSON text
        // carried as a string property.
        msg.addProperty("val", val);
        if (ext != null)
            msg.addProperty("ext", ext);
        one.send(msg.toString());
    }

    private void told(String line) throws Exception {
        boards.await(line, 10_000);
    }

    @Test
    void buttonPressAndRelease() throws Exception {
        // A press reports val -1; a release carries its number, here 250.
        input("press 0 1", "UIM_8ENC_8BUT/0/BUTTON/1/PRESSED/-1");
        input("release 0 1 250", "UIM_8ENC_8BUT/0/BUTTON/1/RELEASED/250");
    }

    @Test
    void encoderTurnsAndTouches() throws Exception {
        input("turn 0 3 left 40", "UIM_8ENC_8BUT/0/ENCODER/3/TURNED_LEFT/40");
        // 65535 must come through unchanged.
        input("turn 0 3 right 65535", "UIM_8ENC_8BUT/0/ENCODER/3/TURNED_RIGHT/65535");
        // The 5 given with touch is not reported: TOUCHED carries -1, while UNTOUCHED carries its
        // number, 77.
        input("touch 0 2 5", "UIM_8ENC_8BUT/0/ENCODER/2/TOUCHED/-1");
        input("untouch 0 2 77", "UIM_8ENC_8BUT/0/ENCODER/2/UNTOUCHED/77");
    }

    @Test
    void encoderWithoutTickTurns() throws Exception {
        input("notick 1 1 right 12", "UIM_TXTLCD_2ENC/0/ENCODER_NOTICK/1/TURNED_RIGHT/12");
        input("notick 1 0 left 3", "UIM_TXTLCD_2ENC/0/ENCODER_NOTICK/0/TURNED_LEFT/3");
    }

    @Test
    void motorfaderMovedTouchedAndReleased() throws Exception {
        input("fader 2 0 32768", "UIM_4FAD/0/MOTORFADER/0/UPDATED/32768");
        // Real and fake contacts both map to TOUCHED and UNTOUCHED, and touches report -1.
        input("contact 2 1 REAL_TOUCHED 100", "UIM_4FAD/0/MOTORFADER/1/TOUCHED/-1");
        input("contact 2 1 REAL_RELEASED 65535", "UIM_4FAD/0/MOTORFADER/1/UNTOUCHED/65535");
        input("contact 2 1 FAKE_TOUCHED 0", "UIM_4FAD/0/MOTORFADER/1/TOUCHED/-1");
        input("contact 2 1 FAKE_RELEASED 0", "UIM_4FAD/0/MOTORFADER/1/UNTOUCHED/0");
    }

    @Test
    void motorfaderUpdate() throws Exception {
        command("UIM_4FAD", "MOTORFADER", 1, "UPDATE", 32768, null);
        // UPDATE arrives at the board as UPDATE_SOFTWARE with the value unchanged.
        told("board 2 MOTORFADER 1 UPDATE_SOFTWARE 32768");
    }

    @Test
    void rgbLedColourBrightnessAndFlash() throws Exception {
        // 0xFF8000 splits into bytes 0xFF, 0x80 and 0x00, printed as 255 128 0.
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "COLOR", 0xFF8000, null);
        told("board 0 RGB_LED 2 COL 255 128 0");
        command("UIM_4FAD", "RGB_LED", 3, "BRIGHTNESS", 128, null);
        told("board 2 RGB_LED 3 BRI 128");
        // The flash colour 0x0000FF prints as 0 0 255, and ext's per_bef, per_dst, per_aft,
        // per_src and rep_cnt appear as bef, dst, aft, src and count.
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "FLASH", 0x0000FF,
                "{\"per_bef\":10,\"per_dst\":20,\"per_aft\":30,\"rep_cnt\":5,\"per_src\":40}");
        told("board 0 RGB_LED 2 FLASH 0 0 255 bef 10 dst 20 aft 30 src 40 count 5");
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "FLASH_STOP", 0, null);
        told("board 0 RGB_LED 2 FLASH_CEASE");
    }

    @Test
    void textDisplaySegments() throws Exception {
        // Segments print as (row,col,len), so len 8 at row 0, col 0 becomes (0,0,8); in the text
        // commands val picks the segment and hyphens print as underscores.
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "SETUP", 0,
                "[{\"len\":8,\"row\":0,\"col\":0},{\"len\":16,\"row\":1,\"col\":0}]");
        told("board 1 ST7032 0 SETUP (0,0,8) (1,0,16)");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "TXT-LEFT", 0, "\"hello world\"");
        // "hello world" has 11 characters, so segment 0 of length 8 shows the first 8, "hello wo",
        // aligned left, and the last 8, "lo world", for center-right.
        told("board 1 ST7032 0 TXT_LEFT seg 0 'hello wo'");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "TXT-CENTER-RIGHT", 0, "\"hello world\"");
        told("board 1 ST7032 0 TXT_CENTER_RIGHT seg 0 'lo world'");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "TXT-SCROLL-LEFT", 1, "\"a text longer than its segment\"");
        // Scrolling text reaches the board whole, though longer than segment 1.
        told("board 1 ST7032 0 TXT_SCROLL_LEFT seg 1 'a text longer than its segment'");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "BAR-CENTER", 1, "-0.25");
        told("board 1 ST7032 0 BAR_CENTER seg 1 -0.25");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "CLEAR", 0, null);
        told("board 1 ST7032 0 CLEAR seg 0");
    }

    @Test
    void rejectedCommandsSendNothing() throws Exception {
        // Each is expected to be refused: a colour past 24 bits, brightness 256, fader value
        // 65536, FLASH with no ext or broken ext, segment 7, bar value 2.5, component index 99,
        // the unknown component LAMP, and a message that is not valid JSON.
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "COLOR", 0x1000000, null);
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "BRIGHTNESS", 256, null);
        command("UIM_4FAD", "MOTORFADER", 1, "UPDATE", 65536, null);
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "FLASH", 0xFF, null);
        command("UIM_8ENC_8BUT", "RGB_LED", 2, "FLASH", 0xFF, "{not json");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "TXT-LEFT", 7, "\"no such segment\"");
        command("UIM_TXTLCD_2ENC", "ST7032", 0, "BAR-LEFT", 0, "2.5");
        command("UIM_8ENC_8BUT", "RGB_LED", 99, "COLOR", 0, null);
        command("UIM_8ENC_8BUT", "LAMP", 0, "COLOR", 0, null);
        one.send("{\"msg_type\": \"event\", broken");
        // the connection stays open and the next good command goes through alone
        command("UIM_8ENC_8BUT", "RGB_LED", 5, "COLOR", 0x010203, null);
        told("board 0 RGB_LED 5 COL 1 2 3");
        // Only this one line may be received, so none of the refused commands above reached the
        // boards.
        assertEquals(List.of("board 0 RGB_LED 5 COL 1 2 3"), boards.received());
    }
}
