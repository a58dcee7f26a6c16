/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

/** Builds an {@link ICubeFilter}. */
public interface ICubeFilterBuilder {

    ICubeFilter build();

    /** Keeps the conditions of this builder and of the given filter. */
    ICubeFilterBuilder intersect(ICubeFilter filter);

    /** Includes the members matching the path; a path element is a member or a condition. */
    ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path);

    /** Excludes the members matching the path; a path element is a member or a condition. */
    ICubeFilterBuilder excludeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path);
}
