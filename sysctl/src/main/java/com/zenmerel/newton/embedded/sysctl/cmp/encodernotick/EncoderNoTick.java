/*
 * Handles the encoder variant that has only two events, turning left and turning right, each bound
 * by @ReceiveCommand to its own command ID. Both handlers read one short from the event data and
 * pass it to the Listener through proxy(), which casts the superclass proxy to this Listener type.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encodernotick;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class EncoderNoTick
extends ScComponent
{
	public interface Listener extends ScComponentBase.Listener
	{
		public void turnedLeft(int period);
		public void turnedRight(int period);
	}

	EncoderNoTick(ScComponentType<?> type, int index)
	{
		super(Listener.class, type, index);
	}

	@ReceiveCommand(ScCommandID.x61_ENCODER_NOTICK__TURNED_LEFT)
	private void receiveTurnedLeft(ScEvent event)
	{
		int period;

		// Masking with 0xFFFF keeps the period unsigned, in the range 0 to 65535.
		period = event.data.getShort() & 0xFFFF;
		proxy().turnedLeft(period);
	}

	@ReceiveCommand(ScCommandID.x61_ENCODER_NOTICK__TURNED_RIGHT)
	private void receiveTurnedRight(ScEvent event)
	{
		int period;

		period = event.data.getShort() & 0xFFFF;
		proxy().turnedRight(period);
	}

	@Override
	protected Listener proxy()
	{
		return(Listener)super.proxy();
	}
}
