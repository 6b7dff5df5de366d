// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java8.util.Optional;

/**
 * An integer setting in {@code [min, max]} (inclusive), read from the Java system property
 * {@code key} each time it is asked for.
 */
public class GlobalSettingIntRange {

    private final GlobalSettingString text;
    private final int min;
    private final int max;

    public GlobalSettingIntRange(String key, int min, int max, Optional<Integer> dflt) {
        this.text = new GlobalSettingString(key, dflt != null ? dflt.map(String::valueOf) : null);
        this.min = min;
        this.max = max;
    }

    /**
     * The parsed property, else the default.
     *
     * @throws IllegalStateException    if there is neither
     * @throws IllegalArgumentException if the value is not an integer or lies outside the range
     */
    public int get() {
        String key = text.key();
        String raw = text.get();
        int value;
        try {
            value = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("setting '" + key + "': '" + raw + "' is not an integer", e);
        }
        if (value < min || value > max)
            throw new IllegalArgumentException(
                    "setting '" + key + "': " + value + " is outside [" + min + ", " + max + "]");
        return value;
    }
}
