/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.exceptions;

/** The host's checked exception. */
public class IxdaRoException extends Exception {

    public IxdaRoException(String message) {
        super(message);
    }

    public IxdaRoException(String message, Throwable cause) {
        super(message, cause);
    }
}
