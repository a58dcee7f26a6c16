/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.location;

/**
 * A location in the cube: per hierarchy (the measures hierarchy excluded), the coordinates of its
 * levels down to the expressed depth. A null coordinate is a wildcard.
 */
public interface ILocation {

    int getHierarchyCount();

    int getLevelDepth(int hierarchyIndex);

    Object getCoordinate(int hierarchyIndex, int levelIndex);
}
