package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerel.newton.embedded.standin.board.Board;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.loader.ext.Ext;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The loader program burns firmware on the board stand-in (in this JVM, on a socat pty) for every
 * flavour, leaves memory that already holds the file alone, and refuses the mistakes it checks.
 * The sample files are in src/test/resources/firmware.
 */
class LoaderTest {
    static final Path FIRMWARE = Paths.get("src/test/resources/firmware").toAbsolutePath();

    /** An int-flash memory of the stand-in's default layout. */
    record Region(PageMem.Type type, int beg, int end) {
    }

    static final Region BL = new Region(PageMem.Type.INTFLASH_BL__CODE, 0x2000, 0x4000);
    static final Region APP = new Region(PageMem.Type.INTFLASH_APP_CODE, 0x4000, 0x8000);

    static BoardStandIn standIn(String link, Consumer<String> out, String... specs) throws IOException {
        List<Board> boards = Arrays.stream(specs).map(Board::parse).collect(Collectors.toList());
        return BoardStandIn.start(link, boards, out);
    }

    /** The loader on the stand-in's port; each file is given as setting=file, e.g. gencvin.app=app.hex. */
    static Program loader(String link, String flavour, String... files) throws IOException {
        List<String> settings = new ArrayList<>(List.of("loader.flavour=" + flavour, "tileshub.serial.port-names=" + link));
        for (String file : files) {
            String[] kv = file.split("=", 2);
            settings.add("loader." + kv[0] + "=" + FIRMWARE.resolve(kv[1]));
        }
        return new Program("loader", settings.toArray(new String[0]));
    }

    /** Runs the loader to its end; it must exit by itself with status 0. */
    static Program burn(String link, String flavour, String... files) throws Exception {
        try (Program loader = loader(link, flavour, files)) {
            assertEquals(0, loader.exit(60), "exit status of the loader");
            return loader;
        }
    }

    /** What the region must hold after burning an Intel HEX file: its bytes, 0xFF elsewhere. */
    static byte[] image(String hexFile, Region r) throws IOException {
        byte[] image = erased(r.end - r.beg);
        for (String line : Files.readAllLines(FIRMWARE.resolve(hexFile))) {
            byte[] rec = HexFormat.of().parseHex(line.substring(1));
            if (rec[3] == 0) // data record: length, address, type, data, checksum
                System.arraycopy(rec, 4, image, ((rec[1] & 0xff) << 8 | rec[2] & 0xff) - r.beg, rec[0]);
        }
        return image;
    }

    static byte[] erased(int len) {
        byte[] b = new byte[len];
        Arrays.fill(b, (byte) 0xff);
        return b;
    }

    static byte[] flash(BoardStandIn s, int board, Region r) {
        return s.flash(board, r.type, r.beg, r.end - r.beg);
    }

    /** Flash pages programmed on a board, over all its page memories. */
    static int programmed(BoardStandIn s, int board) {
        int n = 0;
        for (PageMem.Type type : PageMem.Type.values())
            if (s.board(board).pageMemory(type) != null)
                n += s.board(board).pageMemory(type).programmedPages();
        return n;
    }

