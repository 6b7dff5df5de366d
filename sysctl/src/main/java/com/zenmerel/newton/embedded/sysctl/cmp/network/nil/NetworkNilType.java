/*
 * Network type registered under the nil network component id. It adds nothing to NetworkType
 * beyond creating a NetworkNil for each index, with this type as its owner.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nil;

import com.zenmerel.newton.embedded.sysctl.cmp.network.NetworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x20_NETWORK_NIL)
public class NetworkNilType extends NetworkType<NetworkNil>{

	NetworkNilType(ScBoard b, int c) {
		super(null, b, c);
	}

	@Override protected NetworkNil newComponent(int index) {
		return new NetworkNil(this, index);
	}
}
