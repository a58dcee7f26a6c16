/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.exceptions.service;

/** Thrown by a service when a request conflicts with the current state, e.g. a member others depend on. */
public class ConflictException extends RuntimeException {

    public ConflictException(String message) {
        super(message);
    }
}
