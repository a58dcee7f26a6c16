/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.activepivot.core.intf.api.contextvalues;

/** The context of a cube: its context values, by type. */
public interface IContext {

    /** The context value of the given type, or null when there is none. */
    <T> T get(Class<T> type);
}
