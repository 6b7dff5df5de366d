/*
 * Adds a midi path to the chain. Subclasses supply the midi streams, the stream step links midiRx
 * to receive, and each received message is passed to the registered MidiListeners through the
 * listener set's proxy. The listener set is created in its own step and closed on exit, and the
 * bridge returned by the link is closed the same way.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidi;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiCache;
import com.zenmerel.newton.embedded.sysctl.network.ScBridge;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.utility.listener.Listeners;

import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

/*
 * Chain with an additional midi stream; received midi messages are forwarded to the registered
 * MidiListeners.
 */ 

public abstract class ScChainMidi extends ScChain {

//****************************************** listeners ********************************************/

    @Context.Index(1)
    private static class A_Listeners extends Context.Operation<ScChainMidi> {

        @Override
        protected void exit(ScChainMidi c) throws Exception {
            c.midiListeners.close();
        }

        @Override
        protected void init(ScChainMidi c) throws Exception {
            c.midiListeners = new Listeners<>(MidiListener.class, c) ;
        }
    
    }
    
    /**
     * Index 2 places the link after the listener set of index 1 has been created, so receive has a
     * set to forward to.
     */
    @Context.Index(2)
    private static class B_Streams extends Context.Operation<ScChainMidi> {

        @Override
        protected void exit(ScChainMidi c) throws Exception {
            c.midiListening.close();
    
        }

        @Override
        protected void init(ScChainMidi c) throws Exception {

            c.midiListening = c.midiRx().link( c::receive );
        }

        
    }

    public interface MidiListener {
        void receive(ScMidi midi);
    }

    //****************************************** streams ********************************************/

    public abstract ScOutputStream<ScMidi> midiRx();
    public abstract ScInputStream<ScMidi> midiTx();
    
	//****************************************** member ********************************************/
    
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    protected ScMidiCache midiCache;
    
    public ScMidiCache midiCache() {
        return midiCache;
    }
    
    private Listeners<MidiListener> midiListeners;
    private ScBridge<ScMidi> midiListening;
    
    /**
     * Forwards through the proxy, so the bridge needs only this one callback however many
     * listeners are registered.
     */
    private void receive(ScMidi midi) {
        midiListeners.proxy().receive(midi);
    }
    
}
