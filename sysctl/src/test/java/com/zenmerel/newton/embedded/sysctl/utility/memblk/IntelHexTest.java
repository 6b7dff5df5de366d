/*
 * Writes small Intel HEX files into a temporary directory and opens each as a MemoryBlock. It
 * checks the address range and page bytes that the record types produce, and that malformed files
 * throw OpenContextException.
 */
package com.zenmerel.newton.embedded.sysctl.utility.memblk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrofen.tan.context.OpenContextException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Intel HEX files become a memory block that is read page by page, as PageMem.saveBlock reads it.
 */
class IntelHexTest {
    @TempDir
    Path dir;

    /** One record with its checksum. */
    static String record(int type, int addr, int... data) {
        StringBuilder line = new StringBuilder(":");
        int sum = data.length + (addr >> 8) + (addr & 0xff) + type;
        line.append(String.format("%02X%04X%02X", data.length, addr, type));
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        // The checksum is the two's complement of the low byte of the summed record bytes. For
        // record(1, 0) the sum is 1, so the result is ":00000001FF".
        return line.append(String.format("%02X", -sum & 0xff)).toString();
    }

    private MemoryBlock block(String... lines) throws IOException {
        Path file = dir.resolve("fw.hex");
        Files.write(file, Arrays.asList(lines));
        return new MemoryBlock(new IntelHex(file.toUri().toURL()));
    }

    @Test
    void recordsBecomePagesWithGapsErased() throws IOException {
        // The type 4 record sets the upper address half to 0x0001, so data at 0x0000 lands at
        // 0x10000. Type 5 is a start address and adds no data, and type 1 ends the file.
        try (MemoryBlock mb = block(record(4, 0, 0x00, 0x01), record(0, 0x0000, 1, 2, 3, 4),
                record(0, 0x0004, 5, 6), record(5, 0, 0, 0, 0, 0), record(0, 0x0010, 9), record(1, 0))) {
            assertEquals(0x10000, mb.beg());
            // Bytes sit at 0x10000 to 0x10005 and at 0x10010, so the block ends one past the
            // latter.
            assertEquals(0x10011, mb.len() + mb.beg());

            ByteBuffer page = ByteBuffer.allocate(0x20);
            assertTrue(mb.read(0x10000, page, false));
            byte[] expected = new byte[0x20];
            // Addresses with no record byte read as 0xFF.
            Arrays.fill(expected, (byte) 0xff);
            System.arraycopy(new byte[] {1, 2, 3, 4, 5, 6}, 0, expected, 0, 6);
            expected[0x10] = 9;
            assertArrayEquals(expected, page.array());

            page.clear();
            // The page from 0x10020 holds no record byte.
            assertFalse(mb.read(0x10020, page, false), "no data in this page");
            assertTrue(mb.read(0x10020, page, true), "wiped pages are read all the same");
        }
    }

    @Test
    void badRecordsAreRefused() {
        String bad = record(0, 0, 1, 2);
        // Here the true checksum is 0xFB (sum 5), so 00 is wrong.
        String badSum = bad.substring(0, bad.length() - 2) + "00";
        assertThrows(OpenContextException.class, () -> block(badSum, record(1, 0)));
        assertThrows(OpenContextException.class, () -> block(record(2, 0, 0x10, 0), record(1, 0)));
        // The second record's address goes back below the first.
        assertThrows(OpenContextException.class,
                () -> block(record(0, 0x10, 1, 2), record(0, 0x08, 3), record(1, 0)));
        // This line lacks the leading colon.
        assertThrows(OpenContextException.class, () -> block("0002000001", record(1, 0)));
    }
}
