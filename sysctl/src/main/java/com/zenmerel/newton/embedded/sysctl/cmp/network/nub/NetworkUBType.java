/*
 * Component type tied by its identity annotation to ScComponentID.x25_NETWORK_UART_BLOCK; it
 * creates NetworkUB components.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nub;

import com.zenmerel.newton.embedded.sysctl.cmp.network.NetworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x25_NETWORK_UART_BLOCK)
public class NetworkUBType extends NetworkType<NetworkUB> {
    NetworkUBType(ScBoard b, int c) {
        super(null, b, c);
    }

    /**
     * Builds one component for the given index and passes this type to it.
     */
    @Override
    protected NetworkUB newComponent(int index) {
        return new NetworkUB(this, index);
    }
}
