/*
 * Base for the UCC and USB connectors, which join an external network of type N and the internal
 * interface through a NetworkBE network. The constructor requires all three networks to share one
 * group by checking each against the BE network. Until netBEGet runs, nid keeps the global
 * default.
 */
package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.Objects;

/**
 * Представляет интерфейс физического коммутатора с существующим сетевым интерфейсом.
 *
 * Типы физических коммутаторов - UCC и USB.
 *
 * @param <N> Тип сети текущего коммутатора.
 */
abstract public class ScConnectorPhy<N extends Network> extends ScConnectorBase {

    NetworkBE netBE;
    N         netExt;


    ScConnectorPhy(ScConnectorID id, N netExt, NetworkBE netBE, NetworkMEE netInt) {
        super(id, netInt);
        this.netExt = Objects.requireNonNull(netExt);
        this.netBE  = Objects.requireNonNull(netBE);
        test(netExt, netBE);
        test(netInt, netBE);
    }

    public NetworkBE netBE() {
        return netBE;
    }

    public void netBEGet() {
        // Replaces nid with the value the BE network hands out.
        nid = netBE.nidGet(true);
    }

    public N netExt() {
        return netExt;
    }

    @Override
    void subPrint(TreePrinter tp) {
        tp.println("net-be = %s,", netBE.name());
        tp.println("net-ext = %s,", netExt.name());
    }
}
