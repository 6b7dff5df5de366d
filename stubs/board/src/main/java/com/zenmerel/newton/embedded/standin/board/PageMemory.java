// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * One page memory (x5A int flash / x5B ext flash) with real state: a RAM page buffer and the flash
 * contents, kept sparse (only touched pages; untouched bytes read as erased 0xFF). Programming ANDs
 * bits into the flash as real flash does; only ERASE sets them back to 1.
 */
public final class PageMemory
{
	public static final byte ERASED = (byte) 0xFF;

	public final PageMem.Type type;
	public final int sectLen, pageLen, addrBeg, addrEnd;
	public final String text;
	private final byte[] page;
	private final Map<Integer, byte[]> flash = new TreeMap<>();
	private long crcBitsMask, crcBitsValue;

	public PageMemory(PageMem.Type type, int pageLen, int sectLen, int addrBeg, int addrEnd)
	{
		if (pageLen <= 0 || (pageLen & (pageLen - 1)) != 0 || sectLen % pageLen != 0
			|| addrBeg % sectLen != 0 || addrEnd % sectLen != 0 || addrBeg < 0 || addrBeg >= addrEnd)
			throw new IllegalArgumentException(String.format("bad page-mem geometry %s page=%d sect=%d [%x,%x)",
				type, pageLen, sectLen, addrBeg, addrEnd));
		this.type = type;
		this.pageLen = pageLen;
		this.sectLen = sectLen;
		this.addrBeg = addrBeg;
		this.addrEnd = addrEnd;
		this.text = type.name().toLowerCase();
		this.page = new byte[pageLen];
		Arrays.fill(page, ERASED);
	}

	/** flash bytes [addr, addr+len) as they are now */
	public synchronized byte[] read(int addr, int len)
	{
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int a = addr + i;
			byte[] p = flash.get(a - Math.floorMod(a, pageLen));
			r[i] = p == null ? ERASED : p[Math.floorMod(a, pageLen)];
		}
		return r;
	}

	/** a copy of the RAM page buffer */
	public synchronized byte[] pageBuffer()
	{
		return page.clone();
	}

	/** number of flash pages that have been programmed (and not erased since) */
	public synchronized int programmedPages()
	{
		return flash.size();
	}

	/**
	 * Answers one host request; null = no reply. {@code cmd} is already resolved through the
	 * x03_PAGEMEM base.
	 */
	synchronized Frame handle(Frame rq, ScCommandID cmd, int nid)
	{
		ByteBuffer in = rq.data();
		short tok = in.remaining() >= 2 ? in.getShort() : 0;
		switch (cmd)
		{
			case x03_PAGEMEM__INFO:
			{
				byte[] t = text.getBytes(StandardCharsets.UTF_8);
				return rq.reply(nid, Frame.le(2 + 16 + 1 + t.length).putShort(tok).putInt(sectLen).putInt(pageLen)
					.putInt(addrBeg).putInt(addrEnd).put((byte) type.id()).put(t));
			}
			case x03_PAGEMEM__ERASE:
			case x03_PAGEMEM__READ:
			case x03_PAGEMEM__WRITE:
			{
				int addr = in.getInt();
				int unit = cmd == ScCommandID.x03_PAGEMEM__ERASE ? sectLen : pageLen;
				String err = check(addr, unit);
				if (err == null)
				{
					if (cmd == ScCommandID.x03_PAGEMEM__ERASE)
						flash.keySet().removeIf(a -> a >= addr && a < addr + sectLen);
					else if (cmd == ScCommandID.x03_PAGEMEM__READ)
						System.arraycopy(read(addr, pageLen), 0, page, 0, pageLen);
					else
						program(addr);
				}
				return status(rq, nid, tok, err);
			}
			case x03_PAGEMEM__SAVE:
			case x03_PAGEMEM__SAVE_QUIETLY:
			{
				int off = in.getShort() & 0xffff;
				int len = in.remaining();
				if (off + len > pageLen)
					return null; // out of the page: no ack, the host retries or fails
				in.get(page, off, len);
				return cmd == ScCommandID.x03_PAGEMEM__SAVE ? rq.replyToken(nid) : null;
			}
			case x03_PAGEMEM__LOAD:
			{
				int off = in.getShort() & 0xffff;
				int len = in.getShort() & 0xffff;
				if (off + len > pageLen)
					return null;
				return rq.reply(nid, Frame.le(6 + len).putShort(tok).putShort((short) off).putShort((short) len).put(page, off, len));
			}
			case x03_PAGEMEM__CRC:
				return crc(rq, nid, tok, page);
			case x03_PAGEMEM__READ_CRC:
			case x03_PAGEMEM__WRITE_READ_CRC:
			{
				int addr = in.getInt();
				if (check(addr, pageLen) != null)
					return null;
				if (cmd == ScCommandID.x03_PAGEMEM__WRITE_READ_CRC)
					program(addr);
				return crc(rq, nid, tok, read(addr, pageLen));
			}
			case x03_PAGEMEM__CRCBITS_CLEAR:
				crcBitsMask = crcBitsValue = 0;
				return rq.replyToken(nid);
			case x03_PAGEMEM__CRCBITS_LOAD:
				return rq.reply(nid, Frame.le(18).putShort(tok).putLong(crcBitsMask).putLong(crcBitsValue));
			case x03_PAGEMEM__CRCBITS_CHECK:
			{
				// no token: idx u8, crcloc i32, addr i32; bit idx of the mask = checked, of the value = page CRC matched
				in.rewind();
				int bit = (in.get() & 0xff) & 63;
				int crcloc = in.getInt();
				int addr = in.getInt();
				crcBitsMask |= 1L << bit;
				if (check(addr, pageLen) == null && crc32(read(addr, pageLen)) == crcloc)
					crcBitsValue |= 1L << bit;
				else
					crcBitsValue &= ~(1L << bit);
				return null;
			}
			default:
				return null;
		}
	}

	/** programs the page buffer into the flash page at addr: bits can only go from 1 to 0 */
	private void program(int addr)
	{
		byte[] p = flash.get(addr);
		if (p == null)
		{
			p = new byte[pageLen];
			Arrays.fill(p, ERASED);
			flash.put(addr, p);
		}
		for (int i = 0; i < pageLen; i++)
			p[i] &= page[i];
	}

	private String check(int addr, int unit)
	{
		if (addr < addrBeg || addr >= addrEnd)
			return String.format("address %08x out of range [%08x, %08x)", addr, addrBeg, addrEnd);
		if (addr % unit != 0)
			return String.format("address %08x not a multiple of %d", addr, unit);
		return null;
	}

	/** ERASE/READ/WRITE reply: token + i32 period (ms); a trailing text reports a failure */
	private Frame status(Frame rq, int nid, short tok, String err)
	{
		byte[] t = err == null ? new byte[0] : err.getBytes(StandardCharsets.UTF_8);
		return rq.reply(nid, Frame.le(6 + t.length).putShort(tok).putInt(err == null ? 1 : 0).put(t));
	}

	private Frame crc(Frame rq, int nid, short tok, byte[] data)
	{
		return rq.reply(nid, Frame.le(6).putShort(tok).putInt(crc32(data)));
	}

	static int crc32(byte[] data)
	{
		return Utility.calcCrc32Posix(ByteBuffer.wrap(data), 0, data.length);
	}

	@Override
	public synchronized String toString()
	{
		return String.format("%s page=%d sect=%d [%08x,%08x) programmed-pages=%d", type, pageLen, sectLen, addrBeg, addrEnd, flash.size());
	}
}
