/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;

/** A hierarchy of a cube. */
public interface IHierarchy {

    String getName();

    /** The levels, by ordinal; the first one is the ALL level of a non-slicing hierarchy. */
    List<ILevelInfo> getLevels();

    /** The ordinal of the hierarchy in the cube; the measures hierarchy is 0. */
    int getOrdinal();

    IHierarchyInfo getHierarchyInfo();

    /** The default member, an {@link IAxisMember} for an axis hierarchy. */
    Object getDefaultMember();
}
