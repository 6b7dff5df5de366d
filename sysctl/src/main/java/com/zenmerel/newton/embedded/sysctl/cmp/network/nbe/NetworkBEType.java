/*
 * Type for the NetworkBE networks on a board. Besides creating NetworkBE components, it sends the
 * put command at type level through its own TrackerNID, whose reply carries no data.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nbe;

import com.zenmerel.newton.embedded.sysctl.cmp.network.NetworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.List;

@ScComponentType.ScComponentIdentity(ScComponentID.x26_NETWORK_BLOCK_EVENT)
public class NetworkBEType extends NetworkType<NetworkBE> {

	private class TrackerNID extends ScEventTracker {
		
		protected TrackerNID() {
			super(ScComponentID.x26_NETWORK_BLOCK_EVENT, "nid-put", false, NetworkBEType.this.board().chain());
		}
	
		private void query(ScCommandID cmd) {
			ScEvent event = NetworkBEType.this.newEvent(cmd, 2);
			event.data.putShort(newToken());
			track(event);
		}
	
		@Override protected boolean filter(ScEvent event) {
			// A valid put reply is exactly the two-byte token echoed back, so nothing is left to
			// parse and handle() just accepts it.
			if (event.data.remaining() != 2) return false;
			if (event.data.getShort(0) != this.token) return false;
			return true;
		}
	
		@Override protected boolean handle(List<ScEvent> events) {
			return true;
		}
	
	}

	@ScComponentBase.ReceiveCommand(ScCommandID.x26_NETWORK_BLOCK_EVENT__NID_PUT)
	private TrackerNID trackerNID = new TrackerNID();

	NetworkBEType(ScBoard b, int c) {
		super(null, b, c);
	}

	/**
	 * Sends the put command with a new token; nothing from the reply is stored.
	 */
	public void nidPut() {
		trackerNID.query(ScCommandID.x26_NETWORK_BLOCK_EVENT__NID_PUT);
	}

	@Override
	protected NetworkBE newComponent(int index) {
		return new NetworkBE(this, index);
	}
}
