// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java8.util.Optional;

/**
 * A boolean setting read from the Java system property {@code key} each time it is asked for.
 */
public class GlobalSettingBoolean {

    private final GlobalSettingString text;

    public GlobalSettingBoolean(String key, Optional<Boolean> dflt) {
        this.text = new GlobalSettingString(key, dflt != null ? dflt.map(String::valueOf) : null);
    }

    /**
     * The property ({@code true} or {@code false}, any case), else the default.
     *
     * @throws IllegalStateException    if there is neither
     * @throws IllegalArgumentException if the property is some other text
     */
    public boolean get() {
        String value = text.get();
        if ("true".equalsIgnoreCase(value.trim()))
            return true;
        if ("false".equalsIgnoreCase(value.trim()))
            return false;
        throw new IllegalArgumentException("setting '" + text.key() + "': '" + value + "' is not true/false");
    }
}
