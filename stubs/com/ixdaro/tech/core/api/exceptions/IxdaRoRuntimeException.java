/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.exceptions;

/** The host's unchecked exception. */
public class IxdaRoRuntimeException extends RuntimeException {

    public IxdaRoRuntimeException(String message) {
        super(message);
    }

    public IxdaRoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
