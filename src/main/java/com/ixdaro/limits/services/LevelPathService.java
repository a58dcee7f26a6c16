/*
 * Lists, for one cube's head version, every member path that matches optional dimension,
 * hierarchy, level and member filters. The public find gets the cube by id, collects each axis
 * hierarchy paired with the ordinal of every matching level, then walks that hierarchy's members
 * at that depth. It merges the paths into one map keyed by hierarchy description. Each path maps
 * level names to member values. A null filter matches everything at its step.
 */
package com.ixdaro.limits.services;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.limits.services.levelpath.ILevelPathService;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link ILevelPathService}
 */
public class LevelPathService implements ILevelPathService {

	private final IActivePivotManager manager;

	/**
	 * Constructor called by Spring. Avoid to instantiate it once again!
	 * @param manager the active pivot manager
	 */
	public LevelPathService(final IActivePivotManager manager) {
		this.manager = manager;
	}

	@Override
	public Map<String, List<Map<String, String>>> find(final String cubeId,
			final String dimension,
			final String hierarchy,
			final String level,
			final String member) {
		final IMultiVersionActivePivot apm = (IMultiVersionActivePivot) manager.getActivePivots().get(cubeId);
		if (apm == null) {
			throw new IxdaRoRuntimeException("Cube not found");
		}
		final IActivePivotVersion ap = apm.getHead();
		final Map<String, List<Map<String, String>>> result = new HashMap<>();
		// When no dimension, hierarchy and level combination matches, this throws, so callers
		// never get an empty result for an unknown level.
		final List<Pair<IAxisHierarchy, Integer>> hierarchyAndDepths = getHierarchiesAndDepth(ap, dimension, hierarchy, level);
		for (final Pair<IAxisHierarchy, Integer> hierarchyAndDepth : hierarchyAndDepths) {
			final Map<String, List<Map<String, String>>> pathsByHierarchy = find(hierarchyAndDepth.getLeft(), member, hierarchyAndDepth.getRight());
			for (Map.Entry<String, List<Map<String, String>>> hierarchyPaths : pathsByHierarchy.entrySet()) {
				// Several levels of one hierarchy can match, for example when level is null, and
				// each gives paths under the same key, so lists are appended rather than replaced.
				result.computeIfAbsent(hierarchyPaths.getKey(), s -> new ArrayList<>()).addAll(hierarchyPaths.getValue());
			}
		}
		return result;
	}

	/**
	 * The level ordinal serves as the depth later used to build the member filter.
	 */
	private List<Pair<IAxisHierarchy, Integer>> getHierarchiesAndDepth(final IActivePivotVersion pivot,
			final String dimension,
			final String hierarchy,
			final String level) {
		final List<Pair<IAxisHierarchy, Integer>> result = new ArrayList<>();
		pivot.getDimensions().stream()
		.filter(d -> nullOrEquals(dimension, d.getName()))
		.forEach(d -> d.getHierarchies().stream()
				.filter(IAxisHierarchy.class::isInstance)
				.filter(h -> nullOrEquals(hierarchy, h.getName()))
				.forEach(h -> h.getLevels().stream()
						.filter(l -> nullOrEquals(level, l.getName()))
						.forEach(l -> result.add(new Pair<>((IAxisHierarchy) h, l.getOrdinal())))));
		if (result.isEmpty()) {
			throw new IxdaRoRuntimeException("The level " + level + "@" + hierarchy + "@" + dimension + " can't be found");
		}
		return result;
	}

	/**
	 * Either side being null counts as a match, so an unnamed dimension, hierarchy or level is
	 * never filtered out.
	 */
	private boolean nullOrEquals(final String s1, final String s2) {
		return s1 == null || s2 == null || s1.equals(s2);
	}

	private Map<String, List<Map<String, String>>> find(final IAxisHierarchy hierarchy, final String member, final int depth) {
		final List<Map<String, String>> result = new ArrayList<>();
		// The filter leaves earlier depths unset and puts the member at the level's position; for
		// example, depth 2 and member "X" give {null, null, "X"}.
		final String[] filter = new String[depth + 1];
		filter[depth] = member;
		final Iterator<? extends IAxisMember> it = hierarchy.membersIterator(filter);
		while (it.hasNext()) {
			final IAxisMember m = it.next();
			final Object[] path = m.getObjectPath();
			final Map<String, String> mapPath = new LinkedHashMap<>();
			// Path index i is paired with the hierarchy's i-th level, and the LinkedHashMap keeps
			// that level order.
			for (int i = 0; i < path.length; i++) {
				mapPath.put(hierarchy.getLevels().get(i).getName(), path[i].toString());
			}
			result.add(mapPath);
		}
		IHierarchyInfo info = hierarchy.getHierarchyInfo();
		String hierarchyDescription = HierarchyIdentifier.toDescription(info.getDimensionInfo().getName(), info.getName());
		// A hierarchy without matching members returns an empty map, so find adds no key for it.
		return result.isEmpty() ? Map.of() : Map.of(hierarchyDescription, result);
	}
}
