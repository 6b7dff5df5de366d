/*
 * Turns events for one rotary encoder into Listener calls, with each handler bound by
 * @ReceiveCommand to its own command ID. Turn-left and turn-right events carry a period, and touch
 * and untouch events carry a value. Every handler reads one short from the event data and forwards
 * it through proxy(), the superclass proxy cast to the Listener type given to the constructor.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encoder;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class Encoder
extends ScComponent
{
	public interface Listener
	extends ScComponentBase.Listener
	{
		public void turnedLeft(int period);
		public void turnedRight(int period);
		public void touched(int value);
		public void untouched(int value);
	}

	Encoder(ScComponentType<?> type, int index)
	{
		super(Listener.class, type, index);
	}

	@ReceiveCommand(ScCommandID.x51_ENCODER__TURNED_LEFT)
	private void receiveTurnedLeft(ScEvent event)
	{
		int period;

		// The 0xFFFF mask widens the short as unsigned, giving 0 to 65535, so a raw 0x8000 becomes
		// 32768 rather than -32768.
		period = event.data.getShort() & 0xFFFF;
		proxy().turnedLeft(period);
	}

	@ReceiveCommand(ScCommandID.x51_ENCODER__TURNED_RIGHT)
	private void receiveTurnedRight(ScEvent event)
	{
		int period;

		period = event.data.getShort() & 0xFFFF;
		proxy().turnedRight(period);
	}

	@ReceiveCommand(ScCommandID.x51_ENCODER__TOUCHED)
	private void receiveTouched(ScEvent event)
	{
		int val;

		// Touch values use the same unsigned reading as the turn periods.
		val = event.data.getShort() & 0xFFFF;
		proxy().touched(val);
	}

	@ReceiveCommand(ScCommandID.x51_ENCODER__UNTOUCHED)
	private void receiveUntouched(ScEvent event)
	{
		int val;

		val = event.data.getShort() & 0xFFFF;
		proxy().untouched(val);
	}

	@Override
	protected Listener proxy()
	{
		return(Listener)super.proxy();
	}
}
