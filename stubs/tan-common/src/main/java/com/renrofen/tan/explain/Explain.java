// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.explain;

/**
 * Entry points for building an {@link ExceptionDescription}.
 */
public final class Explain {

    private Explain() {
    }

    /**
     * A description starting with the printf-formatted text.
     */
    public static ExceptionDescription msg(String fmt, Object... args) {
        return new ExceptionDescription().msg(fmt, args);
    }

    /**
     * A description with the given cause and no text yet.
     */
    public static ExceptionDescription cause(Throwable cause) {
        return new ExceptionDescription().cause(cause);
    }
}
