/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Set;

/** A catalog: a named group of cubes. */
public interface ICatalog {

    /** The names of the cubes of the catalog. */
    Set<String> getActivePivots();

    IMultiVersionActivePivot getActivePivot(String name);
}
