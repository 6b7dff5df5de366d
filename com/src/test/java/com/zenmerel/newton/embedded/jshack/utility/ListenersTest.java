/*
 * After close, addListener and removeListener return false instead of throwing: testListener
 * checks closed before the type that close sets to null, so even a null logger does no harm.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ListenersTest {
    @Test
    void registrationIsRefusedAfterClose() {
        Listeners<Runnable> listeners = new Listeners<>(Runnable.class, null);
        listeners.close();
        assertFalse(listeners.addListener(() -> { }));
        assertFalse(listeners.removeListener(() -> { }));
    }
}
