// Stand-in for a USB-MIDI device (no hardware here): one IN and one OUT device under one name,
// offered through the JDK's MidiDeviceProvider service. Their MIDI bytes travel over TCP to the
// board stand-in, which plays the boards behind the device.
package com.zenmerel.newton.embedded.standin.midi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * The devices exist while a connection to the board stand-in is up; the settings
 * {@code midi-standin.host} (default localhost) and {@code midi-standin.port} say where it
 * listens. Without a port setting there is no device.
 */
public class StandInMidiDeviceProvider extends MidiDeviceProvider {
    public static final String NAME = "TilesHub MIDI stand-in";

    /** written under the class lock by link(), read without it by getDevice */
    private static volatile Link link;

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        Link current = link();
        return current == null ? new MidiDevice.Info[0] : new MidiDevice.Info[] {current.in.info, current.out.info};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        Link current = link;
        if (current != null && info == current.in.info)
            return current.in;
        if (current != null && info == current.out.info)
            return current.out;
        throw new IllegalArgumentException("no such device: " + info);
    }

    /** The live link, connecting first when there is none. */
    private static synchronized Link link() {
        if (link != null && !link.socket.isClosed())
            return link;
        link = null;
        String port = System.getProperty("midi-standin.port");
        if (port == null)
            return null;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(System.getProperty("midi-standin.host", "localhost"),
                    Integer.parseInt(port)), 200);
            // one Control Change per write: without this, Nagle holds each one back for the
            // board stand-in's delayed ACK (about 40 ms per request on loopback)
            socket.setTcpNoDelay(true);
            link = new Link(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // nothing was open
            }
            return null;
        }
        return link;
    }

    private static class StandInInfo extends MidiDevice.Info {
        StandInInfo(String description) {
            super(NAME, "stand-in", description, "1.0");
        }
    }

    /** One connection to the board stand-in and the two devices on it. */
    private static class Link {
        final Socket socket;
        final InDevice in = new InDevice();
        final OutDevice out = new OutDevice();

        Link(Socket socket) throws IOException {
            this.socket = socket;
            InputStream input = socket.getInputStream();
            Thread reader = new Thread(() -> read(input), "midi-standin.reader");
            reader.setDaemon(true);
            reader.start();
        }

        /** MIDI bytes from the board stand-in, one whole message at a time, to the IN device. */
        private void read(InputStream input) {
            try (socket) {
                int status;
                while ((status = input.read()) >= 0) {
                    byte[] msg = new byte[length(status)];
                    msg[0] = (byte) status;
                    for (int i = 1; i < msg.length; i++)
                        msg[i] = (byte) input.read();
                    in.deliver(msg);
                }
            } catch (IOException | InvalidMidiDataException e) {
                // the board stand-in went away: so do the devices
            }
        }

        private static int length(int status) {
            if (status >= 0xF0)
                return status == 0xF2 ? 3 : status == 0xF1 || status == 0xF3 ? 2 : 1;
            int kind = status & 0xF0;
            return kind == 0xC0 || kind == 0xD0 ? 2 : 3;
        }

        synchronized void write(byte[] bytes) throws IOException {
            OutputStream output = socket.getOutputStream();
            output.write(bytes);
            output.flush();
        }

        private abstract class Device implements MidiDevice {
            final StandInInfo info;
            volatile boolean open;

            Device(String description) {
                info = new StandInInfo(description);
            }

            @Override public MidiDevice.Info getDeviceInfo() { return info; }
            @Override public void open() { open = true; }
            @Override public void close() { open = false; }
            @Override public boolean isOpen() { return open; }
            @Override public long getMicrosecondPosition() { return -1; }
        }

        /** Messages from the boards: transmitters only. */
        private class InDevice extends Device {
            private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();

            InDevice() {
                super("MIDI IN (from the boards)");
            }

            void deliver(byte[] bytes) throws InvalidMidiDataException {
                ShortMessage msg = new ShortMessage();
                if (bytes.length == 1)
                    msg.setMessage(bytes[0] & 0xFF);
                else
                    msg.setMessage(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes.length > 2 ? bytes[2] & 0xFF : 0);
                for (Transmitter transmitter : transmitters) {
                    Receiver receiver = transmitter.getReceiver();
                    if (open && receiver != null)
                        receiver.send(msg, -1);
                }
            }

            @Override public int getMaxReceivers() { return 0; }
            @Override public int getMaxTransmitters() { return -1; }
            @Override public Receiver getReceiver() { throw new IllegalStateException("an IN device has no receiver"); }
            @Override public List<Receiver> getReceivers() { return List.of(); }
            @Override public List<Transmitter> getTransmitters() { return transmitters; }

            @Override
            public Transmitter getTransmitter() {
                Transmitter transmitter = new Transmitter() {
                    private volatile Receiver receiver;
                    @Override public void setReceiver(Receiver receiver) { this.receiver = receiver; }
                    @Override public Receiver getReceiver() { return receiver; }
                    @Override public void close() { transmitters.remove(this); }
                };
                transmitters.add(transmitter);
                return transmitter;
            }
        }

        /** Messages to the boards: receivers only. */
        private class OutDevice extends Device {
            OutDevice() {
                super("MIDI OUT (to the boards)");
            }

            @Override public int getMaxReceivers() { return -1; }
            @Override public int getMaxTransmitters() { return 0; }
            @Override public Transmitter getTransmitter() { throw new IllegalStateException("an OUT device has no transmitter"); }
            @Override public List<Transmitter> getTransmitters() { return List.of(); }
            @Override public List<Receiver> getReceivers() { return List.of(); }

            @Override
            public Receiver getReceiver() {
                return new Receiver() {
                    @Override
                    public void send(MidiMessage message, long timeStamp) {
                        if (!open)
                            throw new IllegalStateException("device closed");
                        try {
                            write(message.getMessage());
                        } catch (IOException e) {
                            throw new IllegalStateException("board stand-in gone", e);
                        }
                    }

                    @Override
                    public void close() {
                    }
                };
            }
        }
    }
}
