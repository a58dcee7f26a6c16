/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.util.Objects;

/** Identifies a hierarchy by its dimension and hierarchy names. */
public final class HierarchyIdentifier {

    private final String dimensionName;
    private final String hierarchyName;

    public HierarchyIdentifier(String dimensionName, String hierarchyName) {
        this.dimensionName = dimensionName;
        this.hierarchyName = hierarchyName;
    }

    /** The description of a hierarchy: "Hierarchy@Dimension". */
    public static String toDescription(String dimensionName, String hierarchyName) {
        return hierarchyName + "@" + dimensionName;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HierarchyIdentifier identifier
                && Objects.equals(dimensionName, identifier.dimensionName)
                && Objects.equals(hierarchyName, identifier.hierarchyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionName, hierarchyName);
    }

    @Override
    public String toString() {
        return toDescription(dimensionName, hierarchyName);
    }
}
