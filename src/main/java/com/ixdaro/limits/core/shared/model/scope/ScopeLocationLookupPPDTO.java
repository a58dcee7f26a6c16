package com.ixdaro.limits.core.shared.model.scope;

import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.ALL_MEMBER;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.WILDCARD;
import static com.ixdaro.limits.core.shared.model.coordinate.FullyQualifiedLevel.PATH_SEPARATOR;

import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;
import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * DTO to encapsulate a scope location.
 *
 * <p>
 * Scope location is the location of cells where the limit may be applied. It is defined by a
 * selected level, an operator and the level members the operator applies to.
 * </p>
 *
 */
@SuperBuilder(toBuilder = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode
public class ScopeLocationLookupPPDTO implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	@Serial
	private static final long serialVersionUID = -887835862545502132L;
	
	/**
	 * The name of the viewport's level.
	 */
	protected String selectedLevelName;

	/**
	 * The name of this scope level's corresponding AllMember.
	 */
	protected String allMemberLevelName;

	/**
	 * The operator to apply to the selected level members.
	 */
	protected ScopeValueOperator operator;

	/**
	 * The level members the operator applies to.
	 */
	protected List<ScopeLevelMemberLookupPPDTO> levelMembers;

	/**
	 * Lazily computed from levelMembers and operator and left out of equality because it is
	 * derived. Setting levelMembers or operator later does not reset it.
	 */
	@EqualsAndHashCode.Exclude
	private Boolean isWildcard;

	/**
	 * Same caching rule as isWildcard: filled on first call of isDefinedAtAllMember and never
	 * recomputed.
	 */
	@EqualsAndHashCode.Exclude
	private Boolean isDefinedAtAllMember;


	/**
	 * Constructor for PP-DTO based on POJO objects.
	 * 
	 * @param levelName Limit's target level.
	 * @param levelMember Limit's location at selectedLevelName.
	 */
	public ScopeLocationLookupPPDTO(final String levelName, final String levelMember) {
		// The member is built on the same level as the selected level, with EQUAL.
		this(levelName, ScopeValueOperator.EQUAL, new ScopeLevelMemberLookupPPDTO(levelName, levelMember));
	}

	/**
	 * Generates a {@link ScopeLocationLookupPPDTO}.
	 * @param selectedLevelName Name of the level above which scope contributes.
	 * @param operator The {@link ScopeValueOperator} for scope membership.
	 * @param levelMemberLookupPPDTO {@link ScopeLevelMemberLookupPPDTO} of (multilevel) member.
	 */
	public ScopeLocationLookupPPDTO(final String selectedLevelName,
									final ScopeValueOperator operator,
									final ScopeLevelMemberLookupPPDTO levelMemberLookupPPDTO) {
		// List.of rejects a null member with a NullPointerException and yields an unmodifiable
		// list.
		this(selectedLevelName, operator, List.of(levelMemberLookupPPDTO));
	}

	/**
	 * Generates a {@link ScopeLocationLookupPPDTO}.
	 * @param selectedLevelName the name of the level above which scope contributes.
	 * @param operator the {@link ScopeValueOperator} for scope membership:
	 * e.g. EQUAL means (members are) equal to.
	 * @param levelMembers list of scope members defined on the structural level.
	 */
	public ScopeLocationLookupPPDTO(final String selectedLevelName,
									final ScopeValueOperator operator,
									final List<ScopeLevelMemberLookupPPDTO> levelMembers) {
		this.selectedLevelName = selectedLevelName;
		this.operator = operator;
		this.levelMembers = levelMembers;
		// The field is still null here, so this computes the AllMember name eagerly; every
		// constructor path therefore needs a non-null selected level name that contains the
		// separator.
		this.allMemberLevelName = getAllMemberLevelName();
	}

	/**
	 * Get the AllMember level name.
	 * @return "ALL" followed by the part of {@link ScopeLocationLookupPPDTO#selectedLevelName}
	 * starting at its first "@".
	 */
	@JsonIgnore
	public String getAllMemberLevelName() {
		if (allMemberLevelName == null) {
			final String fetchedSelectedLevelName = getSelectedLevelName();
			final int separatorIndex = fetchedSelectedLevelName.indexOf(PATH_SEPARATOR);
			// indexOf returns -1 when the selected level name has no path separator, and
			// substring(-1) then throws StringIndexOutOfBoundsException; a null name throws
			// NullPointerException. The kept suffix starts with the separator itself, so only the
			// part before it is replaced by "ALL".
			allMemberLevelName = "ALL" + fetchedSelectedLevelName.substring(separatorIndex);
		}
		return allMemberLevelName;
	}

	/**
	 * Return if this level is valid at the coordinate.
	 *
	 * @param coordinate the coordinate to check compatibility for
	 * @return the compatibility result, indicating whether there is a match
	 */
	public ScopeCompatibilityResult validAtCoordinate(final ACoordinate<?> coordinate) {
		final ScopeLevelMemberLookupPPDTO coordinateLevelMember = coordinate.getScopeLevelMemberForSelectedLevel(selectedLevelName);

		final String allMemberLevel;
		final boolean isAllMemberCoordinate;
		// The AllMember level is read only when the coordinate has no member on the selected level
		// and this scope is defined at the AllMember; otherwise the coordinate is treated as not
		// on an AllMember.
		if (coordinateLevelMember == null && this.isDefinedAtAllMember()) {
			allMemberLevel = coordinate.getMemberValue(getAllMemberLevelName());
			isAllMemberCoordinate = (allMemberLevel != null);
		} else {
			isAllMemberCoordinate = false;
			allMemberLevel = null;
		}
		// 1- Try to find an explicit match on an existing level member or on the 'All Member' level
		// 2- Otherwise try to find a wildcard match

		final boolean explicitMatch = this.isExplicitMatch(coordinate, isAllMemberCoordinate, allMemberLevel, coordinateLevelMember);
		// Explicit matching runs first, so a scope that both lists the member and holds a wildcard
		// reports an explicit result.
		if (explicitMatch) {
			return ScopeCompatibilityResult.VALID_EXPLICIT_RESULT;
		}

		final boolean wildcardMatch = this.isWildcardMatch(coordinate, isAllMemberCoordinate, coordinateLevelMember);
		if (wildcardMatch) {
			return ScopeCompatibilityResult.VALID_WILDCARD_RESULT;
		}
		return ScopeCompatibilityResult.INVALID_RESULT;
	}

	/**
	 * Try to find an explicit match of this level on an existing level member
	 * or try to find a match of the 'All Member' level
	 * @param coordinate the coordinate to check compatibility for
	 * @param isAllMemberCoordinate whether the coordinate is on an 'All Member' or not
	 * @param allMemberLevel the member value at the level coordinate, if it is an 'All Member'
	 * @param coordinateLevelMember the member value on the level at coordinate, if present
	 * @return whether the scope explicitly matches the coordinate.
	 */
	private boolean isExplicitMatch(final ACoordinate<?> coordinate,
									final boolean isAllMemberCoordinate,
									final String allMemberLevel,
									final ScopeLevelMemberLookupPPDTO coordinateLevelMember) {

		if (isAllMemberCoordinate && this.isDefinedAtAllMember()) {
			// allMemberLevel is non-null here because isAllMemberCoordinate is only true when it
			// was found.
			return allMemberLevel.equals(ALL_MEMBER);
		} else if (coordinateLevelMember != null) {
			final boolean explicitMatch = this.appliesTo(coordinateLevelMember);
			if (explicitMatch) {
				return true;
			} else if (this.isDefinedAtAllMember()) {
				// A member that is not listed still matches an AllMember scope when the coordinate
				// is sliced at its default member.
				return coordinateLevelMember.isSlicedAtDefaultMember();
			}
		} else if (this.isDefinedAtAllMember()) {
			// The coordinate has no member on the selected level, so only multi-level AllMember
			// paths can match it.
			return matchesAllMemberLeafAtParentCoordinate(coordinate);
		}
		return false;
	}

	/**
	 * Check if this scope is wildcard matching at this coordinate.
	 * This means there is a wildcard, i.e. "*", in this scope and the coordinate has a
	 * single-level member on the selected level that is not the 'AllMember'.
	 * @param coordinate the coordinate to check compatibility for
	 * @param isAllMemberCoordinate whether the coordinate is on an 'All Member' or not
	 * @param coordinateLevelMember the member value on the level at coordinate, if present
	 * @return whether the scope wildcard matches the coordinate
	 */
	private boolean isWildcardMatch(final ACoordinate<?> coordinate,
									final boolean isAllMemberCoordinate,
									final ScopeLevelMemberLookupPPDTO coordinateLevelMember) {
		// Wildcards never match AllMember coordinates, multi-level members or a selected value
		// equal to ALL_MEMBER.
		return !isAllMemberCoordinate
				&& coordinateLevelMember != null
				&& !coordinateLevelMember.isMultiLevel()
				&& !coordinateLevelMember.getSelectedLevelMemberValue().equals(ALL_MEMBER)
				&& this.isWildcardLevelMatch(coordinate);
	}

	/**
	 * Checks if this scope applies to the target level member.
	 * @param levelMember the target level member.
	 * @return whether the scope applies to the target level member.
	 */
	public boolean appliesTo(final ScopeLevelMemberLookupPPDTO levelMember) {
		if (levelMember == null) {
			return false;
		}
		// With no members, a non-inclusive operator matches every level member and an inclusive
		// one matches none.
		if (this.levelMembers.isEmpty()) {
			return !this.operator.isInclusive();
		}

		final String selectedLevelMemberValue = levelMember.getSelectedLevelMemberValue();
		return switch (operator) {
			case EQUAL -> {
				if (levelMember.isMultiLevel()) {
					yield matchesMultiLevelPath(levelMember);
				}
				yield this.includesLevelMember(selectedLevelMemberValue);
			}
			case NOT_EQUAL -> {
				// NOT_EQUAL never matches a wildcard value or a member from a different level,
				// even if no listed member includes it.
				yield !WILDCARD.equals(selectedLevelMemberValue)
						&& levelMember.getSelectedLevelName().equals(selectedLevelName)
						&& this.levelMembers.stream().noneMatch(
								lm -> lm.includes(selectedLevelMemberValue)
					);
			}
			// Total operators match only the ALL member value, whatever members are listed.
			case TOTAL_EQUALS, TOTAL_EXCEPT -> ALL_MEMBER.equals(selectedLevelMemberValue);
			// A null operator fails the switch itself with a NullPointerException before this
			// branch.
			default ->
					throw new RuntimeException(String.format("No function defined to match level member for operator %s", operator));
		};
	}

	/**
	 * Check if the target coordinate matches any of this scope's multi-level members.
	 * @param levelMember the target coordinate.
	 * @return whether the coordinate matches any of this scope's multi-level members.
	 */
	private boolean matchesMultiLevelPath(final ScopeLevelMemberLookupPPDTO levelMember) {
		for (final ScopeLevelMemberLookupPPDTO member : this.levelMembers) {
			if (member.matchesMultiLevelMember(levelMember)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the target coordinate matches any of this scope's multi-level members having an
	 * 'AllMember' in its path.
	 * @param coordinate the target coordinate.
	 * @return whether the coordinate matches any of this scope's multi-level members having an
	 * 		'AllMember' in its path.
	 */
	private boolean matchesAllMemberLeafAtParentCoordinate(final ACoordinate<?> coordinate) {
		// Coordinates that already carry the selected level are handled by the other branches, not
		// by this parent-path check.
		if (coordinate.containsLevel(this.selectedLevelName)) {
			return false;
		}
		for (final ScopeLevelMemberLookupPPDTO member : levelMembers) {
			if (member.isMultiLevel()
					&& member.isAllMember()
					&& matchesParentPairs(member, coordinate)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesParentPairs(
			final ScopeLevelMemberLookupPPDTO member,
			final ACoordinate<?> coordinate
	) {
		// Stays false unless at least one parent level of the path is present on the coordinate,
		// so a path sharing no level with it never matches.
		boolean matchedParent = false;
		for (final Map.Entry<String, String> parentPair : member.getLevelMemberPairs().entrySet()) {
			final String parentLevelName = parentPair.getKey();
			if (parentLevelName.equals(member.getSelectedLevelName())) {
				// The member's own selected level is skipped; only its parent levels are compared.
				continue;
			}
			final String coordinateValue = coordinate.getMemberValue(parentLevelName);
			if (coordinateValue == null) {
				continue;
			}
			matchedParent = true;
			// A parent value matches if it is the wildcard, equals the coordinate value, or is
			// ALL_MEMBER while the coordinate is sliced at the default member.
			if (!WILDCARD.equals(parentPair.getValue())
					&& !parentPair.getValue().equals(coordinateValue)
					&& !matchesSlicedAllMember(parentPair.getValue(), coordinate, parentLevelName)) {
				return false;
			}
		}
		return matchedParent;
	}

	private static boolean matchesSlicedAllMember(
			final String scopeMemberValue,
			final ACoordinate<?> coordinate,
			final String levelName) {
		// Only an ALL_MEMBER scope value can stand for a coordinate sliced at its default member.
		if (!ALL_MEMBER.equals(scopeMemberValue)) {
			return false;
		}
		final ScopeLevelMemberLookupPPDTO coordinateLevelMember = coordinate.getScopeLevelMemberForSelectedLevel(levelName);
		return coordinateLevelMember != null && coordinateLevelMember.isSlicedAtDefaultMember();
	}

	/**
	 * @return a boolean describing whether the scope is aggregated.
	 */
	@JsonIgnore
	public boolean isAggregated() {
		return this.operator.isAggregated();
	}

	/**
	 * @return whether the scope is inclusive.
	 */
	@JsonIgnore
	public boolean isInclusive() {
		return this.operator.isInclusive();
	}

	/**
	 * @return whether the scope contains multiple level members.
	 */
	@JsonIgnore
	public boolean containsMultipleLevelMembers() {
		return this.levelMembers.size() > 1;
	}

	/**
	 * @return the unique level member.
	 */
	@JsonIgnore
	public ScopeLevelMemberLookupPPDTO getUniqueSelectedLevelMember() {
		// Throws for an empty list as well as for several members.
		if (this.levelMembers.size() != 1) {
			throw new LimitsRuntimeException("Cannot get unique selected level member when multiple level members are defined");
		}
		return this.levelMembers.get(0);
	}

	/**
	 * Loads the member paths of the scope's level members.
	 *
	 * @return the list of member paths.
	 */
	@JsonIgnore
	public List<List<String>> getLevelMemberPaths() {
		return this.levelMembers.stream()
				.map(ScopeLevelMemberLookupPPDTO::toMemberPath)
				.collect(Collectors.toList());
	}

	/**
	 * @return the list of level member values on the selected level.
	 */
	@JsonIgnore
	public List<String> getSelectedLevelMemberValues() {
		return this.levelMembers.stream()
				.map(ScopeLevelMemberLookupPPDTO::getSelectedLevelMemberValue)
				.collect(Collectors.toList());
	}

	@JsonIgnore
	public boolean isDefinedAtAllMember() {
		if (this.isDefinedAtAllMember == null) {
			this.isDefinedAtAllMember = computeIsAtAllMember(this.levelMembers, this.operator);
		}
		return this.isDefinedAtAllMember;
	}

	private static boolean computeIsAtAllMember(final List<ScopeLevelMemberLookupPPDTO> levelMembers,
												final ScopeValueOperator operator) {
		// An empty member list is never at the AllMember, even with an aggregated operator. Any
		// non-empty list counts when the operator is aggregated. Otherwise only a single AllMember
		// member counts, so two AllMember entries give false.
		if (levelMembers.isEmpty()) {
			return false;
		}
		if (operator.isAggregated()) {
			return true;
		}
		if (levelMembers.size() == 1) {
			return levelMembers.get(0).isAllMember();
		}
		return false;
	}

	/**
	 * Check that the coordinate level at this scope allow the scope to extends the parent
	 * aggregation.
	 * @param coordinate the coordinate for which we check parent.
	 * @return a boolean describing whether the coordinate level contributes to the parent.
	 */
	public boolean mayContributeToParent(final ACoordinate<?> coordinate) {
		final Collection<ScopeLevelMemberLookupPPDTO> coordinateLevelMembers =
				coordinate.getLevelMembersByLevelName().values();
		// A coordinate with no level members never contributes to a parent.
		if (coordinateLevelMembers.isEmpty()) {
			return false;
		}
		final String levelMember = coordinate.getMemberValue(selectedLevelName);
		return isContributingLevelMember(levelMember) || this.isWildcardLevelMatch(coordinate);
	}

	/**
	 * @param levelMember a level member value.
	 * @return a boolean describing whether any of the scope's level members includes the value.
	 */
	public boolean includesLevelMember(final String levelMember) {
		for (final ScopeLevelMemberLookupPPDTO scopeLevelMemberLookupPPDTO : levelMembers) {
			if (scopeLevelMemberLookupPPDTO.includes(levelMember)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A level member is contributing if it is included by an EQUAL or TOTAL_EQUALS scope, or
	 * not included by a NOT_EQUAL or TOTAL_EXCEPT scope.
	 *
	 * @param levelMember A level member.
	 * @return a boolean describing whether the level member contributes to this scope.
	 */
	public boolean isContributingLevelMember(final String levelMember) {
		return switch (operator) {
			case EQUAL, TOTAL_EQUALS -> includesLevelMember(levelMember);
			case NOT_EQUAL, TOTAL_EXCEPT -> !includesLevelMember(levelMember);
			default -> throw new LimitsRuntimeException("Unknown scope value operator " + operator);
		};
	}

	/**
	 * Checks if this scope contains a wildcard and contributes at the specified coordinate.
	 * @param coordinate the target coordinate.
	 * @return whether this scope contains a wildcard and contributes at the specified coordinate.
	 */
	public boolean isWildcardLevelMatch(final ACoordinate<?> coordinate) {
		// Requires the coordinate to carry the selected level; a wildcard alone is not enough.
		return this.isWildcard() && coordinate.containsLevel(this.selectedLevelName);
	}

	private boolean isWildcard() {
		if (this.isWildcard == null) {
			for (final ScopeLevelMemberLookupPPDTO levelMember : levelMembers) {
				if (levelMember.includes(WILDCARD)) {
					this.isWildcard = true; // one wildcard in list is enough
				}
			}
			// Reached with null when the list is empty or no member includes the wildcard; the
			// result is cached as false.
			if (this.isWildcard == null) {
				this.isWildcard = false;
			}
		}

		return this.isWildcard;
	}

}
