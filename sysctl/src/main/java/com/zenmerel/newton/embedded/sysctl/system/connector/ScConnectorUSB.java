/*
 * USB connector over a NetworkUxB external network; its type is USB, and it relies on
 * ScConnectorPhy for the group checks and printing.
 */
package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nuxb.NetworkUxB;

/**
 * Представляет интерфейс USB.
 */
public class ScConnectorUSB extends ScConnectorPhy<NetworkUxB> {

    public ScConnectorUSB(NetworkUxB netExt, NetworkBE netBE, NetworkMEE netInt) {
        super(ScConnectorID.USB, netExt, netBE, netInt);
    }
}
