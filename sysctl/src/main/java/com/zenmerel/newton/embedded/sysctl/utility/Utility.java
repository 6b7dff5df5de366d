package com.zenmerel.newton.embedded.sysctl.utility;

import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Buffer, checksum and size helpers shared by the message, network and memory classes. The
 * checksums are the ones both ends of a wire agree on: CRC-8 for event and sysex framing, CRC-32 for
 * memory pages.
 */
public final class Utility {

	/** CRC-8: polynomial x^8+x^2+x+1, not reflected, no final XOR. */
	public static final int CRC8_POLY = 0x07;

	/** CRC-32/POSIX: polynomial 0x04C11DB7, init 0, not reflected, final XOR 0xFFFFFFFF, no length. */
	public static final int CRC32_POLY = 0x04C11DB7;

	private static Unsafe unsafe;

	/**
	 * Copies as much of src as dst can take and advances both; what dst cannot take stays unread in
	 * src.
	 */
	public static void bufferPutSafe(ByteBuffer dst, ByteBuffer src) {
		int cnt = Math.min(dst.remaining(), src.remaining());
		int lim = src.limit();
		src.limit(src.position() + cnt);
		dst.put(src);
		src.limit(lim);
	}

	/**
	 * Continues the CRC-8 in crc over len bytes of buf from the absolute index off; the buffer's
	 * position is not moved.
	 */
	public static byte calcCrc8(byte crc, ByteBuffer buf, int off, int len) {
		int val = crc & 0xff;
		for (int i = off; i < off + len; i++) {
			val ^= buf.get(i) & 0xff;
			for (int bit = 0; bit < 8; bit++)
				val = (val & 0x80) != 0 ? ((val << 1) ^ CRC8_POLY) & 0xff : (val << 1) & 0xff;
		}
		return (byte) val;
	}

	/** CRC-8 from 0 over len bytes of buf from the absolute index off. */
	public static byte calcCrc8(ByteBuffer buf, int off, int len) {
		return calcCrc8((byte) 0, buf, off, len);
	}

	/** CRC-32/POSIX over len bytes of buf from the absolute index off; the position is not moved. */
	public static int calcCrc32Posix(ByteBuffer buf, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf.get(i) & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = crc < 0 ? (crc << 1) ^ CRC32_POLY : crc << 1;
		}
		return ~crc;
	}

	/** Human-readable size, e.g. 512 gives "512B", 0x1800 gives "6.0KiB". */
	public static String len2str(long len) {
		if (len < 1024)
			return String.format("%dB", len);
		if (len < 1024 * 1024)
			return String.format("%.1fKiB", len / 1024.0);
		return String.format("%.1fMiB", len / (1024.0 * 1024.0));
	}

	/** The JVM's Unsafe, looked up once through its theUnsafe field. */
	public static synchronized Unsafe unsafe() {
		if (unsafe != null)
			return unsafe;
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
			return unsafe;
		} catch (ReflectiveOperationException e) {
			throw new SysCtlException("cannot access sun.misc.Unsafe", e);
		}
	}

	private Utility() {
	}
}
