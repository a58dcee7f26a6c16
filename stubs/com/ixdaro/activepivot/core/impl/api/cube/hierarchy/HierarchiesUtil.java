/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.impl.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/** Helpers to find and describe the hierarchies of a cube. */
public final class HierarchiesUtil {

    private HierarchiesUtil() {
    }

    /** The hierarchy of the cube with these dimension and hierarchy names. */
    public static IHierarchy getHierarchy(IActivePivot pivot, String dimensionName, String hierarchyName) {
        for (IHierarchy hierarchy : pivot.getHierarchies()) {
            if (hierarchyName.equals(hierarchy.getName())
                    && dimensionName.equals(hierarchy.getHierarchyInfo().getDimensionInfo().getName())) {
                return hierarchy;
            }
        }
        throw new IxdaRoRuntimeException(
                "No hierarchy " + hierarchyName + "@" + dimensionName + " in the cube.");
    }

    /** The level of the cube with these dimension, hierarchy and level names. */
    public static ILevelInfo getLevel(
            IActivePivot pivot, String dimensionName, String hierarchyName, String levelName) {
        for (ILevelInfo level : getHierarchy(pivot, dimensionName, hierarchyName).getLevels()) {
            if (levelName.equals(level.getName())) {
                return level;
            }
        }
        throw new IxdaRoRuntimeException(
                "No level " + levelName + "@" + hierarchyName + "@" + dimensionName + " in the cube.");
    }

    /** Whether the hierarchy is the measures hierarchy. */
    public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
        return hierarchy.getOrdinal() == 0
                || "Measures".equals(hierarchy.getHierarchyInfo().getDimensionInfo().getName());
    }

    /** Whether the hierarchy has an ALL level, i.e. its first level is of type ALL. */
    public static boolean isAllMember(IHierarchy hierarchy) {
        List<ILevelInfo> levels = hierarchy.getLevels();
        return !levels.isEmpty() && levels.getFirst().getLevelType() == ILevelInfo.LevelType.ALL;
    }

    /** Whether the hierarchy is slicing, i.e. has no ALL level. */
    public static boolean isSlicing(IHierarchy hierarchy) {
        return !isAllMember(hierarchy);
    }

    /**
     * The default member of the hierarchy as a location coordinate: the last element of its path
     * when it is an {@link IAxisMember}, else the default member itself.
     */
    public static Object getDefaultMember(IAxisHierarchy hierarchy) {
        Object defaultMember = hierarchy.getDefaultMember();
        if (defaultMember instanceof IAxisMember member) {
            Object[] path = member.getObjectPath();
            return path.length == 0 ? null : path[path.length - 1];
        }
        return defaultMember;
    }
}