    /**
     * Each flavour finds its board in the category it burns from, writes the file into the other
     * firmware's memory (whole memory compared: the file's bytes, 0xFF elsewhere), starts it and
     * exits with 0. A second board of the same firmware in the other category is left alone.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "gencvin.bl2app,   gencvin.app,     IOM_8CVIN:DINOPARK_GEN",
            "gencvin.app2bl,   gencvin.bl,      IOM_8CVIN:DINOPARK_GEN",
            "dnbcvin.bl2app,   dnbcvin.app,     IOM_8CVIN:DINOPARK_DNB",
            "dnbcvin.app2bl,   dnbcvin.bl,      IOM_8CVIN:DINOPARK_DNB",
            "midienc.bl2app,   midienc.app,     UIM_8ENC_8BUT:DINOPARK_MIDIENC",
            "midienc.app2bl,   midienc.bl,      UIM_8ENC_8BUT:DINOPARK_MIDIENC",
            "cvenc.bl2app,     cvenc.app,       UIM_8ENC_8BUT:DINOPARK_CVENC",
            "cvenc.app2bl,     cvenc.bl,        UIM_8ENC_8BUT:DINOPARK_CVENC",
            "midi12enc.bl2app, midi12enc.app,   UIM_12ENC_12BUT:DINOPARK_MIDIENC",
            "midi12enc.app2bl, midi12enc.bl,    UIM_12ENC_12BUT:DINOPARK_MIDIENC",
            "tl2e.bl2app,      txtlcd-2enc.app, UIM_TXTLCD_2ENC:PGPRINFO",
            "tl2e.app2bl,      txtlcd-2enc.bl,  UIM_TXTLCD_2ENC:PGPRINFO"})
    void flavourBurnsItsBoardAndStartsIt(String flavour, String setting, String board) throws Exception {
        boolean toApp = flavour.endsWith(".bl2app");
        String file = toApp ? "app.hex" : "bl.hex";
        Region burnt = toApp ? APP : BL, kept = toApp ? BL : APP;
        ScFirmwareCategory from = toApp ? ScFirmwareCategory.BOOTLOADER : ScFirmwareCategory.APPLICATION;
        ScFirmwareCategory to = toApp ? ScFirmwareCategory.APPLICATION : ScFirmwareCategory.BOOTLOADER;
        String link = ChainTest.link();
        try (BoardStandIn s = standIn(link, line -> { }, board + ":" + from, board + ":" + to)) {
            burn(link, flavour, setting + "=" + file);
            assertArrayEquals(image(file, burnt), flash(s, 0, burnt));
            assertArrayEquals(erased(kept.end - kept.beg), flash(s, 0, kept));
            assertEquals(to, s.category(0));
            assertEquals(to, s.category(1));
            assertEquals(0, programmed(s, 1), "pages programmed on the other board");
        }
    }

    /**
     * dp.bl2app writes the Ext image into the ext flash (slot 1: header page, OS at page 1, ifdm
     * after the reserved pr-large pages), then the application, and starts it.
     */
    @Test
    void dinoparkGetsTheExtImageThenTheApplication() throws Exception {
        String link = ChainTest.link();
        try (BoardStandIn s = standIn(link, line -> { }, "SYN_DINOPARK:SYN_DINOPARK:BOOTLOADER")) {
            Program loader = burn(link, "dp.bl2app", "dinopark.ext=dinopark.ext", "dinopark.app=app.hex");
            // ext flash first: two 4 KiB sectors, then three 1 KiB sectors of the application
            assertTrue(loader.await("need to update", 0).contains("need to update 8.0KiB"));
            loader.await("need to update 3.0KiB", 0);

            byte[] os = Files.readAllBytes(FIRMWARE.resolve("slot1.os"));
            byte[] ifdm = Files.readAllBytes(FIRMWARE.resolve("slot1.ifdm"));
            byte[] ctmsk = Files.readAllBytes(FIRMWARE.resolve("slot1.ctmsk"));
            ByteBuffer head = ByteBuffer.allocate(0x100).order(ByteOrder.LITTLE_ENDIAN).putInt(Ext.PLUGIN_KEY);
            // page offset and size of os, prsmall, prlarge (pages reserved, size in 4 KiB), ifdm,
            // pgdm, pgpm, pgim, mdsel, cvsel, mdinf, cvinf; then the control mask
            for (int v : new int[] {1, os.length, 2, 0, 0x10, 0x70, 0x710, ifdm.length, 0x711, 0, 0x711, 0, 0x711, 0,
                    0x711, 0, 0x711, 0, 0x720, 0, 0x720, 0})
                head.putInt(v);
            head.put(ctmsk);
            ByteBuffer sector0 = ByteBuffer.wrap(erased(0x1000)).put(head.array()).put(os);
            ByteBuffer sector71 = ByteBuffer.wrap(erased(0x1000)).put(ifdm);
            assertArrayEquals(sector0.array(), s.flash(0, PageMem.Type.EXTFLASH, 0, 0x1000));
            assertArrayEquals(sector71.array(), s.flash(0, PageMem.Type.EXTFLASH, 0x71000, 0x1000));
            assertEquals(3, s.board(0).pageMemory(PageMem.Type.EXTFLASH).programmedPages());

            assertArrayEquals(image("app.hex", APP), flash(s, 0, APP));
            assertEquals(ScFirmwareCategory.APPLICATION, s.category(0));
        }
    }

