/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import java.util.List;

/** A dimension of a cube version. */
public interface IDimension {

    String getName();

    List<? extends IHierarchy> getHierarchies();
}
