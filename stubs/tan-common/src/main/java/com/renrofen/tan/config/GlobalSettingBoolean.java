// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java8.util.Optional;

/**
 * A boolean setting read from the Java system property {@code key} each time it is asked for.
 */
public class GlobalSettingBoolean {

    private final String key;
    private final Optional<Boolean> dflt;

    public GlobalSettingBoolean(String key, Optional<Boolean> dflt) {
        this.key = key;
        this.dflt = dflt != null ? dflt : Optional.empty();
    }

    /**
     * The property ({@code true} or {@code false}, any case), else the default.
     *
     * @throws IllegalStateException    if there is neither
     * @throws IllegalArgumentException if the property is some other text
     */
    public boolean get() {
        String text = System.getProperty(key);
        if (text != null) {
            if ("true".equalsIgnoreCase(text.trim()))
                return true;
            if ("false".equalsIgnoreCase(text.trim()))
                return false;
            throw new IllegalArgumentException("setting '" + key + "': '" + text + "' is not true/false");
        }
        if (dflt.isPresent())
            return dflt.get();
        throw new IllegalStateException("setting '" + key + "' is not set and has no default");
    }
}
