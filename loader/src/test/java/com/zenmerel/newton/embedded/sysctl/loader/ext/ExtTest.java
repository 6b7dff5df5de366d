/*
 * Each test writes small filled files and an Ext properties file into a temporary directory, wraps
 * an Ext in a MemoryBlock and reads the image back one page at a time. The PageMem is a mock whose
 * only stubbed answer is a 0x100-byte page length, which sets every page offset below. The tests
 * check the slot header, where the file contents land, which inputs are refused, and how a bare
 * file name is resolved.
 */
package com.zenmerel.newton.embedded.sysctl.loader.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renrofen.tan.context.OpenContextException;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The external-flash image an Ext properties file describes: per slot a header page, then the files
 * at their page offsets.
 */
class ExtTest {
    static final int PAGE = 0x100;
    /**
     * Each slot covers a 2 MiB window, so slot2 starts at SLOT and slot1 at address 0.
     */
    static final int SLOT = 2 * 1024 * 1024;

    @TempDir
    Path dir;
    PageMem pm = mock(PageMem.class);

    @BeforeEach
    void pageMem() {
        PageMem.Info info = mock(PageMem.Info.class);
        when(info.pageLen()).thenReturn(PAGE);
        when(pm.info()).thenReturn(info);
    }

    private Path file(String name, int size, int fill) throws IOException {
        byte[] data = new byte[size];
        java.util.Arrays.fill(data, (byte) fill);
        return Files.write(dir.resolve(name), data);
    }

    private MemoryBlock image(String properties) throws IOException {
        Path ext = Files.writeString(dir.resolve("image.ext"), properties);
        // The MemoryBlock must be closed, which is why callers use try-with-resources.
        return new MemoryBlock(new Ext(pm, ext.toString()));
    }

    private ByteBuffer page(MemoryBlock mb, int addr) {
        ByteBuffer page = ByteBuffer.allocate(PAGE).order(ByteOrder.LITTLE_ENDIAN);
        mb.read(addr, page, true);
        // clear() moves the position back to 0 after the read, so callers can decode the page from
        // its start.
        return page.clear();
    }

    @Test
    void slotHeaderPointsAtTheFiles() throws IOException {
        file("os.bin", 0x180, 0x11);
        file("small.bin", 0x6400, 0x22);
        file("ifdm.bin", 0x10, 0x33);
        file("mask.bin", 4, 0x44);
        try (MemoryBlock mb = image("slot2.os=os.bin\nslot2.prsmall=small.bin\nslot2.ifdm=ifdm.bin\n"
                + "slot2.ctmsk=mask.bin\n")) {
            int base = SLOT; // slot2 is the second window
            assertEquals(base, mb.beg());

            ByteBuffer head = page(mb, base);
            assertEquals(Ext.PLUGIN_KEY, head.getInt());
            // The header holds the key, then a (page, length) pair for each file. A 0x180-byte os
            // needs pages 1 and 2.
            assertEquals(1, head.getInt()); // os at page 1
            assertEquals(0x180, head.getInt());
            assertEquals(3, head.getInt()); // prsmall right after the two os pages
            assertEquals(0x6400 / 0x100, head.getInt());
            // prsmall ends at page 3 + 0x64 = 0x67, which rounds up to 0x70.
            assertEquals(0x70, head.getInt()); // prlarge at the next 16-page boundary
            assertEquals(0x70000 / 0x1000, head.getInt());
            assertEquals(0x70 + 0x700, head.getInt()); // ifdm after the reserved prlarge pages
            assertEquals(0x10, head.getInt());
            // This skips the 4-byte key and eleven 8-byte pairs, landing on byte 96.
            head.position(4 + 11 * 8);
            assertEquals(0x44444444, head.getInt()); // ctmsk bytes close the header

            assertEquals(0x11, page(mb, base + PAGE).get(0));
            // Offset 0x80 of page 2 is os byte 0x180, the first byte past the file, so it reads
            // 0xff.
            assertEquals((byte) 0xff, page(mb, base + 2 * PAGE).get(0x80)); // os ends at 0x180
            assertEquals(0x22, page(mb, base + 3 * PAGE).get(0));
            assertArrayEquals(new byte[] {0x33, 0x33}, new byte[] {page(mb, base + 0x770 * PAGE).get(0),
                    page(mb, base + 0x770 * PAGE).get(0xf)});
        }
    }

    @Test
    void wrongFilesAndKeysAreRefused() throws IOException {
        // 0x6000 bytes is refused here, while the 0x6400 bytes above were accepted.
        file("small.bin", 0x6000, 0);
        Throwable e = root(assertThrows(OpenContextException.class, () -> image("slot1.prsmall=small.bin")));
        assertTrue(e.getMessage().contains("invalid size of pr-small file"), e.getMessage());

        e = root(assertThrows(OpenContextException.class, () -> image("slot1.kernel=small.bin")));
        assertTrue(e.getMessage().contains("unknown property"), e.getMessage());
    }

    @Test
    void aBareFileNameIsReadBesideItsFilesInTheWorkingDirectory() throws IOException {
        Path ext = Path.of("bare-name-test.ext");
        Path os = Path.of("bare-name-test.bin");
        try {
            Files.write(os, new byte[] {0x55});
            // This relative name resolves against the working directory. The finally block removes
            // both files even when an assertion fails.
            Files.writeString(ext, "slot1.os=bare-name-test.bin\n");
            try (MemoryBlock mb = new MemoryBlock(new Ext(pm, "bare-name-test.ext"))) {
                assertEquals(0x55, page(mb, PAGE).get(0));
            }
        } finally {
            Files.deleteIfExists(ext);
            Files.deleteIfExists(os);
        }
    }

    /**
     * The test follows getCause down to the innermost exception, because the message checked is
     * the innermost one's.
     */
    static Throwable root(Throwable e) {
        while (e.getCause() != null)
            e = e.getCause();
        return e;
    }
}
