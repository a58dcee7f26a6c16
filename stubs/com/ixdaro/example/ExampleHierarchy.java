/*
 * Stand-in for the Atoti Server host: one hierarchy of the example cube, with its levels and the
 * paths of its members, top level first.
 */
package com.ixdaro.example;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

/** A hierarchy of the example cube; it is its own hierarchy info. */
public class ExampleHierarchy implements IAxisHierarchy, IHierarchyInfo {

    private final String dimensionName;
    private final String name;
    private final int ordinal;
    private final List<ILevelInfo> levels;
    private final List<Object[]> leafPaths;
    private final Object[] defaultMemberPath;

    /**
     * @param levels the level names and types, top level first
     * @param leafPaths the paths of the members of the deepest level
     * @param defaultMemberPath the path of the default member
     */
    public ExampleHierarchy(String dimensionName, String name, int ordinal, List<ILevelInfo.LevelType> levelTypes,
            List<String> levels, List<Object[]> leafPaths, Object[] defaultMemberPath) {
        this.dimensionName = dimensionName;
        this.name = name;
        this.ordinal = ordinal;
        this.levels = IntStream.range(0, levels.size())
                .<ILevelInfo>mapToObj(i -> new Level(levels.get(i), this, i, levelTypes.get(i)))
                .toList();
        this.leafPaths = leafPaths;
        this.defaultMemberPath = defaultMemberPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ILevelInfo> getLevels() {
        return levels;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public IHierarchyInfo getHierarchyInfo() {
        return this;
    }

    @Override
    public IDimensionInfo getDimensionInfo() {
        return () -> dimensionName;
    }

    @Override
    public HierarchyIdentifier getIdentifier() {
        return new HierarchyIdentifier(dimensionName, name);
    }

    @Override
    public Object getDefaultMember() {
        return new Member(defaultMemberPath);
    }

    /** The paths of the members at the depth of the filter, leaf paths included, in order. */
    public List<Object[]> memberPaths(int depth) {
        Set<List<Object>> paths = new LinkedHashSet<>();
        for (Object[] leafPath : leafPaths) {
            paths.add(Arrays.asList(leafPath).subList(0, depth + 1));
        }
        return paths.stream().map(List::toArray).toList();
    }

    /** The members at the depth of the filter whose path matches each non-null filter value. */
    @Override
    public Iterator<? extends IAxisMember> membersIterator(String[] filter) {
        return memberPaths(filter.length - 1).stream()
                .filter(path -> IntStream.range(0, filter.length)
                        .allMatch(i -> filter[i] == null || filter[i].equals(Objects.toString(path[i]))))
                .map(Member::new)
                .iterator();
    }

    /** A level of the hierarchy. */
    record Level(String getName, IHierarchyInfo getHierarchyInfo, int getOrdinal, LevelType getLevelType)
            implements ILevelInfo {
    }

    /** A member, by its path. */
    record Member(Object[] getObjectPath) implements IAxisMember {

        @Override
        public int getLevelOrdinal() {
            return getObjectPath.length - 1;
        }
    }
}
