/*
 * Holds one sysex frame in a ByteBuffer that is assigned from outside, fills it through setup, and
 * prints the readable bytes as hex. The length check keeps frames between 5 and 64 bytes.
 */
package com.zenmerel.newton.embedded.sysctl.message.sysex;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;

import java.nio.ByteBuffer;
import java.util.Formatter;

public class ScSysex extends ScMessage<ScSysex> {

	public static final int LEN_LIMIT_MAX = 64;
	public static final int LEN_LIMIT_MIN = 1 + 1 + 1 + 1 + 1;

	/**
	 * Throws SysCtlException for lengths outside 5 to 64; both bounds are accepted.
	 */
	static void testLen(final int len) {
		if (len < LEN_LIMIT_MIN || len > LEN_LIMIT_MAX) {
			final ExceptionDescription ed = Explain.msg("sysex-length out of range!\n");
			ed.msg("\tgot '%s' must be in range [%d,%d]", len, LEN_LIMIT_MIN, LEN_LIMIT_MAX);
			throw ed.create(SysCtlException::new);
		}
	}

	public ByteBuffer data;

	ScSysex() {}

	/**
	 * Expects data in write mode with room for buff; after flip the position is 0 and the limit is
	 * buff.length.
	 */
	public void setup(final byte[] buff) {
		data.put(buff);
		data.flip();
	}

	/**
	 * Copies other's bytes up to its capacity, so data needs at least that capacity. It then
	 * restores other's window and gives data the same position and limit.
	 */
	public void setup(final ScSysex other) {
		final int pos = other.data.position();
		final int lim = other.data.limit();
		other.data.clear();
		data.put(other.data);
		other.data.limit(lim).position(pos);
		data.limit(lim).position(pos);
	}

	@Override
	public String toString() {
		try (Formatter fmt = new Formatter();) {
			fmt.format("ScSysex(");
			fmt.format("size=%d, ", data.limit());
			fmt.format("data=");
			for (int i = 0; i < data.limit(); i++) {
				// Masking with 0xff makes negative bytes print as two hex digits.
				fmt.format("%02x", data.get(i) & 0xff);
			}
			fmt.format(")");
			return fmt.toString();
		}
	}

}
