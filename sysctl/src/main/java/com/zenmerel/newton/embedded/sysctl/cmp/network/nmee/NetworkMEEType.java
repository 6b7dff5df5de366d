/*
 * Component type tied by its identity annotation to the x21 multicast ID; it creates NetworkMEE
 * components.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nmee;

import com.zenmerel.newton.embedded.sysctl.cmp.network.NetworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x21_NETWORK_MULTICAST)
public class NetworkMEEType extends NetworkType<NetworkMEE> {
    NetworkMEEType(ScBoard b, int c) {
        super(null, b, c);
    }

    /**
     * Builds one component for the given index and passes this type to it.
     */
    @Override
    protected NetworkMEE newComponent(int index) {
        return new NetworkMEE(this, index);
    }
}
