/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A cube filter holding, per hierarchy, the paths of its included and of its excluded members. A
 * member passes when, on each hierarchy, it matches one of the included paths (if the hierarchy has
 * any entry) and none of the excluded paths. A path matches a member and all the members below it;
 * {@link TrueCondition#TRUE} in a path matches any member of its level.
 */
public final class CubeFilter implements ICubeFilter {

    private final Map<HierarchyIdentifier, List<List<Object>>> includedPaths;
    private final Map<HierarchyIdentifier, List<List<Object>>> excludedPaths;

    private CubeFilter(
            Map<HierarchyIdentifier, List<List<Object>>> includedPaths,
            Map<HierarchyIdentifier, List<List<Object>>> excludedPaths) {
        this.includedPaths = copy(includedPaths);
        this.excludedPaths = copy(excludedPaths);
    }

    /** A builder of an empty filter, which lets every member pass. */
    public static ICubeFilterBuilder builder() {
        return new Builder(Map.of(), Map.of());
    }

    /** Whether the member of the hierarchy, by its path, passes the filter. */
    public boolean accepts(HierarchyIdentifier hierarchy, Object[] memberPath) {
        List<List<Object>> included = includedPaths.get(hierarchy);
        return (included == null || included.stream().anyMatch(path -> matches(path, memberPath)))
                && excludedPaths.getOrDefault(hierarchy, List.of()).stream().noneMatch(path -> matches(path, memberPath));
    }

    private static boolean matches(List<Object> path, Object[] memberPath) {
        for (int i = 0; i < path.size(); i++) {
            if (path.get(i) != TrueCondition.TRUE
                    && (i >= memberPath.length || !path.get(i).toString().equals(String.valueOf(memberPath[i])))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ICubeFilterBuilder edit() {
        return new Builder(includedPaths, excludedPaths);
    }

    @Override
    public String toString() {
        return "CubeFilter[included=" + includedPaths + ", excluded=" + excludedPaths + "]";
    }

    private static Map<HierarchyIdentifier, List<List<Object>>> copy(
            Map<HierarchyIdentifier, List<List<Object>>> paths) {
        Map<HierarchyIdentifier, List<List<Object>>> copy = new LinkedHashMap<>();
        paths.forEach((hierarchy, hierarchyPaths) -> copy.put(hierarchy, new ArrayList<>(hierarchyPaths)));
        return copy;
    }

    private static final class Builder implements ICubeFilterBuilder {

        private final Map<HierarchyIdentifier, List<List<Object>>> included;
        private final Map<HierarchyIdentifier, List<List<Object>>> excluded;

        private Builder(
                Map<HierarchyIdentifier, List<List<Object>>> included,
                Map<HierarchyIdentifier, List<List<Object>>> excluded) {
            this.included = copy(included);
            this.excluded = copy(excluded);
        }

        @Override
        public ICubeFilter build() {
            return new CubeFilter(included, excluded);
        }

        @Override
        public ICubeFilterBuilder intersect(ICubeFilter filter) {
            if (!(filter instanceof CubeFilter other)) {
                throw new IllegalArgumentException("Not a CubeFilter: " + filter);
            }
            other.excludedPaths.forEach(
                    (hierarchy, paths) -> excluded.computeIfAbsent(hierarchy, h -> new ArrayList<>()).addAll(paths));
            other.includedPaths.forEach((hierarchy, paths) -> {
                List<List<Object>> mine = included.get(hierarchy);
                included.put(hierarchy, mine == null ? new ArrayList<>(paths) : intersectPaths(mine, paths));
            });
            return this;
        }

        @Override
        public ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path) {
            included.computeIfAbsent(hierarchy, h -> new ArrayList<>()).add(toPath(path));
            return this;
        }

        @Override
        public ICubeFilterBuilder excludeMembersWithConditions(HierarchyIdentifier hierarchy, Object... path) {
            excluded.computeIfAbsent(hierarchy, h -> new ArrayList<>()).add(toPath(path));
            return this;
        }

        private static List<Object> toPath(Object[] path) {
            return Collections.unmodifiableList(Arrays.asList(path.clone()));
        }

        /** The paths matching a member of both lists. */
        private static List<List<Object>> intersectPaths(List<List<Object>> left, List<List<Object>> right) {
            List<List<Object>> result = new ArrayList<>();
            for (List<Object> leftPath : left) {
                for (List<Object> rightPath : right) {
                    List<Object> path = intersectPath(leftPath, rightPath);
                    if (path != null && !result.contains(path)) {
                        result.add(path);
                    }
                }
            }
            return result;
        }

        /** The path matching exactly the members both paths match, or null when there is none. */
        private static List<Object> intersectPath(List<Object> left, List<Object> right) {
            List<Object> path = new ArrayList<>();
            for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
                Object leftElement = i < left.size() ? left.get(i) : TrueCondition.TRUE;
                Object rightElement = i < right.size() ? right.get(i) : TrueCondition.TRUE;
                if (leftElement == TrueCondition.TRUE) {
                    path.add(rightElement);
                } else if (rightElement == TrueCondition.TRUE || Objects.equals(leftElement, rightElement)) {
                    path.add(leftElement);
                } else {
                    return null;
                }
            }
            return Collections.unmodifiableList(path);
        }
    }
}
