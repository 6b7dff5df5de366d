/*
 * Holds one socket-serial port's name, its server host and port, and the name encoded as a fixed
 * 32-byte field ready to send.
 */
package com.zenmerel.newton.embedded.sysctl.network.socketser_p2b;

import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;

public class ScSocketSerialInfo {
	
	public final ByteBuffer portData;
	public final String portName;
	public final String serverHost;
	public final int serverPort;
	
	public ScSocketSerialInfo(final String portName, final String serverHost, final int serverPort) {
		this.portName = Objects.requireNonNull(portName);
		this.portData = validatePort(portName);
		this.serverHost = Objects.requireNonNull(serverHost);
		this.serverPort = serverPort;
	}
	
	/**
	 * Encodes the trimmed name as UTF-8, rejects more than 32 bytes, and pads with spaces (0x20)
	 * to exactly 32. For "ttyS0" the field is 5 name bytes followed by 27 spaces. The clear resets
	 * position to 0 and limit to 32, so the whole field reads out. The portName field keeps the
	 * untrimmed name.
	 */
	private ByteBuffer validatePort(final String portName) {
		Charset charset = Charset.forName("utf-8");
		ByteBuffer strbuf = charset.encode(portName.trim());
		if (strbuf.remaining() > 32)
			throw new SysCtlException("serial-name too large", null);
		ByteBuffer binbuf = ByteBuffer.allocate(32);
		Arrays.fill(binbuf.array(), (byte) 0x20);
		binbuf.put(strbuf);
		binbuf.clear();
		return binbuf.asReadOnlyBuffer();
	}
	
}
