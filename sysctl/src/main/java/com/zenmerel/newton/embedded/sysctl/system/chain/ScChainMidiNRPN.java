package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidi;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.network.m2m.ScMidiToMidiNetwork;
import com.zenmerel.newton.embedded.sysctl.network.usbmidi_p2mx.ScUsbMidiToMidiSysexNetwork;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.component.annotations.ServiceScope;

/*
 * Midi chain built from a USB-midi sysex network and a midi-to-midi network, which is linked
 * to the block-to-event network of the chain.
 */ 
@Component(
    scope = ServiceScope.PROTOTYPE,
    service = { ScChainMidiNRPN.class }
)

public class ScChainMidiNRPN extends ScChainMidi {
        
    @Reference(cardinality = ReferenceCardinality.MANDATORY, scope = ReferenceScope.PROTOTYPE_REQUIRED)
    private ScMidiToMidiNetwork nM2M;
    
    @Reference(cardinality = ReferenceCardinality.MANDATORY, scope = ReferenceScope.PROTOTYPE_REQUIRED)
    private ScUsbMidiToMidiSysexNetwork nP2MS;
    
    //****************************************** streams ********************************************/
    
    /** this is the tx for the inside world to connect to the ScBoard */
    @Override
    public ScOutputStream<ScMidi> midiRx() {
        // The names cross: the chain's midi rx is the internal tx stream of nM2M.
        return nM2M.midiIntTx;
    }

    /** this is the Rx for the inside world to connect to the ScBoard */
    @Override
    public ScInputStream<ScMidi> midiTx() {
        return nM2M.midiIntRx;
    }
    
    /** links the networks when the chain is initialized */
    @Override
    void linkStreams() {

        // Incoming USB midi feeds the external side of nM2M.
        nP2MS.midiTx.link(nM2M.midiExtRx);
        
        // The block side of nM2M is connected to the event network in both directions, the same
        // way ScChainEvent connects its serial blocks.
        nM2M.blockTx.link(nB2E.blockRx);
        nM2M.blockRx.link(nB2E.blockTx);

        // Midi leaving nM2M externally goes back out over USB.
        nP2MS.midiRx.link(nM2M.midiExtTx);
        
    }



}
