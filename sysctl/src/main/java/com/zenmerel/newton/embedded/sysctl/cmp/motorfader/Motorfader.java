/*
 * Links one motorised fader to its Listener in both directions. update() clamps a software level
 * to 0..1, scales it to a 16-bit value and transmits it as an x57_MOTORFADER__UPDATE_SOFTWARE
 * event. Incoming hardware updates and six contact events are scaled back to 0..1 by level() and
 * forwarded through proxy(). A further set of motorfader commands is registered with an empty
 * handler, so they reach no listener.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.motorfader;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class Motorfader
extends ScComponent
{
	public interface Listener
	extends ScComponentBase.Listener
	{
		public void update(float level);

		public void contactFakeReleased(float level);
		public void contactFakeToReal(float level);
		public void contactFakePressed(float level);
		public void contactRealReleased(float level);
		public void contactRealToFake(float level);
		public void contactRealPressed(float level);
	}

	Motorfader(ScComponentType<?> type, int index)
	{
		super(Listener.class, type, index);
	}

	public void update(float level)
	{
		ScEvent event;

		// Clamping keeps the scaled value within 0..0xFFFF. A NaN level passes both tests, and the
		// cast below turns it into 0.
		if (level < 0f)
			level = 0f;
		else if (level > 1f)
			level = 1f;

		// The 2 matches the one short written next. For example, 0.5 scales to 32767.5 and
		// truncates to 32767 (0x7FFF), while 1.0 gives 65535, which as a short is -1 but keeps the
		// bits 0xFFFF.
		event = newEvent(ScCommandID.x57_MOTORFADER__UPDATE_SOFTWARE, 2);

		// Fill event.
		event.data.putShort((short)(level * 0xFFFF));

		// Transmit.
		transmit(event);
	}

	private float level(ScEvent event)
	{
		float level;

		// The short is read as unsigned and then divided by 65535. So 0xFFFF gives 1.0 and 0x7FFF
		// gives about 0.49999, which means a level sent as 0.5 reads back just under it.
		level = event.data.getShort() & 0xFFFF;

		return(level / 0xFFFF);
	}

	@ReceiveCommands(
		{
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_FAKE_RELEASED),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_FAKE_TO_REAL),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_FAKE_TOUCHED),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_REAL_RELEASED),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_REAL_TO_FAKE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CONTACT_REAL_TOUCHED)
		}
	)
	private void receiveContact(ScEvent event)
	{
		float level;

		// The level is decoded once, before the switch, so every contact callback receives the
		// same value.
		level = level(event);

		// The two TOUCHED commands go to the contact...Pressed callbacks. The default case does
		// nothing for any other command.
		switch(event.cmd)
		{
			case x57_MOTORFADER__CONTACT_FAKE_RELEASED:
				proxy().contactFakeReleased(level);
				break;

			case x57_MOTORFADER__CONTACT_FAKE_TO_REAL:
				proxy().contactFakeToReal(level);
				break;

			case x57_MOTORFADER__CONTACT_FAKE_TOUCHED:
				proxy().contactFakePressed(level);
				break;

			case x57_MOTORFADER__CONTACT_REAL_RELEASED:
				proxy().contactRealReleased(level);
				break;

			case x57_MOTORFADER__CONTACT_REAL_TO_FAKE:
				proxy().contactRealToFake(level);
				break;

			case x57_MOTORFADER__CONTACT_REAL_TOUCHED:
				proxy().contactRealPressed(level);
				break;

			default:
				break;
		}
	}

	/**
	 * These commands are accepted but dropped, so none of them reaches the listener. The list
	 * includes UPDATE_SOFTWARE, the command that update() sends.
	 */
	@ReceiveCommands(
		{
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__AUTOMATA),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CALIBRATE_TIMED_DRIVE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CALIBRATE_TRACK_DRIVE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CALIBRATE_WAIT),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__CALIBRATE_WAVEFORM),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__RESPONSE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__SETTING_GIVE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__SETTING_LOAD),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__SETTING_SAVE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__SETTING_TAKE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__UPDATE_SOFTWARE),
			@ReceiveCommand(ScCommandID.x57_MOTORFADER__WATCHDOG)
		}
	)
	private void receiveIgnored(ScEvent event)
	{
	}

	@ReceiveCommand(ScCommandID.x57_MOTORFADER__UPDATE_HARDWARE)
	private void receiveUpdate(ScEvent event)
	{
		// Only UPDATE_HARDWARE reaches Listener.update, carrying the decoded 0..1 level.
		proxy().update(level(event));
	}

	@Override
	protected Listener proxy()
	{
		return(Listener)super.proxy();
	}
}
