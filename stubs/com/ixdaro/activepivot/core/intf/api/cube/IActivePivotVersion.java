/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;

import java.util.List;

/** One version of a cube. */
public interface IActivePivotVersion {

    List<? extends IDimension> getDimensions();
}
