/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/** A location made of its coordinates, one array of level coordinates per hierarchy. */
public class Location implements ILocation {

    private final Object[][] path;

    public Location(Object[][] path) {
        this.path = new Object[path.length][];
        for (int i = 0; i < path.length; i++) {
            this.path[i] = path[i].clone();
        }
    }

    @Override
    public int getHierarchyCount() {
        return path.length;
    }

    @Override
    public int getLevelDepth(int hierarchyIndex) {
        return path[hierarchyIndex].length;
    }

    @Override
    public Object getCoordinate(int hierarchyIndex, int levelIndex) {
        return path[hierarchyIndex][levelIndex];
    }
}
