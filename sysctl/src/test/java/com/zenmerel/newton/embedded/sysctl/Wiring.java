/*
 * Builds the core message caches, the manager and the router by reflective field injection, then
 * opens manager and router. Fields initialise in declaration order, so each cache exists before
 * the manager that receives it.
 */
package com.zenmerel.newton.embedded.sysctl;

import com.zenmerel.newton.embedded.sysctl.message.ScDirectCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.ScHeapCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventCache;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiCache;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysexCache;
import com.zenmerel.newton.embedded.sysctl.network.ScRouter;

import java.lang.reflect.Field;

/**
 * Test helper doing what SCR does for the core components: fills their reference fields by type
 * and opens them.
 */
public class Wiring implements AutoCloseable {
    public final ScHeapCacheBuffers heap = new ScHeapCacheBuffers();
    public final ScBlockCache blockCache = inject(new ScBlockCache(), heap);
    public final ScEventCache eventCache = inject(new ScEventCache(), heap);
    public final ScMidiCache midiCache = new ScMidiCache();
    /**
     * The direct buffers are reachable only through the manager.
     */
    public final ScManager manager = inject(new ScManager(), heap, new ScDirectCacheBuffers(), blockCache,
            eventCache, midiCache, inject(new ScSysexCache(), heap));
    public final ScRouter router = inject(new ScRouter(), manager);

    public Wiring() {
        // The manager is opened before the router, and close() shuts them down in the reverse
        // order.
        manager.open(null);
        router.open(null);
    }

    /** Sets every field of the target's class hierarchy whose type one of the values has. */
    public static <T> T inject(T target, Object... values) {
        // Walks up to Object, so private fields declared in superclasses are filled as well.
        for (Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                for (Object value : values) {
                    // Object fields are skipped because every value would match them. A field that
                    // matches several values keeps the last of them.
                    if (field.getType().isInstance(value) && field.getType() != Object.class) {
                        field.setAccessible(true);
                        try {
                            field.set(target, value);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        return target;
    }

    @Override
    public void close() {
        router.close();
        manager.close();
    }
}
