// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.error;

/**
 * Thrown when something that was never opened is closed.
 */
public class NotYetOpenedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotYetOpenedException(String message) {
        super(message);
    }
}
