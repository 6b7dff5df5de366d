/*
 * Models one board connector: its type, its internal network interface, the network id it reports
 * and its bindings to other connectors, keyed by branch. Subclasses call test in their
 * constructors so that paired networks share a group. They override subPrint to add their own
 * fields to the block that print writes. toString renders that block through toTree.
 */
package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Представляет интерфейс коммутатора с существующим сетевым интерфейсом.
 */
abstract public class ScConnectorBase implements TreePrintable {

    /**
     * Insertion order is kept, so print lists the bindings in the order they were added.
     */
    Map<NetworkMEE.Branch, ScConnectorBase> bindings = new LinkedHashMap<>();

    ScConnectorID id;
    NetworkMEE    netInt;
    int           nid;


    ScConnectorBase(ScConnectorID id, NetworkMEE netInt) {
        this.id     = Objects.requireNonNull(id);
        this.netInt = Objects.requireNonNull(netInt);
        // Every connector starts with the global network id; ScConnectorFW and
        // ScConnectorPhy.netBEGet can replace it later.
        this.nid    = ScNetworkID.xfd_GLOBAL_NET.id();
    }

    public Map<NetworkMEE.Branch, ScConnectorBase> bindings() {
        return bindings;
    }

    public ScBoard board() {
        return netInt.board();
    }

    public ScConnectorID id() {
        return id;
    }

    public NetworkMEE netInt() {
        return netInt;
    }

    public int nid() {
        return nid;
    }

    @Override
    public void print(TreePrinter tp) {
        tp.println("%s {", getClass().getSimpleName());
        tp.indent();
        tp.println("id = %s,", id);
        // Printed as at least two hex digits, so 5 shows as 05 and 300 as 12c.
        tp.println("nid = %02x,", nid);
        tp.println("net-int = %s,", netInt.name());
        subPrint(tp);
        tp.println("bindings = [");
        tp.indent();
        for (Map.Entry<NetworkMEE.Branch, ScConnectorBase> e : bindings.entrySet()) {
            NetworkMEE.Branch branch = e.getKey();
            // These locals describe the bound connector, not this one.
            ScConnectorID id = e.getValue().id;
            int nid = e.getValue().nid;
            String name = e.getValue().netInt.name();
            tp.println("%s --> { id:%s nid:%02x net-int:%s }", branch.toFlat(), id, nid, name);
        }
        tp.dedent();
        tp.println("],");
        tp.dedent();
        // The closing brace gets no line ending, so the enclosing printer decides what follows it.
        tp.print("}");
    }

    @Override
    public String toString() {
        return this.toTree();
    }

    void subPrint(TreePrinter tp) {

    }

    void test(Network first, Network second) {
        // Returns quietly when the groups match; otherwise it throws a SysCtlException naming both
        // networks.
        if (first.group() == second.group())
            return;

        ExceptionDescription ed = Explain.msg("connector networks have different groups!\n");
        ed.msg("\t'%s' and '%s'", first.toFlat(), second.toFlat());
        throw ed.create(SysCtlException::new);
    }
}
