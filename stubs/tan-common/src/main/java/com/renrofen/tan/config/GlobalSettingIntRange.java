// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java8.util.Optional;

/**
 * An integer setting in {@code [min, max]} (inclusive), read from the Java system property
 * {@code key} each time it is asked for.
 */
public class GlobalSettingIntRange {

    private final String key;
    private final int min;
    private final int max;
    private final Optional<Integer> dflt;

    public GlobalSettingIntRange(String key, int min, int max, Optional<Integer> dflt) {
        this.key = key;
        this.min = min;
        this.max = max;
        this.dflt = dflt != null ? dflt : Optional.empty();
    }

    /**
     * The parsed property, else the default.
     *
     * @throws IllegalStateException    if there is neither
     * @throws IllegalArgumentException if the value is not an integer or lies outside the range
     */
    public int get() {
        String text = System.getProperty(key);
        int value;
        if (text != null) {
            try {
                value = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("setting '" + key + "': '" + text + "' is not an integer", e);
            }
        } else if (dflt.isPresent()) {
            value = dflt.get();
        } else {
            throw new IllegalStateException("setting '" + key + "' is not set and has no default");
        }
        if (value < min || value > max)
            throw new IllegalArgumentException(
                    "setting '" + key + "': " + value + " is outside [" + min + ", " + max + "]");
        return value;
    }
}
