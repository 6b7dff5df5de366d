package com.zenmerel.newton.embedded.sysctl.cmp.st7032;

import com.google.common.collect.ImmutableList;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A 2x16 text display split into segments by setup(). Payloads, in order: SETUP (row, col, len)
 * per segment; CLEAR segment index; TXT_* segment index then the ASCII text; BAR_* segment index
 * then the value as a float. Nothing is acknowledged.
 */
public class ST7032
extends ScComponent
{
	public static final int SEG_LEN = 3;

	/**
	 * Returned rather than thrown, so callers write "throw err(...)".
	 */
	static SysCtlException err(String title, String fmt, Object... args)
	{
		ExceptionDescription ed = Explain.msg("%s!\n", title);
		ed.msg("\t" + fmt, args);
		return ed.create(SysCtlException::new);
	}

	private List<ST7032Segment> segments = ImmutableList.of();

	ST7032(ScComponentType<?> type, int index)
	{
		super(type, index);
	}

	/**
	 * Current layout, indexed by segment index.
	 */
	public synchronized List<ST7032Segment> segments()
	{
		return segments;
	}

	/**
	 * Starts a new layout; the builder's setup() replaces the current one.
	 */
	public ST7032Builder setup()
	{
		return new ST7032Builder(this);
	}

	/**
	 * Sends the layout; its segments become valid and the previous ones invalid.
	 */
	synchronized void build(List<ST7032Segment> list)
	{
		ScEvent event = newEvent(ScCommandID.x59_ST7032__SETUP, SEG_LEN * list.size());
		for (ST7032Segment seg : list)
		{
			event.data.put((byte) seg.row);
			event.data.put((byte) seg.col);
			event.data.put((byte) seg.len);
		}
		transmit(event);

		segments.forEach(seg -> seg.valid = false);
		list.forEach(seg -> seg.valid = true);
		segments = list;
	}

	synchronized void segBar(ST7032Segment seg, float value, int min, int max, ScCommandID cmd)
	{
		segTest(seg);
		if (value < min || value > max)
			throw err("value out of range", "range is [%d,%d] - got '%s'", min, max, value);

		ScEvent event = newEvent(cmd, 1 + 4);
		event.data.put((byte) seg.idx);
		event.data.putFloat(value);
		transmit(event);
	}

	synchronized void segClear(ST7032Segment seg)
	{
		segTest(seg);

		ScEvent event = newEvent(ScCommandID.x59_ST7032__CLEAR, 1);
		event.data.put((byte) seg.idx);
		transmit(event);
	}

	/**
	 * Sends the characters [off, off+cnt) of text.
	 */
	synchronized void segText(ST7032Segment seg, int off, int cnt, String text, ScCommandID cmd)
	{
		segTest(seg);

		byte[] chars = text.substring(off, off + cnt).getBytes(StandardCharsets.US_ASCII);
		ScEvent event = newEvent(cmd, 1 + chars.length);
		event.data.put((byte) seg.idx);
		event.data.put(chars);
		transmit(event);
	}

	/**
	 * Checks the segment and the characters (printable ASCII only); true when the text is longer
	 * than the segment.
	 */
	synchronized boolean segTextTest(ST7032Segment seg, String text)
	{
		segTest(seg);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < 0x20 || c > 0x7e)
				throw err("invalid character", "'%s' has a non-printable character at %d", text, i);
		}
		return text.length() > seg.len;
	}

	private void segTest(ST7032Segment seg)
	{
		if (!seg.valid)
			throw err("invalid segment", "'%s' is not part of the current setup", seg);
	}
}
