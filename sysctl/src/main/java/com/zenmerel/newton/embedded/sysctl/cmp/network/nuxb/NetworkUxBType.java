/*
 * Component type tied by its identity annotation to ScComponentID.x27_NETWORK_USBD_CDC_MIDI_BLOCK;
 * it creates NetworkUxB components.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nuxb;

import com.zenmerel.newton.embedded.sysctl.cmp.network.NetworkType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

@ScComponentType.ScComponentIdentity(ScComponentID.x27_NETWORK_USBD_CDC_MIDI_BLOCK)
public class NetworkUxBType extends NetworkType<NetworkUxB> {
    NetworkUxBType(ScBoard b, int c) {
        super(null, b, c);
    }

    /**
     * Builds one component for the given index and passes this type to it.
     */
    @Override
    protected NetworkUxB newComponent(int index) {
        return new NetworkUxB(this, index);
    }
}
