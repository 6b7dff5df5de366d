// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.error;

/**
 * Something did not follow an agreed convention (naming, layout, protocol).
 */
public class ConventionViolationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConventionViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
