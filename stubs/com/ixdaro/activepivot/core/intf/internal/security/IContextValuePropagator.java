/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.internal.security;

/** Propagates the context values of the current user to the current thread. */
public interface IContextValuePropagator {

    void setUserContext();
}
