// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.error;

/**
 * A state the code should never reach. An {@link Error}, so it needs no {@code throws} clause.
 */
public class FatalError extends Error {

    private static final long serialVersionUID = 1L;

    public FatalError(String message, Throwable cause) {
        super(message, cause);
    }
}
