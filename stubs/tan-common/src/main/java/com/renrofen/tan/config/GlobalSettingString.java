// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java8.util.Optional;

/**
 * A text setting read from the Java system property {@code key} each time it is asked for.
 * Several instances may name the same key.
 */
public class GlobalSettingString {

    private final String key;
    private final Optional<String> dflt;

    public GlobalSettingString(String key, Optional<String> dflt) {
        this.key = key;
        this.dflt = dflt != null ? dflt : Optional.empty();
    }

    /**
     * The property's value, else the default.
     *
     * @throws IllegalStateException if there is neither
     */
    public String get() {
        String value = System.getProperty(key);
        if (value != null)
            return value;
        if (dflt.isPresent())
            return dflt.get();
        throw new IllegalStateException("setting '" + key + "' is not set and has no default");
    }

    String key() {
        return key;
    }

    /**
     * Whether {@link #get()} would succeed.
     */
    public boolean has() {
        return System.getProperty(key) != null || dflt.isPresent();
    }

    /**
     * {@code key=value}, or {@code key=<unset>}; used in error messages.
     */
    @Override
    public String toString() {
        return key + "=" + (has() ? get() : "<unset>");
    }
}
