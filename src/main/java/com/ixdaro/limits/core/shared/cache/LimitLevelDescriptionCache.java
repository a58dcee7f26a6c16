package com.ixdaro.limits.core.shared.cache;

import com.ixdaro.limits.core.shared.model.coordinate.FullyQualifiedLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A cache of fully qualified levels that indicates whether they are present in the limit hierarchies.
 */
@RequiredArgsConstructor
public class LimitLevelDescriptionCache {

	/**
	 * The {@link Set} of dimension hierarchy and level fully qualified description relative to the
	 * limits dimension.
	 */
	@Getter
	protected final Set<String> limitHierarchies;

	/**
	 * Whether a fully qualified level description is contained in the dimension levels, mapped by
	 * fully qualified level.
	 */
	protected final Map<FullyQualifiedLevel, Boolean> fullyQualifiedLevelCache = new ConcurrentHashMap<>();

	public boolean containsLevel(String level) {
		return this.limitHierarchies.contains(level);
	}

	/**
	 * Same plain set lookup as containsLevel; neither method uses the per-level cache.
	 */
	public boolean containsAllMemberLevel(String allMemberLevel) {
		return this.limitHierarchies.contains(allMemberLevel);
	}

	/**
	 * True when any given level is in the limit hierarchies; an empty list gives false. Each
	 * level's answer is stored on first check, so later changes to limitHierarchies are not seen
	 * for levels already checked.
	 */
	public boolean containsLevels(final List<FullyQualifiedLevel> fullyQualifiedLevels) {
		return fullyQualifiedLevels.stream()
				.anyMatch(fullyQualifiedLevel -> this.fullyQualifiedLevelCache
						.computeIfAbsent(
								fullyQualifiedLevel,
								lvl -> this.limitHierarchies.contains(lvl.getOrBuildFullyQualifiedLevelDescription())
						));
	}
}
