/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cube filter holding, per hierarchy, the paths of its included and of its excluded members, and
 * the filters it was intersected with. A member passes when, on each hierarchy, it matches one of
 * the included paths (if the hierarchy has any) and none of the excluded paths, and passes the
 * intersected filters. A path matches a member and all the members below it;
 * {@link TrueCondition#TRUE} in a path matches any member of its level.
 */
public final class CubeFilter implements ICubeFilter {

    private final Map<HierarchyIdentifier, List<Object[]>> included;
    private final Map<HierarchyIdentifier, List<Object[]>> excluded;
    private final List<CubeFilter> intersected;

    private CubeFilter(Map<HierarchyIdentifier, List<Object[]>> included, Map<HierarchyIdentifier, List<Object[]>> excluded,
            List<CubeFilter> intersected) {
        this.included = new HashMap<>();
        this.excluded = new HashMap<>();
        included.forEach((hierarchy, paths) -> this.included.put(hierarchy, new ArrayList<>(paths)));
        excluded.forEach((hierarchy, paths) -> this.excluded.put(hierarchy, new ArrayList<>(paths)));
        this.intersected = new ArrayList<>(intersected);
    }

    /** A builder of an empty filter, which lets every member pass. */
    public static ICubeFilterBuilder builder() {
        return new CubeFilter(Map.of(), Map.of(), List.of()).new Builder();
    }

    /** Whether the member of the hierarchy, by its path, passes the filter. */
    public boolean accepts(HierarchyIdentifier hierarchy, Object[] memberPath) {
        List<Object[]> includedPaths = included.get(hierarchy);
        return (includedPaths == null || includedPaths.stream().anyMatch(path -> matches(path, memberPath)))
                && excluded.getOrDefault(hierarchy, List.of()).stream().noneMatch(path -> matches(path, memberPath))
                && intersected.stream().allMatch(filter -> filter.accepts(hierarchy, memberPath));
    }

    private static boolean matches(Object[] path, Object[] memberPath) {
        for (int i = 0; i < path.length; i++) {
            if (path[i] != TrueCondition.TRUE
                    && (i >= memberPath.length || !path[i].toString().equals(String.valueOf(memberPath[i])))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ICubeFilterBuilder edit() {
        return new CubeFilter(included, excluded, intersected).new Builder();
    }

    /** Edits a copy of the filter. */
    private final class Builder implements ICubeFilterBuilder {

        @Override
        public ICubeFilter build() {
            return new CubeFilter(included, excluded, intersected);
        }

        @Override
        public ICubeFilterBuilder intersect(ICubeFilter filter) {
            intersected.add((CubeFilter) filter);
            return this;
        }

        @Override
        public ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path) {
            included.computeIfAbsent(hierarchy, h -> new ArrayList<>()).add(path.clone());
            return this;
        }

        @Override
        public ICubeFilterBuilder excludeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path) {
            excluded.computeIfAbsent(hierarchy, h -> new ArrayList<>()).add(path.clone());
            return this;
        }
    }
}
