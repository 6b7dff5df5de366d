/*
 * Unchecked exception built from a message and an optional cause, or from the message and cause of
 * an ExceptionDescription.
 */
package com.zenmerel.newton.embedded.jshack;

import com.renrofen.tan.explain.ExceptionDescription;

public class JsHackException extends RuntimeException {
    public JsHackException(ExceptionDescription d) {
        super(d.getMessage(), d.getCause());
    }

    public JsHackException(String message) {
        this(message,null);
    }

    public JsHackException(String message, Throwable cause) {
        super(message, cause);
    }
}
