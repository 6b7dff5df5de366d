/*
 * Turns events for one button into calls on its Listener. Each private handler is bound by
 * @ReceiveCommand to one command ID and forwards the event through proxy(), which casts the
 * superclass proxy to the Listener interface that the constructor hands to the superclass.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.button;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class Button
extends ScComponent
{
	public interface Listener
	extends ScComponentBase.Listener
	{
		public void pressed();
		public void released(int period);
	}

	Button(ScComponentType<?> type, int index)
	{
		super(Listener.class, type, index);
	}

	@ReceiveCommand(ScCommandID.x50_BUTTON__PRESSED)
	private void receivePressed(ScEvent event)
	{
		proxy().pressed();
	}

	@ReceiveCommand(ScCommandID.x50_BUTTON__RELEASED)
	private void receiveReleased(ScEvent event)
	{
		int period;

		// The 0xFFFF mask reads the payload's short as unsigned, so a raw 0xFFFF gives a period of
		// 65535 rather than -1.
		period = event.data.getShort() & 0xFFFF;
		proxy().released(period);
	}

	@Override
	protected Listener proxy()
	{
		return(Listener)super.proxy();
	}
}
