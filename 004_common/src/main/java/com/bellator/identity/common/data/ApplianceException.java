/*
 * Checked exception with the four standard Exception constructors, each passing its arguments
 * straight to the superclass.
 */
package com.bellator.identity.common.data;

public class ApplianceException extends Exception {
    public ApplianceException() {
        super();
    }

    public ApplianceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplianceException(String message) {
        super(message);
    }

    public ApplianceException(Throwable cause) {
        super(cause);
    }
}
