/*
 * Holds the scope locations that make up one scope and checks coordinates against them, either
 * through validAtCoordinate, which builds a combined compatibility result, or through
 * mayContributeToParent. Level-name maps and sets, along with the advanced flag, are computed
 * lazily from scopeLocations on first use and then cached. Setting scopeLocations does not clear
 * these caches, so the list should be complete before the first lookup.
 */
package com.ixdaro.limits.core.shared.model.scope;

import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ScopeLookupPPDTO implements Serializable {

	private static final long serialVersionUID = 3749500412707083896L;

	/**
	 * Builder-created instances start with an empty list instead of null.
	 */
	@Builder.Default
	protected List<ScopeLocationLookupPPDTO> scopeLocations = new ArrayList<>();

	/**
	 * Lazily derived caches are excluded from equals and hashCode, so equality depends only on
	 * scopeLocations.
	 */
	@EqualsAndHashCode.Exclude
	private Map<String, ScopeLocationLookupPPDTO> locationsByLevelName;

	@EqualsAndHashCode.Exclude
	private Set<String> selectedLevelNames;

	@EqualsAndHashCode.Exclude
	private Set<String> scopeLevelMembers;

	@EqualsAndHashCode.Exclude
	private Boolean isAdvancedScope;

	public ScopeLookupPPDTO(ScopeLocationLookupPPDTO scopeLocation) {
		// Under @Builder.Default, the field initializer is not applied in hand-written
		// constructors, so the list has to be created here.
		if (this.scopeLocations == null) {
			this.scopeLocations = new ArrayList<>();
		}
		this.scopeLocations.add(scopeLocation);
	}

	public ScopeLookupPPDTO(List<ScopeLocationLookupPPDTO> scopeLocations) {
		// The caller's list is kept as given, and a null list fails later when a method iterates
		// it.
		this.scopeLocations = scopeLocations;
	}

	/**
	 * An empty scope or a coordinate with no levels returns a result without init(). Under
	 * explicit matching, the level counts must also agree: for example, two locations against a
	 * coordinate with three levels returns the same uninitialized result.
	 */
	public ScopeCompatibilityResult validAtCoordinate(ACoordinate<?> coordinate, boolean isUsingExplicitScopeMatching) {
		ScopeCompatibilityResult result;

		if (scopeLocations.isEmpty() || coordinate.getLevelMembersByLevelName().isEmpty()) {
			result = new ScopeCompatibilityResult();
		} else if (isUsingExplicitScopeMatching
				&& coordinate.getLevelMembersByLevelName().size() != this.scopeLocations.size()) {
			result = new ScopeCompatibilityResult();
		} else {
			result = new ScopeCompatibilityResult();
			result.init();

			for (final ScopeLocationLookupPPDTO scopeLocation : scopeLocations) {
				result.append(scopeLocation.validAtCoordinate(coordinate));
				// Stops at the first incompatible location, so later locations are not evaluated.
				if (!result.isCompatible()) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True if this scope lookup covers this coordinate. Returns false if there are no scope locations,
	 * or if one of the coordinate levels is not among the selected scope levels.
	 * Also returns false if at least one of the scopes does not "mayContributeToParent".
	 */
	public boolean mayContributeToParent(ACoordinate<?> cleansedCoordinate) {
		// Uses &= instead of early returns, so every coordinate level and every location is still
		// checked after a mismatch. For example, selected levels {A, B} and a coordinate level C
		// give false.
		boolean mayContributeToParent = !scopeLocations.isEmpty();
		// check scope level names against coordinate level names
		Set<String> selectedScopeLevelNames = getSelectedLevelNames();
		for (ScopeLevelMemberLookupPPDTO coordinateLevelMember : cleansedCoordinate
				.getLevelMembersByLevelName()
				.values()) {
			// check that the coordinate level name is in the scope level names
			mayContributeToParent &= selectedScopeLevelNames.contains(coordinateLevelMember.getCoordinateLevelName());
		}
		// check all ScopeLocations
		for (final ScopeLocationLookupPPDTO scopeLocation : scopeLocations) {
			mayContributeToParent &= scopeLocation.mayContributeToParent(cleansedCoordinate);
		}
		return mayContributeToParent;
	}

	@JsonIgnore
	private Map<String, ScopeLocationLookupPPDTO> getLocationsByLevelName() {
		// If two locations share a selected level name, the later one overwrites the earlier.
		if (locationsByLevelName == null) {
			locationsByLevelName = new HashMap<>();
			for (final ScopeLocationLookupPPDTO scopeLocation : scopeLocations) {
				locationsByLevelName.put(scopeLocation.getSelectedLevelName(), scopeLocation);
			}
		}
		return locationsByLevelName;
	}

	public ScopeLocationLookupPPDTO getLocationForLevelName(String levelName) {
		// Returns null when no location selects that level.
		return getLocationsByLevelName().get(levelName);
	}

	@JsonIgnore
	private Set<String> getSelectedLevelNames() {
		if (selectedLevelNames == null) {
			selectedLevelNames = new HashSet<>();
			for (final ScopeLocationLookupPPDTO scopeLocation : scopeLocations) {
				selectedLevelNames.add(scopeLocation.getSelectedLevelName());
			}
		}
		return selectedLevelNames;
	}

	@JsonIgnore
	public Set<String> getScopeLevelNames() {
		if (scopeLevelMembers == null) {
			scopeLevelMembers = new HashSet<>();
			for (final ScopeLocationLookupPPDTO scopeLocation : scopeLocations) {
				// Aggregated operators (TOTAL_EQUALS, TOTAL_EXCEPT) contribute their all-member
				// level name, while the others contribute each member's coordinate level name.
				if (scopeLocation.getOperator().isAggregated()) {
					scopeLevelMembers.add(scopeLocation.getAllMemberLevelName());
				} else {
					for (final ScopeLevelMemberLookupPPDTO levelMember : scopeLocation.getLevelMembers()) {
						scopeLevelMembers.add(levelMember.getCoordinateLevelName());
					}
				}
			}
		}
		return scopeLevelMembers;
	}

	@JsonIgnore
	public boolean isAdvancedScope() {
		if (isAdvancedScope == null) {
			// True when any location has more than one level member; the result is cached after
			// the first call.
			isAdvancedScope = scopeLocations.stream().anyMatch(sl -> sl.getLevelMembers().size() > 1);
		}
		return isAdvancedScope;
	}

	/**
	 * Returns true if every scope location is inclusive (only positive operators or all, i.e [EQUAL, TOTAL_EQUALS].
	 */
	@JsonIgnore
	public boolean isFullyInclusive() {
		// Computed on every call without caching, and an empty location list gives true.
		return scopeLocations.stream().allMatch(sl->sl.getOperator().isInclusive());
	}

}
