/*
 * Network variant that can read a one-byte id. nidGet(true) sends the get command through
 * TrackerNID, whose handler stores the id from the reply, and nidGet returns the stored value.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nbe;

import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.List;

public class NetworkBE extends Network {

	private class TrackerNID extends ScEventTracker {
		private int nid;
	
		protected TrackerNID() {
			super(ScComponentID.x26_NETWORK_BLOCK_EVENT, "nid-get", false, NetworkBE.this.board().chain());
		}
	
		private void query(ScCommandID cmd) {
			ScEvent event = NetworkBE.this.newEvent(cmd, 2);
			event.data.putShort(newToken());
			track(event);
		}
	
		@Override protected boolean filter(ScEvent event) {
			// Accepted replies are exactly three bytes: the two-byte token matching the last query
			// plus the id byte.
			if (event.data.remaining() != 3) return false;
			if (event.data.getShort(0) != this.token) return false;
			return true;
		}
	
		@Override protected boolean handle(List<ScEvent> events) {
			ScEvent event = events.get(0);
			event.data.getShort(); 
			// Stored unsigned, so a byte of 0xFF reads as 255.
			this.nid = event.data.get() & 0xFF;
			return true;
		}
	
	}

	@ScComponentBase.ReceiveCommand(ScCommandID.x26_NETWORK_BLOCK_EVENT__NID_GET)
	private TrackerNID trackerNID = new TrackerNID();

	NetworkBE(ScComponentType<?> type, int index) {
		super(null, type, index);
	}
	
	/**
	 * With fresh false no command is sent and the last stored id is returned, or 0 if no reply has
	 * been handled yet.
	 */
	public int nidGet(boolean fresh) {
		if (fresh) trackerNID.query(ScCommandID.x26_NETWORK_BLOCK_EVENT__NID_GET);
		return trackerNID.nid;
	}
}
