/*
 * Builds command events for one RGB LED and sends each one through the component's newEvent and
 * transmit. brightness, colour and flashCease send at once. A flash sequence is collected in a
 * FlashInfo and sent by its start(). FlashInfo is an inner class, so it reaches the enclosing
 * LED's newEvent and transmit, and its fields stay zero until set.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.rgbled;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

/**
 * One RGB LED. Levels are floats in 0..1, clamped and sent as unsigned bytes (1 gives 0xFF).
 * Payloads, in order: COL r, g, b; BRI level; FLASH r, g, b, then u16 periods before, during,
 * after and between flashes (ms) and a u16 repeat count; FLASH_CEASE nothing.
 */
public class RGBLED
extends ScComponent
{
	public static final int COL_LEN = 3;
	public static final int BRI_LEN = 1;
	/**
	 * 3 colour bytes plus five u16 values of 2 bytes each gives 13.
	 */
	public static final int FLASH_LEN = 3 + 2 * 5;
	public static final int FLASH_CEASE_LEN = 0;

	/**
	 * Collects one flash sequence; start() sends it.
	 */
	public class FlashInfo
	{
		private float r, g, b;
		private int bef, dst, aft, src;
		private int count;

		private FlashInfo()
		{
		}

		public FlashInfo colour(float r, float g, float b)
		{
			this.r = r;
			this.g = g;
			this.b = b;
			return this;
		}

		public FlashInfo period(int bef, int dst, int aft, int src)
		{
			// Each value is checked as it is assigned, so if aft is out of range, bef and dst have
			// already been stored when the exception leaves period().
			this.bef = u16("period-before", bef);
			this.dst = u16("period-during", dst);
			this.aft = u16("period-after", aft);
			this.src = u16("period-between", src);
			return this;
		}

		public FlashInfo ntimes(int count)
		{
			this.count = u16("repeat-count", count);
			return this;
		}

		public void start()
		{
			// Reads the fields as they are now, so start() may be called again to resend the same
			// or an updated sequence.
			ScEvent event = newEvent(ScCommandID.x60_RGB_LED__FLASH, FLASH_LEN);
			event.data.put(level(r));
			event.data.put(level(g));
			event.data.put(level(b));
			// The short cast keeps the low 16 bits, so 0xFFFF is -1 as a short but is still
			// written as two 0xFF bytes.
			event.data.putShort((short) bef);
			event.data.putShort((short) dst);
			event.data.putShort((short) aft);
			event.data.putShort((short) src);
			event.data.putShort((short) count);
			transmit(event);
		}
	}

	RGBLED(ScComponentType<?> type, int index)
	{
		super(type, index);
	}

	public void brightness(float level)
	{
		ScEvent event = newEvent(ScCommandID.x60_RGB_LED__BRI, BRI_LEN);
		event.data.put(level(level));
		transmit(event);
	}

	public void colour(float r, float g, float b)
	{
		ScEvent event = newEvent(ScCommandID.x60_RGB_LED__COL, COL_LEN);
		event.data.put(level(r));
		event.data.put(level(g));
		event.data.put(level(b));
		transmit(event);
	}

	public void flashCease()
	{
		transmit(newEvent(ScCommandID.x60_RGB_LED__FLASH_CEASE, FLASH_CEASE_LEN));
	}

	public FlashInfo flashInfo()
	{
		return new FlashInfo();
	}

	private static byte level(float level)
	{
		if (level < 0f)
			level = 0f;
		else if (level > 1f)
			level = 1f;

		// For example, 0.5 gives 127.5, which rounds to 128 (0x80). A NaN level passes both tests,
		// and Math.round(NaN) is 0.
		return (byte) Math.round(level * 0xFF);
	}

	private static int u16(String what, int value)
	{
		if (value >= 0 && value <= 0xFFFF)
			return value;

		ExceptionDescription ed = Explain.msg("invalid %s\n", what);
		ed.msg("\tgot '%d', expecting range [0, %d]", value, 0xFFFF);
		// u16 returns nothing on this path; create builds the SysCtlException that is thrown here.
		throw ed.create(SysCtlException::new);
	}
}
