/*
 * Runs an event chain over a serial link as a prototype OSGi component, so each instance gets its
 * own serial-to-block and block-to-event networks. linkStreams joins their block streams in both
 * directions when the chain's stream step runs.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b.ScRxTxSerialToBlock;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
    scope = ServiceScope.PROTOTYPE,
    service = { ScChainEvent.class }
)

public class ScChainEvent extends ScChain {

    @Reference(cardinality= ReferenceCardinality.MANDATORY, scope = ReferenceScope.PROTOTYPE_REQUIRED)
    private ScRxTxSerialToBlock nP2B;
    
    @Override
    void linkStreams() {

        // Each network's block output feeds the other network's block input.
        nP2B.blockTx.link(nB2E.blockRx);
        nP2B.blockRx.link(nB2E.blockTx);

    }

    
}
