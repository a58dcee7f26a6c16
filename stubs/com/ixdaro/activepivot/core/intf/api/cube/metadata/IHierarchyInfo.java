/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** The description of a hierarchy. */
public interface IHierarchyInfo {

    String getName();

    /** The ordinal of the hierarchy in the cube; the measures hierarchy is 0. */
    int getOrdinal();

    IDimensionInfo getDimensionInfo();

    HierarchyIdentifier getIdentifier();
}
