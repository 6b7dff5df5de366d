/*
 * Network variant that adds no behaviour of its own and is built with a null listener class.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nil;

import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class NetworkNil extends Network {

	NetworkNil(ScComponentType<?> type, int index) {
		super(null, type, index);
	}
}
