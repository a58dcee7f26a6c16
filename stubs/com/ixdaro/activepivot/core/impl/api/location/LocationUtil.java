/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** Helpers on locations. */
public final class LocationUtil {

    private LocationUtil() {
    }

    /**
     * The coordinate of the location at the given level. Locations leave out the measures hierarchy
     * (ordinal 0), so the hierarchy index in the location is the hierarchy ordinal minus one.
     */
    public static Object getCoordinate(ILocation location, ILevelInfo level) {
        return location.getCoordinate(level.getHierarchyInfo().getOrdinal() - 1, level.getOrdinal());
    }

    /** Computes the range levels of the location among the partitioning levels. */
    public static void computeRangeLevels(
            ILocation location,
            List<? extends IHierarchy> hierarchies,
            Supplier<Collection<ILevelInfo>> partitioningLevels) {
        throw new UnsupportedOperationException("the engine stand-in does not partition its retrievals");
    }
}
