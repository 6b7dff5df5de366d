package com.zenmerel.newton.embedded.sysctl.utility.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * A component's listeners: the bridge's handlers unregister from components that may already be
 * closed.
 */
class ListenersTest {
    @Test
    void registrationIsRefusedAfterClose() {
        Listeners<Runnable> listeners = new Listeners<>(Runnable.class, null);
        listeners.close();
        assertFalse(listeners.addListener(() -> { }));
        assertFalse(listeners.removeListener(() -> { }));
    }
}
