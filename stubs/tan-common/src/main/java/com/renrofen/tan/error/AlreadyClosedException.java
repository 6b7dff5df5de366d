// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.error;

/**
 * Thrown when something that was already closed is closed (or used) again.
 */
public class AlreadyClosedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlreadyClosedException(String message) {
        super(message);
    }
}
