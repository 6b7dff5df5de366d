/*
 * Brings up a board chain inside the test JVM: registers every factory in FACTORIES, opens a
 * serial network on the named port, then a block-to-event network, then the ScChainEvent that
 * takes both. Opening goes networks first, chain last, and close runs the reverse, chain first,
 * then the event network, the serial network and the Wiring. If opening the chain fails, the
 * constructor closes what it opened before rethrowing, since the caller never gets an object to
 * close.
 */
package com.zenmerel.newton.embedded.dist;

import static com.zenmerel.newton.embedded.sysctl.Wiring.inject;

import com.zenmerel.newton.embedded.sysctl.Wiring;
import com.zenmerel.newton.embedded.sysctl.cmp.button.ButtonFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.encoder.EncoderFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.encodernotick.EncoderNoTickFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.framework.FrameworkFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.lp50xx.LP50xxLEDFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.motorfader.MotorfaderFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBEFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nil.NetworkNilFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEEFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nub.NetworkUBFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nuxb.NetworkUxBFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.ExtFlashSPIPageMemFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.IntFlashPageMemFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.rgbled.RGBLEDFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.st7032.ST7032Factory;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.StreamFactory;
import com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker.TestEventTrackerFactory;
import com.zenmerel.newton.embedded.sysctl.network.b2e.ScBlockToEventNetwork;
import com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b.ScRxTxSerialToBlock;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChainEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactories;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import java.lang.reflect.Method;
import java.util.List;

import purejavacomm.CommPortIdentifier;

/**
 * Test helper: a serial chain in the test's own JVM, joined as SCR joins it in the hub (factories,
 * serial network, block/event network, chain), for the components no bridge handler reaches.
 */
public class Chain implements AutoCloseable {
    /**
     * Each class is instantiated through its public no-argument constructor and registered in this
     * order.
     */
    static final List<Class<? extends ScComponentFactory<?, ?>>> FACTORIES = List.of(FrameworkFactory.class,
            ButtonFactory.class, EncoderFactory.class, EncoderNoTickFactory.class, MotorfaderFactory.class,
            LP50xxLEDFactory.class, RGBLEDFactory.class, ST7032Factory.class, StreamFactory.class,
            NetworkBEFactory.class, NetworkNilFactory.class, NetworkMEEFactory.class, NetworkUBFactory.class,
            NetworkUxBFactory.class, IntFlashPageMemFactory.class, ExtFlashSPIPageMemFactory.class,
            TestEventTrackerFactory.class);

    private final Wiring wiring = new Wiring();
    private final ScRxTxSerialToBlock serial;
    private final ScBlockToEventNetwork events;
    public final ScChainEvent chain;

    /** Opens the chain on the serial port, which brings it up. */
    public Chain(String port) throws Exception {
        ScComponentFactories factories = new ScComponentFactories();
        // associate is reached by reflection, and setAccessible lets invoke bypass its access
        // checks; a failing factory surfaces as a reflective exception out of this constructor.
        Method associate = ScComponentFactories.class.getDeclaredMethod("associate", ScComponentFactory.class);
        associate.setAccessible(true);
        for (Class<? extends ScComponentFactory<?, ?>> type : FACTORIES)
            associate.invoke(factories, type.getConstructor().newInstance());

        // Both networks get the same router, manager and block cache from one Wiring; the event
        // network also gets the event cache that the chain is given.
        serial = inject(new ScRxTxSerialToBlock(), wiring.router, wiring.manager, wiring.blockCache,
                CommPortIdentifier.getPortIdentifier(port));
        serial.open(null);
        events = inject(new ScBlockToEventNetwork(), wiring.router, wiring.manager, wiring.blockCache,
                wiring.eventCache);
        events.open(null);
        // The chain is built last because it takes the event and serial networks opened above as
        // arguments.
        chain = inject(new ScChainEvent(), wiring.manager, factories, wiring.eventCache, events, serial);
        // Once the networks are open, a RuntimeException from chain.open must not leave them open,
        // so they are closed here and the exception rethrown.
        try {
            chain.open(null);
        } catch (RuntimeException e) {
            closeNetworks();
            throw e;
        }
    }

    /**
     * The event network closes before the serial one, and the Wiring last, since both networks
     * were given its parts.
     */
    private void closeNetworks() {
        events.close();
        serial.close();
        wiring.close();
    }

    @Override
    public void close() {
        // The chain goes first because it was built on the networks closeNetworks shuts.
        chain.close();
        closeNetworks();
    }
}
