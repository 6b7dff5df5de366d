/*
 * Encodes 8-bit blocks into 7-bit-clean sysex frames and back. Each group of up to 7 data bytes is
 * preceded by a pad byte whose bit i holds the high bit of data byte i. Writing uses b2sSize to
 * size the buffer, then b2sHead, b2sBody and b2sTail in that order. Reading uses validate, which
 * narrows the buffer to the body, then s2bSize and s2bBody.
 */
package com.zenmerel.newton.embedded.sysctl.message.sysex;

import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiStatus;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;

import java.nio.ByteBuffer;

public class ScSysexP0 {

	private static final int LEN_LIMIT_MAX = 53;

	public static void b2sBody(final ByteBuffer sysexBuf, final ByteBuffer blockBuf) {
		while (true) {
			final int srcLen;
			{
				final int lenRem = blockBuf.remaining();

				if (lenRem == 0) {
					break;
				}

				srcLen = (lenRem < 7) ? (lenRem) : (7);
			}
			final int dstLen;
			{
				// Three bytes are kept free: this group's pad byte, plus the CRC and end byte that
				// the tail writes.
				dstLen = sysexBuf.remaining() - 1 - 1 - 1;

				// the next block cannot fit into the sysex frame
				if (dstLen <= 0) {
					break;
				}
			}

			final int len = (srcLen > dstLen) ? (dstLen) : (srcLen);
			final int pos = sysexBuf.position();

			// pad-byte placeholder gets overwritten after the loop
			sysexBuf.put((byte) 0x00);

			byte pad = 0;
			byte ctr = 1;
			// Example: block bytes 0x81, 0x02 give pad 0x01 and data bytes 0x01, 0x02.
			for (int i = 0; i < len; i++) {
				final byte b = blockBuf.get();
				sysexBuf.put((byte) (b & 0x7f));
				if ((b & 0x80) != 0) {
					pad |= ctr;
				}
				ctr <<= 1;
			}

			// replace the pad-byte placeholder
			sysexBuf.put(pos, pad);
		}
	}

	public static void b2sHead(final ByteBuffer sysexBuf) {
		sysexBuf.put((byte) ScMidiStatus.xf0_SYSEX_BEG.id());
	}

	/**
	 * Input is capped at 53 bytes, because 53 gives 1 + 7*8 + (4+1) + 1 + 1 = 64, the frame
	 * maximum. Ten bytes give 1 + 8 + 4 + 1 + 1 = 15.
	 */
	public static int b2sSize(final ByteBuffer blockBuf) {
		int rem = blockBuf.remaining();

		if (rem > LEN_LIMIT_MAX) {
			rem = LEN_LIMIT_MAX;
		}

		final int size;
		{
			int size_a = rem / 7 * 8;
			int size_b = rem % 7;
			if (size_b != 0) {
				size_b = size_b + 1;
			}
			size = 1 + size_a + size_b + 1 + 1;
		}
		return size;
	}

	public static void b2sTail(final ByteBuffer sysexBuf) {
		sysexBuf.put((byte) calcCrc(sysexBuf));
		sysexBuf.put((byte) ScMidiStatus.xf7_SYSEX_END.id());
	}

	public static int calcCrc(final ByteBuffer sysexBuf) {
		// The span starts after the start byte, and masking to 7 bits keeps the CRC a legal MIDI
		// data byte.
		final byte crc = Utility.calcCrc8(sysexBuf, 1, sysexBuf.limit() - 1 - 1 - 1);
		return crc & 0x7f;
	}

	public static void s2bBody(final ByteBuffer blockBuf, final ByteBuffer sysexBuf) {
		while (sysexBuf.hasRemaining()) {
			final int len;
			{
				final int lenRem = sysexBuf.remaining();

				// Each group is one pad byte plus up to 7 data bytes, so len leaves out the pad.
				len = ((lenRem < 8) ? (lenRem) : (8)) - 1;
			}

			final byte pad = sysexBuf.get();
			byte ctr = 1;
			for (int i = 0; i < len; i++) {
				byte b = sysexBuf.get();
				b |= (pad & ctr) != 0 ? 0x80 : 0;
				blockBuf.put(b);
				ctr <<= 1;
			}
		}
		blockBuf.flip();
	}

	public static int s2bSize(final ByteBuffer sysexBuf) {
		final int size;
		final int rem = sysexBuf.remaining();

		// Example: a 15-byte body gives 7 + (7 - 1) = 13 block bytes.
		final int size_a = rem / 8 * 7;

		int size_b = rem % 8;
		if (size_b != 0) {
			size_b = size_b - 1;
		}

		size = size_a + size_b;
		return size;
	}

	public static boolean validate(final ByteBuffer sysexBuf) {
		final int rem = sysexBuf.remaining();

		// check sysex start byte
		if (true) {
			final int xf0 = sysexBuf.get(0) & 0xff;
			if (xf0 != ScMidiStatus.xf0_SYSEX_BEG.id()) {
				return false;
			}
		}
		// check sysex stop byte
		if (true) {
			final int xf7 = sysexBuf.get(sysexBuf.limit() - 1) & 0xff;
			if (xf7 != ScMidiStatus.xf7_SYSEX_END.id()) {
				return false;
			}
		}
		// every 8th byte of the body is a pad-byte, followed by up to 7 data bytes, therefore we do not accept a
		// sole pad-byte at the end of the body
		if (((rem - 3) % 8) != 0) {
			// rem - 3 counts the body bytes, leaving out the start, CRC and end bytes.
			if (((rem - 3) % 8) < 2) {
				return false;
			}
		}
		// check crc
		if (true) {
			final int crcCalc = calcCrc(sysexBuf);
			final int crcBuff = sysexBuf.get(sysexBuf.limit() - 2) & 0xff;
			if (crcBuff != crcCalc) {
				return false;
			}
		}
		// all bytes must be midi compatible
		for (int i = 1; i < rem - 1; i++) {
			final int b = sysexBuf.get(i);
			if ((b & 0x80) != 0) {
				return false;
			}
		}
		// make buffer readable
		sysexBuf.position(1).limit(rem - 2);

		return true;
	}

	private ScSysexP0() {}

}
