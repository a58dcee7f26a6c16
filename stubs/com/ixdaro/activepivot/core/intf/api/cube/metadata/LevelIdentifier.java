/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** Identifies a level by its dimension and hierarchy names. */
public final class LevelIdentifier {

    private final String dimensionName;
    private final String hierarchyName;

    public LevelIdentifier(String dimensionName, String hierarchyName) {
        this.dimensionName = dimensionName;
        this.hierarchyName = hierarchyName;
    }

    /** Parses a level description "Level@Hierarchy@Dimension". */
    public static LevelIdentifier fromDescription(String description) {
        String[] names = description.split("@", -1);
        if (names.length != 3) {
            throw new IllegalArgumentException(
                    "Not a level description Level@Hierarchy@Dimension: " + description);
        }
        return new LevelIdentifier(names[2], names[1]);
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getHierarchyName() {
        return hierarchyName;
    }
}
