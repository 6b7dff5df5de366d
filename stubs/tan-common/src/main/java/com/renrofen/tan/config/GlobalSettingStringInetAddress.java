// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import java8.util.Optional;

/**
 * A host name or IP address read from the Java system property {@code key} each time it is asked
 * for. Only the syntax is checked; nothing is resolved.
 */
public class GlobalSettingStringInetAddress extends GlobalSettingString {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern HOST_LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    public GlobalSettingStringInetAddress(String key, Optional<String> dflt) {
        super(key, dflt);
    }

    /**
     * The property's value, else the default, checked to be an IPv4/IPv6 literal or a host name.
     *
     * @throws IllegalStateException    if there is neither
     * @throws IllegalArgumentException if the value is not a host or IP address
     */
    @Override
    public String get() {
        String value = super.get();
        if (!isHostOrAddress(value))
            throw new IllegalArgumentException("setting '" + key() + "': '" + value + "' is not a host or ip-address");
        return value;
    }

    private static boolean isHostOrAddress(String value) {
        if (value.isEmpty() || value.length() > 253)
            return false;
        if (value.indexOf(':') >= 0) {
            // an IPv6 literal is parsed without any name lookup
            try {
                InetAddress.getByName(value.startsWith("[") ? value : "[" + value + "]");
                return true;
            } catch (UnknownHostException e) {
                return false;
            }
        }
        if (IPV4.matcher(value).matches()) {
            for (String part : value.split("\\."))
                if (Integer.parseInt(part) > 255)
                    return false;
            return true;
        }
        for (String label : value.split("\\.", -1))
            if (!HOST_LABEL.matcher(label).matches())
                return false;
        return true;
    }
}
