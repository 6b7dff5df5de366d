/*
 * Checks a round trip over the network bridge. An aftertouch pushed on the internal receive port
 * must leave the external transmit port as four control changes. Pushing those four back into the
 * external receive port, as a hand-made loopback, must rebuild the same aftertouch on the internal
 * transmit port.
 */
package com.zenmerel.newton.embedded.sysctl.network.m2m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zenmerel.newton.embedded.sysctl.Wiring;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidi;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Internal aftertouch tunnelled over the external link as one word of four NRPN control changes.
 */
class ScMidiToMidiNetworkTest {
    @Test
    void aftertouchCrossesTheLinkWithItsValues() throws Exception {
        try (Wiring wiring = new Wiring()) {
            ScMidiToMidiNetwork net = Wiring.inject(new ScMidiToMidiNetwork(), wiring.router, wiring.manager,
                    wiring.blockCache, wiring.midiCache);
            net.open(null);
            BlockingQueue<ScMidi> ext = new LinkedBlockingQueue<>();
            BlockingQueue<String> internal = new LinkedBlockingQueue<>();
            net.midiExtTx.link(midi -> ext.add(midi.clone()));
            // Status and both values become one string, so a single equality check at the end
            // covers the whole message.
            net.midiIntTx.link(midi -> internal.add(midi.status + " " + midi.value1() + " " + midi.value2()));

            ScMidi aftertouch = wiring.midiCache.get();
            // 0x3c is 60 and 0x40 is 64, the two values the final assertion expects back.
            aftertouch.setup(0xa0, 0x3c, 0x40);
            net.midiIntRx.push(aftertouch);
            for (int i = 0; i < 4; i++) {
                // A null from the two-second poll means fewer than four words arrived, and the
                // assertion message names which one is missing.
                ScMidi word = ext.poll(2, TimeUnit.SECONDS);
                assertNotNull(word, "control change " + i);
                assertEquals(ScMidiStatus.xb0_CONTROL_CHANGE, word.status);
                net.midiExtRx.push(word);
            }

            assertEquals(ScMidiStatus.xa0_AFTERTOUCH + " 60 64", internal.poll(2, TimeUnit.SECONDS));
            net.close();
        }
    }
}
