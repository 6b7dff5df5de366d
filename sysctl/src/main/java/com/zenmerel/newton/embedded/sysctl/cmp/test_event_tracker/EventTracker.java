/*
 * A test component that sends tracked commands to an event tracker and records what comes back.
 * Each public command method has an inner tracker build an event whose payload starts with a fresh
 * token and hand it to track. Replies pass through filter, which admits only payloads of that
 * token plus the tracker's expected size, before handle runs. Fetch replies leave two unsigned
 * counters for fetchSent and fetchRecv to read. Timer commands bump a counter guarded by the
 * object lock, which count reads and clear resets.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker;

import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventTracker extends ScComponent
{
	/**
	 * Shared base for the four trackers; size is the number of payload bytes a matching reply
	 * carries after its two-byte token.
	 */
	private abstract class TrackerBase extends ScEventTracker
	{
		private int size;

		private TrackerBase(String name, int size)
		{
			super(ScComponentID.x1e_EVENT_TRACKER, name, false, EventTracker.this.board().chain());
			this.size = size;
		}

		@Override
		protected boolean filter(ScEvent event)
		{
			// A reply must hold exactly the token plus size bytes, so a fetch reply is 6 bytes and
			// the others are 2; any other length is rejected before the token is read.
			if(event.data.remaining() != 2+size) return(false);
			// The absolute read leaves the buffer position unchanged, so handle can still read the
			// token again from the start.
			if(event.data.getShort(0) != token) return(false);

			return(true);
		}

		@Override
		protected boolean handle(List<ScEvent> events)
		{
			// By default only the matched reply matters; its content is ignored.
			return(true);
		}
	}

	private class TrackerFetch extends TrackerBase
	{
		/**
		 * Both counters are kept as unsigned 16-bit values from the last fetch reply, 0 until one
		 * arrives.
		 */
		int recv;
		int sent;

		private TrackerFetch()
		{
			super("fetch", 4);
		}

		private void fetch()
		{
			ScEvent event = EventTracker.this.newEvent(ScCommandID.x1e_EVENT_TRACKER__FETCH, 2);
			event.data.putShort(newToken());

			track(event);
		}

		@Override
		protected boolean handle(List<ScEvent> events)
		{
			ScEvent event = events.get(0);
			
			// Skips the token the filter already checked.
			event.data.getShort();
			// Masking reads the short as unsigned, so a wire value of 0xFFFF gives 65535 rather
			// than -1.
			sent = event.data.getShort() & 0xFFFF;
			recv = event.data.getShort() & 0xFFFF;

			return(true);
		}
	}

	private class TrackerReply extends TrackerBase
	{
		private TrackerReply()
		{
			super("reply", 0);
		}

		private void reply()
		{
			ScEvent event = EventTracker.this.newEvent(ScCommandID.x1e_EVENT_TRACKER__REPLY, 2);
			event.data.putShort(newToken());

			track(event);
		}
	}

	private class TrackerReset extends TrackerBase
	{
		private TrackerReset()
		{
			super("reset", 0);
		}

		private void reset()
		{
			ScEvent event = EventTracker.this.newEvent(ScCommandID.x1e_EVENT_TRACKER__RESET, 2);
			event.data.putShort(newToken());

			track(event);
		}
	}

	private class TrackerSpeak extends TrackerBase
	{
		private TrackerSpeak()
		{
			super("speak", 0);
		}

		private void speak(short per, short num)
		{
			ScEvent event = EventTracker.this.newEvent(ScCommandID.x1e_EVENT_TRACKER__SPEAK, 6);
			event.data.putShort(newToken());
			event.data.putShort(per);
			event.data.putShort(num);

			track(event);
		}
	}

	private int timerCount = 0;
	/**
	 * Each tracker field carries the ReceiveCommand annotation for the command ID that tracker
	 * sends.
	 */
	@ScComponentBase.ReceiveCommand(ScCommandID.x1e_EVENT_TRACKER__FETCH)
	private TrackerFetch trackerFetch = new TrackerFetch();
	@ScComponentBase.ReceiveCommand(ScCommandID.x1e_EVENT_TRACKER__REPLY)
	private TrackerReply trackerReply = new TrackerReply();
	@ScComponentBase.ReceiveCommand(ScCommandID.x1e_EVENT_TRACKER__RESET)
	private TrackerReset trackerReset = new TrackerReset();
	@ScComponentBase.ReceiveCommand(ScCommandID.x1e_EVENT_TRACKER__SPEAK)
	private TrackerSpeak trackerSpeak = new TrackerSpeak();

	EventTracker(ScComponentType<?> type, int index)
	{
		super(ScComponentBase.Listener.class, type, index);
	}

	public synchronized void clear()
	{
		timerCount = 0;
	}

	public synchronized int count()
	{
		return(timerCount);
	}

	public void fetch()
	{
		trackerFetch.fetch();
	}

	public int fetchRecv()
	{
		return(trackerFetch.recv);
	}

	public int fetchSent()
	{
		return(trackerFetch.sent);
	}

	public void reply()
	{
		trackerReply.reply();
	}

	public void reset()
	{
		trackerReset.reset();
	}

	/**
	 * Converts the period to milliseconds and sends it with the count as two 16-bit fields.
	 */
	public void speak(long period, TimeUnit unit, int count)
	{
		long per = unit.toMillis(period);

		// Accepts 0 to 65535 ms; 2 seconds becomes 2000, while 70 seconds (70000 ms) throws
		// SysCtlException.
		if(per < 0 || per > 0xffff)
			throw(Explain.msg("invalid speak-period\n")
				.msg("\tperiod should be in the range [4, 65535] ms - got %s", per, unit)
				.create(SysCtlException::new));

		// The count must be 1 to 65534.
		if(count <= 0 || count >= 0xffff)
			throw(Explain.msg("invalid speak-count\n")
				.msg("\tperiod should be in the range [4, 65535] ms - got %s", per, unit)
				.create(SysCtlException::new));

		// Casting keeps only the low 16 bits, so 40000 ms goes out as short -25536 with the same
		// two bytes on the wire.
		trackerSpeak.speak((short)per, (short)count);
	}

	/**
	 * Sent with transmit rather than a tracker, so no reply is awaited or matched; only the low 16
	 * bits of index are sent.
	 */
	public void store(int index)
	{
		ScEvent event = newEvent(ScCommandID.x1e_EVENT_TRACKER__STORE, 2);

		event.data.putShort((short)(index & 0xFFFF));

		transmit(event);
	}

	/**
	 * Runs once for each timer command received; holding the lock keeps increments from racing
	 * with clear and count.
	 */
	@ScComponentBase.ReceiveCommand(ScCommandID.x1e_EVENT_TRACKER__TIMER)
	private synchronized void receiveTimer(ScEvent event)
	{
		timerCount += 1;
	}
}
