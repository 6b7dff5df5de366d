package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmerel.newton.embedded.standin.board.Board;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The USB-MIDI path of the loader: the MIDI device stand-in (stubs/midi, on the loader's class path)
 * offers an IN and an OUT device while it is connected to the board stand-in's MIDI transport; the
 * port explorer publishes them as a port, on which the NRPN chain comes up and the loader works.
 */
class MidiTest {
    static final String MIDI_STANDIN = Paths.get("..", "stubs", "midi", "target", "midi-standin.jar")
            .toAbsolutePath().normalize().toString();
    static final Path DP_BL = Paths.get("src", "test", "resources", "firmware", "dp-bl.hex").toAbsolutePath();
    static final int BL_BEG = 0x2000, BL_END = 0x4000;

    @TempDir
    Path cache;

    /**
     * The loader with the MIDI device stand-in on its class path, its own Felix cache (other runs
     * may use target/loader/cache at the same time) and no serial port, so only the MIDI chain comes up.
     */
    Program loader(int midiPort, String... more) throws Exception {
        List<String> settings = new ArrayList<>(List.of("midi-standin.port=" + midiPort,
                "tileshub.serial.port-names=/tmp/tileshub-none", "static-rxtx-serial.port-names=/tmp/tileshub-none",
                "org.osgi.framework.storage=" + cache.resolve("felix")));
        settings.addAll(Arrays.asList(more));
        return new Program("loader", List.of(MIDI_STANDIN), settings.toArray(new String[0]));
    }

    @Test
    void explorerPublishesThePortWhenItAppearsAndWithdrawsItWhenItGoes() throws Exception {
        int port = Program.freePort();
        // dp.app2bl on a chain without its board: the handler fails and keeps the chain, so the
        // chain closes only when the port goes (a flavour that does nothing lets go of it at once)
        try (Program loader = loader(port, "loader.flavour=dp.app2bl", "loader.dinopark.bl=" + DP_BL)) {
            // the JDK's own devices do not make a pair
            loader.await("found too many (1) device under the same name 'Gervill'", 30);
            assertFalse(loader.printed("open  - ScChain("));

            Lines board = new Lines("boards");
            try (BoardStandIn boards = BoardStandIn.startMidi(port, BoardStandIn.defaultBoards(), board)) {
                board.await("MIDI host connected", 10);
                loader.await("open  - ScChain(", 30);
                loader.await("type     = ScChainMidiNRPN", 1);
                loader.await("missing board!", 10);
                TimeUnit.SECONDS.sleep(1);
                assertFalse(loader.printed("close - ScChain("), "the chain stays while the port is there");
            }
            loader.await("close - ScChain(", 10);
            loader.stop();
        }
    }

    @Test
    void nrpnChainComesUpWithTheLoadersBundles() throws Exception {
        int port = Program.freePort();
        Lines board = new Lines("boards");
        try (BoardStandIn boards = BoardStandIn.startMidi(port, BoardStandIn.defaultBoards(), board);
                Program loader = loader(port, "loader.flavour=tl2e.bl2app")) {
            // ping and NIDs
            loader.await("assigned NID '3' to board with 'ProcID(7374616e642d696e00000003)'", 30);
            board.await("board 2: NID 03", 1);
            // boards and their components, then the loader's handler on this chain
            loader.await("open  - ScChain(", 30);
            loader.await("type     = ScChainMidiNRPN", 1);
            loader.await("board-03 = ScBoard(", 1);
            loader.await("board-id          = UIM_4FAD", 1);
            loader.await("ifpm-app-idx      = 03", 1);
            board.await("board 2: b_nmee DISABLE branch 0", 1);
            loader.await("found chain ScChain(", 10);
            // tl2e is nothing for the MIDI handler: it lets the chain go and leaves the boards as they were
            loader.await("close - ScChain(", 10);
            assertEquals(ScFirmwareCategory.APPLICATION, boards.category(0));
            loader.stop();
        }
    }

    @Test
    void loaderBurnsTheBootloaderOverMidiAndStartsIt() throws Exception {
        int port = Program.freePort();
        Lines board = new Lines("boards");
        List<Board> chain = List.of(Board.parse("SYN_DINOPARK:SYN_DINOPARK:APPLICATION"));
        try (Program loader = loader(port, "loader.flavour=dp.app2bl", "loader.dinopark.bl=" + DP_BL)) {
            // started, the board plugged in after
            loader.await("found too many (1) device under the same name 'Gervill'", 30);
            try (BoardStandIn boards = BoardStandIn.startMidi(port, chain, board)) {
                loader.await("burning '" + DP_BL + "'", 30);
                loader.await("executing bootloader now", 30);
                assertEquals(0, loader.exit(10));

                assertEquals(ScFirmwareCategory.BOOTLOADER, boards.category(0));
                assertArrayEquals(image(DP_BL), boards.flash(0, PageMem.Type.INTFLASH_BL__CODE, BL_BEG, BL_END - BL_BEG));
                // the host is gone, the boards wait for the next one
                board.await("MIDI host disconnected", 10);
                assertTrue(boards.running());
            }
        }
    }

    /** the bootloader region as an Intel HEX file of data records leaves it: 0xFF where it has no byte */
    static byte[] image(Path hex) throws Exception {
        byte[] image = new byte[BL_END - BL_BEG];
        Arrays.fill(image, (byte) 0xff);
        for (String line : Files.readAllLines(hex)) {
            int len = Integer.parseInt(line.substring(1, 3), 16);
            int addr = Integer.parseInt(line.substring(3, 7), 16);
            if (Integer.parseInt(line.substring(7, 9), 16) != 0)
                continue;
            for (int i = 0; i < len; i++)
                image[addr - BL_BEG + i] = (byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
        }
        return image;
    }

    /** the board stand-in's output, to wait for */
}
