// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.context;

/**
 * A context, or one of a group of contexts, failed to open. Whatever had been opened is closed
 * again before this is thrown.
 */
public class OpenContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OpenContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
