/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** The description of a level. */
public interface ILevelInfo {

    String getName();

    IHierarchyInfo getHierarchyInfo();

    /** The ordinal of the level in its hierarchy. */
    int getOrdinal();

    LevelType getLevelType();

    /** The kinds of level. */
    enum LevelType {
        REGULAR,
        ALL,
        TIME
    }
}
