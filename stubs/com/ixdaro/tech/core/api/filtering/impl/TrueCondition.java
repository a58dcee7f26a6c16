/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.filtering.impl;

import java.io.Serializable;

/** The condition every value meets. */
public final class TrueCondition implements Serializable {

    public static final TrueCondition TRUE = new TrueCondition();

    private TrueCondition() {
    }

    @Override
    public String toString() {
        return "TRUE";
    }
}
