/*
 * Holds a 12-byte processor identifier taken from a buffer. It keeps the raw bytes together with a
 * 24-character lowercase hex string, and equality, hashing and ordering all use that string.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.nio.ByteBuffer;
import java.util.Formatter;

public final class ScProcID implements Comparable<ScProcID> {
	
	public static final int SIZE = 12;
	
	
	private final byte[] bin;
	private final String hex;
	
	
	public ScProcID(ByteBuffer data) {
		// The buffer must hold exactly SIZE remaining bytes. On success the constructor consumes
		// all of them.
		if (data.remaining() != SIZE) {
			ExceptionDescription ed = Explain.msg("invalid buffer for proc-id\n");
			ed.msg("\texpecting %dB, got '%d'", SIZE, data.remaining());
			throw ed.create(SysCtlException::new);
		}
		
		bin = new byte[SIZE];
		data.get(bin);
		
		// Each byte is written as two hex digits, so the bytes 0x0a 0xff give "0aff".
		try (Formatter fmt = new Formatter()) {
			for (int i = 0; i < SIZE; i++) {
				fmt.format("%02x", bin[i] & 0xff);
			}
			hex = fmt.toString();
		}
	}
	
	
	public byte[] bin() {
		return bin;
	}

	@Override
	public int compareTo(ScProcID other) {
		// Every string has the same length and uses lowercase hex, so this order matches an
		// unsigned byte-by-byte comparison.
		return hex.compareTo(other.hex);
	}
	
	@Override
	public boolean equals(Object obj) {
		ScProcID other;
		
		if (! (obj instanceof ScProcID)) {
			return false;
		}
		
		other = (ScProcID) obj;
		return hex.equals(other.hex);
	}
	
	@Override
	public int hashCode() {
		return hex.hashCode();
	}
	
	public String hex() {
		return hex;
	}
	
	/**
	 * ByteBuffer.equals compares only the remaining bytes, so this is true only when data has
	 * exactly these 12 bytes left. The position of data is not changed.
	 */
	public boolean match(ByteBuffer data) {
		ByteBuffer buf = ByteBuffer.wrap(bin);
		return buf.equals(data);
	}
	
	@Override
	public String toString() {
		return String.format("ProcID(%s)", hex);
	}
	
	
}
