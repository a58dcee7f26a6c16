/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;

/** A cube with all its versions. */
public interface IMultiVersionActivePivot {

    /** The latest version. */
    IActivePivotVersion getHead();

    IContext getContext();
}
