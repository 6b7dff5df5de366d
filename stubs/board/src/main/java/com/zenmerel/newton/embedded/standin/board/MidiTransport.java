// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiChannel;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiNRPN;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * USB-MIDI stand-in: a TCP server for the host's MIDI device stand-in ({@code stubs/midi}, which
 * connects to {@code midi-standin.host}:{@code midi-standin.port}). The bytes on the connection
 * are raw MIDI messages. The boards' bytes go out as NRPN words the way the host's
 * {@code ScMidiToMidiNetwork} sends blocks: cut into words of up to 3 bytes, each word four Control
 * Changes on {@link ScMidiChannel#CHANNEL_1} with the controller numbers of {@link ScMidiNRPN#LIST}.
 * NRPN Control Changes from the host are decoded back to bytes the way that network decodes them
 * (order checked per channel; a word with the block head yields its bytes, MSB first; other words
 * and other MIDI are dropped).
 *
 * <p>One host at a time: a second connection is closed at once. When the host goes, the server
 * waits for the next one; the boards keep their state. Without a host the boards' bytes are
 * dropped, as a USB device's are when nothing listens.
 */
public final class MidiTransport implements Transport
{
	// word head (bits 31..24): block marker in bits 6..5, payload size in bytes in bits 4..3
	private static final int HEAD_MSK = 0b0110_0000;
	private static final int HEAD_VAL = 0b0110_0000;
	private static final int SIZE_MSK = 0b0001_1000;
	private static final int SIZE_OFF = 3;

	private static final int CONTROL_CHANGE = ScMidiStatus.xb0_CONTROL_CHANGE.id();
	private static final int TX_STATUS = CONTROL_CHANGE | ScMidiChannel.CHANNEL_1.id();

	private final SocketAddress bind;
	private final Object lock = new Object();
	private ServerSocket server;
	private Socket peer;
	private OutputStream out;
	private Thread acceptor;
	private volatile boolean closing;

	/** listens on the loopback address, {@code port} 0 = any free port (see {@link #port()}) */
	public MidiTransport(int port)
	{
		this(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public MidiTransport(SocketAddress bind)
	{
		this.bind = bind;
	}

	/** the port listened on (after {@link #open}) */
	public int port()
	{
		ServerSocket s = server;
		return s == null ? -1 : s.getLocalPort();
	}

	/** whether a host (a MIDI device stand-in) is connected */
	public boolean connected()
	{
		synchronized (lock) { return peer != null; }
	}

	@Override
	public synchronized void open(Receiver rx) throws IOException
	{
		if (server != null)
			throw new IOException("already open");
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try
		{
			s.bind(bind);
		}
		catch (IOException e)
		{
			s.close();
			throw new IOException("cannot listen on " + bind + ": " + e.getMessage(), e);
		}
		server = s;
		acceptor = new Thread(() -> accept(rx), "board-standin-midi-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** one host after another until close */
	private void accept(Receiver rx)
	{
		Exception cause = null;
		try
		{
			for (;;)
			{
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				synchronized (lock)
				{
					if (peer != null)
					{
						rx.note("MIDI host " + s.getRemoteSocketAddress() + " refused: " + peer.getRemoteSocketAddress() + " is connected");
						s.close();
						continue;
					}
					peer = s;
					out = s.getOutputStream();
				}
				rx.note("MIDI host connected from " + s.getRemoteSocketAddress());
				Thread reader = new Thread(() -> read(s, rx), "board-standin-midi-reader");
				reader.setDaemon(true);
				reader.start();
			}
		}
		catch (IOException e)
		{
			cause = closing ? null : e;
		}
		rx.closed(cause);
	}

	/** one host's MIDI messages until it goes */
	private void read(Socket s, Receiver rx)
	{
		Decoder decoder = new Decoder(rx);
		try (s; InputStream in = new BufferedInputStream(s.getInputStream()))
		{
			for (int b; (b = in.read()) >= 0;)
				decoder.feed(b);
		}
		catch (IOException e)
		{
			// the host went away
		}
		synchronized (lock)
		{
			if (peer == s)
			{
				peer = null;
				out = null;
			}
		}
		if (!closing)
			rx.note("MIDI host disconnected; waiting for the next on port " + port());
	}

	/** the bytes as NRPN words (whole events: each call starts a new word) */
	@Override
	public void write(byte[] bytes) throws IOException
	{
		byte[] midi = encode(bytes, 0, bytes.length);
		synchronized (lock)
		{
			if (out == null)
				return;
			try
			{
				out.write(midi);
				out.flush();
			}
			catch (IOException e)
			{
				// the host is gone; its reader reports it
				try { peer.close(); } catch (IOException ignore) { }
			}
		}
	}

	@Override
	public synchronized void close()
	{
		closing = true;
		try { if (server != null) server.close(); } catch (IOException ignore) { }
		synchronized (lock)
		{
			try { if (peer != null) peer.close(); } catch (IOException ignore) { }
			peer = null;
			out = null;
		}
	}

	// ------------------------------------------------------------------ NRPN words

	/**
	 * The host's block encoding: words of at most 3 bytes (i = the bytes big-endian), each
	 * {@code 0x60 | len << 3 | (i >> 21 & 7)}, {@code i >> 14 & 0x7F}, {@code i >> 7 & 0x7F},
	 * {@code i & 0x7F}, sent as one Control Change per NRPN controller in {@link ScMidiNRPN#LIST} order.
	 */
	static byte[] encode(byte[] bytes, int off, int len)
	{
		ByteArrayOutputStream midi = new ByteArrayOutputStream((len + 2) / 3 * 12);
		for (int p = off; p < off + len;)
		{
			int n = Math.min(3, off + len - p);
			int i = 0;
			for (int k = 0; k < n; k++)
				i = (i << 8) | (bytes[p++] & 0xff);
			int e = (HEAD_VAL | n << SIZE_OFF) << 24;
			e |= (i & 0x00e0_0000) << 3;
			e |= (i & 0x001f_c000) << 2;
			e |= (i & 0x0000_3f80) << 1;
			e |= (i & 0x0000_007f);
			for (ScMidiNRPN nrpn : ScMidiNRPN.LIST)
			{
				midi.write(TX_STATUS);
				midi.write(nrpn.number());
				midi.write((e >>> (24 - 8 * nrpn.index())) & 0xff);
			}
		}
		return midi.toByteArray();
	}

	/** MIDI bytes from the host to the bytes its NRPN words carry */
	static final class Decoder
	{
		private final Receiver rx;
		private final int[] words = new int[16];
		private final int[] stats = new int[16];
		private int status;
		private final int[] data = new int[2];
		private int have;

		Decoder(Receiver rx)
		{
			this.rx = rx;
		}

		/** one MIDI byte; running status is kept for channel messages */
		void feed(int b)
		{
			if (b >= 0xF8)
				return; // real time: no effect on a message in progress
			if (b >= 0xF0)
			{
				status = 0; // system common and SysEx: ignored with their data
				return;
			}
			if (b >= 0x80)
			{
				status = b;
				have = 0;
				return;
			}
			if (status == 0)
				return;
			data[have++] = b;
			int kind = status & 0xF0;
			if (have < (kind == 0xC0 || kind == 0xD0 ? 1 : 2))
				return;
			have = 0;
			if (kind == CONTROL_CHANGE)
				control(status & 0x0F, data[0], data[1]);
		}

		/** as the host: an NRPN out of order drops the partial word (and itself) */
		private void control(int channel, int controller, int value)
		{
			ScMidiNRPN nrpn = ScMidiNRPN.lookup(controller);
			if (nrpn == null)
				return;
			if (nrpn != ScMidiNRPN.LIST.get(stats[channel]))
			{
				stats[channel] = 0;
				return;
			}
			words[channel] = words[channel] << 8 | value;
			if (++stats[channel] < ScMidiNRPN.LIST.size())
				return;
			int e = words[channel];
			stats[channel] = 0;
			words[channel] = 0;
			int head = e >>> 24;
			int len = (head & SIZE_MSK) >> SIZE_OFF;
			if ((head & HEAD_MSK) != HEAD_VAL || len == 0)
				return; // not a block word (e.g. the host's aftertouch word)
			int i = (e & 0x0700_0000) >> 3 | (e & 0x007f_0000) >> 2 | (e & 0x0000_7f00) >> 1 | e & 0x0000_007f;
			byte[] bytes = new byte[len];
			for (int k = 0; k < len; k++)
				bytes[k] = (byte) (i >> 8 * (len - 1 - k));
			rx.received(bytes, 0, len);
		}
	}
}
