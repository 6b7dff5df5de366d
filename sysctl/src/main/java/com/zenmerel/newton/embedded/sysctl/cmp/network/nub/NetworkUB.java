/*
 * A Network that adds nothing: its only member is a constructor that forwards type and index to
 * Network.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nub;

import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class NetworkUB extends Network {
    NetworkUB(ScComponentType<?> type, int index) {
        super(null, type, index);
    }
}