    /**
     * app2bl and bl2app put both files on the board; a second app2bl with the same bootloader file
     * finds it in the flash: nothing is erased or written, the bootloader is started all the same.
     */
    @Test
    void fileTheFlashHoldsIsNotWrittenAgain() throws Exception {
        String link = ChainTest.link();
        List<String> frames = new ArrayList<>();
        String board = "IOM_8CVIN:DINOPARK_GEN:";
        try (BoardStandIn s = standIn(link, line -> {
            synchronized (frames) {
                frames.add(line);
            }
        }, board + "APPLICATION")) {
            burn(link, "gencvin.app2bl", "gencvin.bl=bl.hex");
            burn(link, "gencvin.bl2app", "gencvin.app=app.hex");
            byte[] bl = flash(s, 0, BL);
            assertArrayEquals(image("bl.hex", BL), bl);

            s.trace(true);
            Program loader = burn(link, "gencvin.app2bl", "gencvin.bl=bl.hex");
            s.trace(false);
            loader.await("host/embedded memories match, already loaded!", 0);
            assertFalse(loader.printed("erasing mismatched sectors"));
            assertEquals(ScFirmwareCategory.BOOTLOADER, s.category(0));
            assertArrayEquals(bl, flash(s, 0, BL));
            assertArrayEquals(image("app.hex", APP), flash(s, 0, APP));
            synchronized (frames) {
                // the trace saw the page CRCs compared, but no erase and no page write
                assertTrue(frames.stream().anyMatch(l -> l.contains("<< ") && l.contains("x03_PAGEMEM__READ_CRC")));
                assertFalse(frames.stream().anyMatch(l -> l.contains("<< ")
                        && (l.contains("x03_PAGEMEM__ERASE") || l.contains("x03_PAGEMEM__WRITE"))), "erase or write");
            }
        }
    }

    /**
     * The mistakes the loader checks: its handler fails with the message, nothing is written and
     * the loader keeps running until stopped.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "missing board!            | gencvin.bl2app | gencvin.app=app.hex  | IOM_8CVIN:DINOPARK_GEN:APPLICATION",
            "too many boards!          | gencvin.bl2app | gencvin.app=app.hex  "
                    + "| IOM_8CVIN:DINOPARK_GEN:BOOTLOADER IOM_8CVIN:DINOPARK_GEN:BOOTLOADER",
            "unknown property - 'slot1.kernel=slot1.os' | dp.bl2app | dinopark.ext=unknown-key.ext dinopark.app=app.hex "
                    + "| SYN_DINOPARK:SYN_DINOPARK:BOOTLOADER",
            "invalid size of pr-small file | dp.bl2app | dinopark.ext=prsmall-size.ext dinopark.app=app.hex "
                    + "| SYN_DINOPARK:SYN_DINOPARK:BOOTLOADER",
            "memory-block out of range | gencvin.bl2app | gencvin.app=app-out-of-range.hex "
                    + "| IOM_8CVIN:DINOPARK_GEN:BOOTLOADER"})
    void mistakeIsRefused(String message, String flavour, String files, String boards) throws Exception {
        String link = ChainTest.link();
        String[] specs = boards.split("\\s+");
        try (BoardStandIn s = standIn(link, line -> { }, specs);
                Program loader = loader(link, flavour, files.split("\\s+"))) {
            loader.await(message, 60);
            loader.stop();
            for (int i = 0; i < specs.length; i++) {
                assertEquals(Board.parse(specs[i]).category(), s.category(i));
                assertEquals(0, programmed(s, i), "pages programmed on board " + i);
            }
        }
    }
}
