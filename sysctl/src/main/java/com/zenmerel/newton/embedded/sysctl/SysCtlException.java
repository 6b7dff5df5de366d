/*
 * Unchecked exception built either from a message and a cause, or from the message and cause of an
 * ExceptionDescription.
 */
package com.zenmerel.newton.embedded.sysctl;

import com.renrofen.tan.explain.ExceptionDescription;

public class SysCtlException extends RuntimeException {
    public SysCtlException(ExceptionDescription description) {
        super(description.getMessage(), description.getCause());
    }

    public SysCtlException(String message, Throwable cause) {
        super(message, cause);
    }
}
