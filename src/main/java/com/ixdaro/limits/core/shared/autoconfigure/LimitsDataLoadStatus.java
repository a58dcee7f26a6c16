/*
 * Lists the states a limits data load can report; nothing here enforces their order.
 */
package com.ixdaro.limits.core.shared.autoconfigure;

public enum LimitsDataLoadStatus {
    NOT_STARTED, RUNNING, COMPLETED, FAILED
}
