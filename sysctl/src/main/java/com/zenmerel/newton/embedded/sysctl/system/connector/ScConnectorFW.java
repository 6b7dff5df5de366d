/*
 * Pairs an external NetworkNil with the internal interface for an FW connector, rejects the pair
 * if their groups differ, and reports the board's network id instead of the global default.
 */
package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.zenmerel.newton.embedded.sysctl.cmp.network.nil.NetworkNil;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.Objects;

/**
 * Представляет интерфейс FW.
 */
public class ScConnectorFW extends ScConnectorBase {

    NetworkNil netExt;

    public ScConnectorFW(NetworkNil netExt, NetworkMEE netInt) {
        super(ScConnectorID.FW, netInt);
        this.netExt = Objects.requireNonNull(netExt);
        // Replaces the global id set by the base constructor with the board's id.
        this.nid = netInt.board().networkID();
        test(netExt, netInt);
    }

    public NetworkNil netExt() {
        return netExt;
    }

    @Override
    void subPrint(TreePrinter tp) {
        tp.println("net-ext = %s,", netExt.name());
    }
}
