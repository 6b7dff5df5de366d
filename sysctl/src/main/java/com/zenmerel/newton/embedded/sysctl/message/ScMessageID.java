/*
 * Message type identifiers with explicit numeric ids that are independent of declaration order,
 * plus a lookup from an id to its constant.
 */
package com.zenmerel.newton.embedded.sysctl.message;

import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;

import java.util.Map;

public enum ScMessageID {
    BLOCK(1), EVENT(3), MIDI(4), NETSTAT(2), SYSEX(5),;

    public static final int LIMIT_MAX = 255;
    public static final int LIMIT_MIN = 0;

    private static final Map<Integer, ScMessageID> CACHE;

    static {
        // The id map is built once at class load, passing a range tester bounded by LIMIT_MIN and
        // LIMIT_MAX, so every id must lie in 0..255.
        final Enums.IntRangeTester<ScMessageID> tester = new Enums.IntRangeTester<>(LIMIT_MIN, LIMIT_MAX);
        CACHE = Enums.collate(ScMessageID.class, ScMessageID::id, tester);
    }

    public static ScMessageID lookup(int id) {
        return Enums.lookup(CACHE, id);
    }

    private final int id;

    private ScMessageID(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
