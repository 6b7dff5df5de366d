// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.message.event.ScVersionID;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

/**
 * One event on the wire: header (layout {@link ScEventP0}) and body. Multi-byte body fields are
 * little-endian, as in the host's event buffers.
 */
public final class Frame
{
	public final int cmd, nid, com, idx;
	public final byte[] body;

	public Frame(int cmd, int nid, int com, int idx, byte[] body)
	{
		this.cmd = cmd;
		this.nid = nid;
		this.com = com;
		this.idx = idx;
		this.body = body;
	}

	/** a little-endian body buffer */
	public static ByteBuffer le(int len)
	{
		return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** the body as a little-endian buffer at position 0 */
	public ByteBuffer data()
	{
		return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** the request token (body bytes 0..1), or 0 for a shorter body */
	public short token()
	{
		return body.length >= 2 ? data().getShort(0) : 0;
	}

	public ScComponentID component()
	{
		return ScComponentID.lookup(com);
	}

	public ScCommandID command()
	{
		ScComponentID c = component();
		return c == null ? null : ScCommandID.lookup(c, cmd);
	}

	/** a reply: same com, cmd and idx, header nid = the answering board's NID */
	public Frame reply(int nid, ByteBuffer body)
	{
		return new Frame(cmd, nid, com, idx, bytes(body));
	}

	/** a reply that is exactly the request's token */
	public Frame replyToken(int nid)
	{
		return reply(nid, le(2).putShort(token()));
	}

	static byte[] bytes(ByteBuffer buf)
	{
		buf.flip();
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		return b;
	}

	public static Frame sync()
	{
		return new Frame(ScEventP0.SYNC_CMD, ScEventP0.SYNC_NID, ScEventP0.SYNC_COM, ScEventP0.SYNC_IDX,
			bytes(le(ScEventP0.SYNC_LEN).putShort((short) ScEventP0.SYNC_VAL)));
	}

	public boolean isSync()
	{
		return nid == ScEventP0.SYNC_NID && com == ScEventP0.SYNC_COM && cmd == ScEventP0.SYNC_CMD
			&& idx == ScEventP0.SYNC_IDX && body.length == ScEventP0.SYNC_LEN && data().getShort(0) == ScEventP0.SYNC_VAL;
	}

	public boolean isPoke()
	{
		return nid == ScEventP0.POKE_NID && com == ScEventP0.POKE_COM && cmd == ScEventP0.POKE_CMD
			&& idx == ScEventP0.POKE_IDX && body.length == ScEventP0.POKE_LEN;
	}

	/** header + body with the CRC of {@link ScEventP0#calcCrc(ByteBuffer)} */
	public byte[] encode()
	{
		if (body.length > ScEvent.LEN_LIMIT_MAX)
			throw new IllegalArgumentException("body too long: " + body.length);
		byte[] b = new byte[ScEventP0.HEAD_SIZE + body.length];
		b[ScEventP0.VERCMD_IDX] = (byte) ((ScVersionID.x00.id() << ScEventP0.VER_OFF) | ((cmd & ((1 << ScEventP0.CMD_CNT) - 1)) << ScEventP0.CMD_OFF));
		b[ScEventP0.NID_IDX] = (byte) nid;
		b[ScEventP0.COM_IDX] = (byte) com;
		b[ScEventP0.IDX_IDX] = (byte) idx;
		b[ScEventP0.LEN_IDX] = (byte) body.length;
		System.arraycopy(body, 0, b, ScEventP0.HEAD_SIZE, body.length);
		b[ScEventP0.CRC_IDX] = ScEventP0.calcCrc(ByteBuffer.wrap(b));
		return b;
	}

	@Override
	public String toString()
	{
		ScComponentID c = component();
		ScCommandID k = command();
		StringBuilder sb = new StringBuilder(String.format("nid=%02x com=%02x(%s) cmd=%02x(%s) idx=%02x len=%d data=",
			nid, com, c == null ? "?" : c, cmd, k == null ? "?" : k.name(), idx, body.length));
		for (byte x : body)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/**
	 * Byte-wise receiver with the host's framing (B2E): header, body, CRC check. A bad version,
	 * a length over the limit or a CRC mismatch drops to resync, which waits for a whole encoded
	 * sync event before it reads headers again.
	 */
	public static final class Parser
	{
		private enum State { HEAD, BODY, SYNC }

		private static final byte[] SYNC = sync().encode();

		private final Consumer<Frame> out;
		private final Consumer<String> warn;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private State state = State.HEAD;
		private int need = ScEventP0.HEAD_SIZE;
		private int syncIdx;

		public Parser(Consumer<Frame> out, Consumer<String> warn)
		{
			this.out = out;
			this.warn = warn;
		}

		public void feed(byte[] b, int off, int len)
		{
			for (int i = off; i < off + len; i++)
				feed(b[i]);
		}

		private void feed(byte x)
		{
			if (state == State.SYNC)
			{
				if (x == SYNC[syncIdx])
					syncIdx++;
				else
					syncIdx = x == SYNC[0] ? 1 : 0;
				if (syncIdx == SYNC.length)
				{
					warn.accept("event parser in sync");
					head();
				}
				return;
			}
			buf.write(x);
			if (buf.size() < need)
				return;
			byte[] b = buf.toByteArray();
			ByteBuffer bb = ByteBuffer.wrap(b);
			if (state == State.HEAD)
			{
				int len = ScEventP0.b2l(bb);
				if (ScEventP0.b2v(bb) != ScVersionID.x00 || len > ScEvent.LEN_LIMIT_MAX)
				{
					resync("bad header");
					return;
				}
				state = State.BODY;
				need = ScEventP0.HEAD_SIZE + len;
				if (len > 0)
					return;
			}
			if (ScEventP0.calcCrc(bb) != ScEventP0.b2x(bb))
			{
				resync("crc mismatch");
				return;
			}
			byte[] body = new byte[b.length - ScEventP0.HEAD_SIZE];
			System.arraycopy(b, ScEventP0.HEAD_SIZE, body, 0, body.length);
			Frame f = new Frame((b[ScEventP0.VERCMD_IDX] >> ScEventP0.CMD_OFF) & ((1 << ScEventP0.CMD_CNT) - 1),
				b[ScEventP0.NID_IDX] & 0xff, b[ScEventP0.COM_IDX] & 0xff, b[ScEventP0.IDX_IDX] & 0xff, body);
			head();
			out.accept(f);
		}

		private void head()
		{
			state = State.HEAD;
			need = ScEventP0.HEAD_SIZE;
			buf.reset();
		}

		private void resync(String why)
		{
			warn.accept("event parser out of sync (" + why + ")");
			state = State.SYNC;
			syncIdx = 0;
			buf.reset();
		}
	}
}
