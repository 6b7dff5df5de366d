// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.context;

/**
 * One or more close steps failed. The first failure is the cause, later ones are suppressed. The
 * context counts as closed anyway.
 */
public class CloseContextException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CloseContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
