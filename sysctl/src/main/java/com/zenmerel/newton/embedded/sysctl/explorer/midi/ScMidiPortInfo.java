/*
 * Pairs the two same-named MIDI devices of one port into a receiver side and a transmitter side,
 * and registers itself as an OSGi service between init and exit.
 */
package com.zenmerel.newton.embedded.sysctl.explorer.midi;

import com.renrofen.tan.error.ConventionViolationException;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ScMidiPortInfo {
    public final String name;
    public final MidiDevice rxDevice;
    public final MidiDevice.Info rxDeviceInfo;
    public final MidiDevice txDevice;
    public final MidiDevice.Info txDeviceInfo;

    /**
     * A device counts as rx or tx when its max receivers or transmitters is not negative. Each
     * side may be claimed by only one device and must be claimed by at least one; otherwise
     * construction throws. For example, if A is rx only and B is tx only, rx is A and tx is B.
     */
    ScMidiPortInfo(String portName, MidiDevice.Info infoA, MidiDevice.Info infoB)
            throws MidiUnavailableException, ConventionViolationException {
        MidiDevice devA = MidiSystem.getMidiDevice(infoA);
        MidiDevice devB = MidiSystem.getMidiDevice(infoB);
        final boolean aRx = devA.getMaxReceivers() >= 0;
        final boolean aTx = devA.getMaxTransmitters() >= 0;
        final boolean bRx = devB.getMaxReceivers() >= 0;
        final boolean bTx = devB.getMaxTransmitters() >= 0;
        if ((aRx && bRx) || (aTx && bTx)) {
            throw new SysCtlException("duplicate rx/tx-devices!", null);
        }
        if ((!aRx && !bRx) || (!aTx && !bTx)) {
            throw new SysCtlException("missing rx/tx-devices!", null);
        }
        if (aRx) {
            rxDevice = devA;
            txDevice = devB;
        } else {
            rxDevice = devB;
            txDevice = devA;
        }
        name = portName;
        // The explorer compares these infos against each fresh listing to detect changed devices.
        rxDeviceInfo = rxDevice.getDeviceInfo();
        txDeviceInfo = txDevice.getDeviceInfo();
    }

    /**
     * Set by init; exit relies on init having run first.
     */
    ServiceRegistration<ScMidiPortInfo> sr;

    void exit() {
        sr.unregister();
    }

    void init(BundleContext ctx) {
        sr = ctx.registerService(ScMidiPortInfo.class, this, null);
    }
}
