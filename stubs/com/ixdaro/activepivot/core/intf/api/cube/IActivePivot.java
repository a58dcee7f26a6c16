/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;

import java.util.List;

/** A cube. */
public interface IActivePivot {

    /** The hierarchies of the cube, by ordinal; the measures hierarchy is at 0. */
    List<? extends IHierarchy> getHierarchies();
}
