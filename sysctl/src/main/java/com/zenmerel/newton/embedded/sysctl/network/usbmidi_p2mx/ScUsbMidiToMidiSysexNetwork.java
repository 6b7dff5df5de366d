/*
 * Bridges a MIDI device pair to the system's message streams in both directions. Host-side ScMidi
 * and ScSysex pushed into midiRx and sysexRx become javax.sound.midi messages and go to the tx
 * device's receiver. Messages from the rx device's transmitter enter through receive, are sorted
 * by type into raw streams and, for short messages, are republished on midiTx as pooled ScMidi.
 * The four indexed context operations open the rx device, attach the listener, open the tx device
 * and fetch its receiver, and the last one's exit sets the flag that stops inbound traffic.
 */
package com.zenmerel.newton.embedded.sysctl.network.usbmidi_p2mx;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.explorer.midi.ScMidiPortInfo;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidi;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiCache;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysex;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysexCache;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;

import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScUsbMidiToMidiSysexNetwork.class, scope = ServiceScope.PROTOTYPE)
public class ScUsbMidiToMidiSysexNetwork
extends ScNetwork
{

    @Context.Index(1)
    private static class A_RxDevice
    extends Context.Operation<ScUsbMidiToMidiSysexNetwork>
    {
        @Override
        protected void exit(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            try
            {
                // A null port info or device at exit surfaces as a NullPointerException and is
                // swallowed, so this step ends without closing anything.
                c.midiPortInfo.rxDevice.close();
            }
            catch (NullPointerException ignore)
            {

            }
        }

        @Override
        protected void init(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            c.midiPortInfo.rxDevice.open();
        }
    }

    @Context.Index(2)
    static class B_RxListener
    extends Context.Operation<ScUsbMidiToMidiSysexNetwork>
    {
        private B_RxListener()
        {
        }

        @Override
        protected void init(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            // Each message the device emits is handed to receive on the transmitter's calling
            // thread; close does nothing here because the device itself is closed by A_RxDevice
            // exit.
            c.midiPortInfo.rxDevice.getTransmitter().setReceiver(new Receiver()
            {
                @Override
                public void close()
                {
                }

                @Override
                public void send(MidiMessage message, long timeStamp)
                {
                    c.receive(message, timeStamp);
                }
            });
        }
    }

    @Context.Index(3)
    private static class C_TxDevice
    extends Context.Operation<ScUsbMidiToMidiSysexNetwork>
    {
        @Override
        protected void exit(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            c.midiPortInfo.txDevice.close();
        }

        @Override
        protected void init(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            c.midiPortInfo.txDevice.open();
        }
    }

    @Context.Index(4)
    private static class D_TxListener
    extends Context.Operation<ScUsbMidiToMidiSysexNetwork>
    {
        @Override
        protected void exit(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            // From here on receive drops every incoming message.
            c.reject = true;
        }

        @Override
        protected void init(ScUsbMidiToMidiSysexNetwork c) throws Exception
        {
            // Both host-to-device handlers send through this receiver, so they depend on this step
            // having run.
            c.transmitter = c.midiPortInfo.txDevice.getReceiver();
        }
    }

    private static class CustomSysexMessage
    extends SysexMessage
    {
        /**
         * SysexMessage's byte-array constructor is protected, so this subclass exists to call it
         * with the complete message bytes, status byte included, as they stand.
         */
        private CustomSysexMessage(byte[] data)
        {
            super(data);
        }
    }

    public final ScInputStream<ScMidi> midiRx =
        newRx("midi-rx", ScMidi.class, this::h2eMidi);

    public final ScOutputStream<ScMidi> midiTx =
        newTx("midi-tx", ScMidi.class);

    public final ScInputStream<ScSysex> sysexRx =
        newRx("sysex-rx", ScSysex.class, this::h2eSysex);

    public final ScOutputStream<ScSysex> sysexTx =
        newTx("sysex-tx", ScSysex.class);

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScMidiCache cacheMidi;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScSysexCache cacheSysex;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScMidiPortInfo midiPortInfo;

    private ScInputStream<ShortMessage> midiRawRx =
        newRx("midi-raw-rx", ShortMessage.class, this::e2hMidi);

    /**
     * Written by the exit step and read in receive, which may run on another thread; volatile
     * makes the write visible there.
     */
    private volatile boolean reject = false;

    private ScInputStream<SysexMessage> sysexRawRx =
        newRx("sysex-raw-rx", SysexMessage.class, this::e2hSysex);

    private Receiver transmitter;

    private void e2hMidi(ShortMessage src)
    {
        // A pooled ScMidi from the cache is filled with the raw message bytes and handed to midiTx
        // for the host side.
        ScMidi dst = cacheMidi.get();
        dst.setup(src.getMessage());
        midiTx.push(dst);
    }

    private void e2hSysex(SysexMessage src)
    {
        // sysex messages coming from the device are dropped
    }

    private void h2eMidi(ScMidi src)
    {
        try
        {
            // Out-of-range status or data makes this constructor throw InvalidMidiDataException,
            // logged as an error; -1 marks the message as untimed, and a closed receiver's
            // IllegalStateException is only traced.
            ShortMessage dst = new ShortMessage(src.value0(), src.value1(), src.value2());
            transmitter.send(dst, -1L);
        }
        catch (InvalidMidiDataException e)
        {
            error(e, "invalid midi-message");
        }
        catch (IllegalStateException e)
        {
            trace(e, "port not active");
        }
    }

    private void h2eSysex(ScSysex src)
    {
        // Copies limit bytes starting at the array offset: with arrayOffset 4 and limit 10, bytes
        // 4 to 13 of the backing array become the message.
        int off = src.data.arrayOffset();
        int len = src.data.limit();
        byte[] data = Arrays.copyOfRange(src.data.array(),off,off+len);
        try
        {
            SysexMessage dst = new CustomSysexMessage(data);
            transmitter.send(dst, -1L);
        }
        catch (IllegalStateException e)
        {
            warn(e, "port not active");
        }
    }

    final void receive(MidiMessage message, long timeStamp)
    {
        if (reject)
        {
            return;
        }

        // A message matches at most one of these checks; any other MidiMessage subtype, such as a
        // meta message, is ignored.
        if (message instanceof ShortMessage)
        {
            midiRawRx.push((ShortMessage) message);
        }

        if (message instanceof SysexMessage)
        {
            sysexRawRx.push((SysexMessage) message);
        }
    }
}
