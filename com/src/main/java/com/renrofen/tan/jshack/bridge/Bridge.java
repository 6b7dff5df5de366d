/*
 * Keeps one Group for every pairing of a known Connection service and a known chain service. The
 * OSGi runtime calls the bind methods as these services appear and the unbind methods as they
 * leave. Each bind pairs the newcomer with every member of the other set. Each unbind drops the
 * groups that hold the departing object. A_Chains creates fresh collections on init and empties
 * them on exit.
 */
package com.renrofen.tan.jshack.bridge;

import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChainEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope=ServiceScope.SINGLETON, immediate=true)
@SuppressWarnings("Duplicates")
public class Bridge extends ContextFmtLog {
    /**
     * Context step that prints a startup banner and builds new collections on init, then clears
     * them on exit; groups is assigned only here, so it stays null until this init has run.
     */
    @Context.Index(1)
    private static class A_Chains extends Context.Operation<Bridge> {
        @Override
        protected void exit(Bridge c) throws Exception {
            c.chains.clear();
            c.connections.clear();
            c.groups.clear();
        }

        @Override
        protected void init(Bridge c) throws Exception {
            System.out.println("Acme Devices - TilesHub - Version 0.9.4");
            c.groups = c.newList();
            c.connections = new HashSet<>();
            c.chains = new HashSet<>();
        }
    }

    private Set<ScChain> chains = new HashSet<>();
    private Set<Connection> connections = new HashSet<>();
    private List<Group> groups;

    /**
     * Bind callback. With 2 connections already known, a new chain yields 2 groups, one per
     * connection. A group that fails to open is logged as a warning and skipped, and the loop goes
     * on. The method is synchronized because dynamic references may bind and unbind from different
     * threads while these sets are being read.
     */
    @Reference(cardinality=ReferenceCardinality.MULTIPLE, policy=ReferencePolicy.DYNAMIC, policyOption=ReferencePolicyOption.GREEDY, bind="associateChain", unbind="dissociateChain")
    private synchronized void associateChain(ScChainEvent chain) {
        chains.add(chain);
        for (var connection : connections)
            try { groups.add(new Group(connection, chain)); }
            catch (OpenContextException e) { warn(e, "failed to open group"); }
    }

    /**
     * Mirror of associateChain: a new connection is paired with every known chain, so with 3
     * chains it adds 3 groups.
     */
    @Reference(cardinality=ReferenceCardinality.MULTIPLE, policy=ReferencePolicy.DYNAMIC, policyOption=ReferencePolicyOption.GREEDY, bind="associateConnection", unbind="dissociateConnection")
    synchronized private void associateConnection(Connection connection) {
        connections.add(connection);
        for (var chain : chains)
            try { groups.add(new Group(connection, chain)); }
            catch (OpenContextException e) { warn(e, "failed to open group"); }
    }

    synchronized private void dissociateChain(ScChainEvent chain) {
        chains.remove(chain);
        // Matches are gathered first and removed afterwards, because removing from groups while
        // iterating over it would fail. Groups are matched by identity (==), not by equals.
        var list = new ArrayList<Group>();
        for (var group : groups)
            if (group.chain == chain)
                list.add(group);
        groups.removeAll(list);
    }

    synchronized private void dissociateConnection(Connection connection) {
        connections.remove(connection);
        var list = new ArrayList<Group>();
        for (var group : groups)
            if (group.connection == connection)
                list.add(group);
        groups.removeAll(list);
    }
}
