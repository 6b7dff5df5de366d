// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.util;

import java.util.regex.Pattern;

public final class TanUtil {

    /** RFC 3986 unreserved characters: letters, digits, '-', '.', '_', '~'. */
    private static final Pattern URI_SEGMENT = Pattern.compile("[A-Za-z0-9._~-]+");

    private TanUtil() {
    }

    /**
     * Checks that {@code segment} can be used as one segment of a URI (e.g. {@code block-rx},
     * {@code sysctl.net-b2e.receive}).
     *
     * @throws IllegalArgumentException if it is {@code null}, empty, or holds any other character
     *                                  such as '/' or whitespace
     */
    public static void checkUriSegment(String segment) {
        if (segment == null || !URI_SEGMENT.matcher(segment).matches())
            throw new IllegalArgumentException("invalid uri-segment '" + segment + "'");
    }
}
