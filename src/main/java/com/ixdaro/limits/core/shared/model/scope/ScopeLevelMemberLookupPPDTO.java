package com.ixdaro.limits.core.shared.model.scope;

import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.ALL_MEMBER;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.WILDCARD;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of one member of one hierarchy, as the ordered path of its (level, member) pairs, top level
 * first. The selected level and member are the last pair.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode
public class ScopeLevelMemberLookupPPDTO implements Serializable {

	@Serial
	private static final long serialVersionUID = 5166297364931297154L;

	/**
	 * The member value of each level of the path, top level first.
	 */
	protected LinkedHashMap<String, String> levelMemberPairs = new LinkedHashMap<>();

	protected boolean slicedAtDefaultMember;

	protected boolean totalOfSlicingHierarchyLevels;

	/**
	 * Creates a single-level member.
	 *
	 * @param levelName The name of the level.
	 * @param levelMember The member value at that level.
	 */
	public ScopeLevelMemberLookupPPDTO(final String levelName, final String levelMember) {
		levelMemberPairs.put(levelName, levelMember);
	}

	/**
	 * Appends a level to the path of this member.
	 *
	 * @param pair The (level, member) pair to append.
	 */
	public void addLevelMemberPair(final ScopeLevelMemberPairLookupPPDTO pair) {
		// A level that is already in the path gets its new value but keeps its place. It does not
		// become the selected level.
		levelMemberPairs.put(pair.levelName(), pair.memberValue());
	}

	@JsonIgnore
	public String getSelectedLevelName() {
		// Insertion order makes the last pair the selected one. An empty path gives null.
		return levelMemberPairs.isEmpty() ? null : levelMemberPairs.lastEntry().getKey();
	}

	@JsonIgnore
	public String getSelectedLevelMemberValue() {
		return levelMemberPairs.isEmpty() ? null : levelMemberPairs.lastEntry().getValue();
	}

	@JsonIgnore
	public String getCoordinateLevelName() {
		return getSelectedLevelName();
	}

	@JsonIgnore
	public boolean isMultiLevel() {
		return levelMemberPairs.size() > 1;
	}

	@JsonIgnore
	public boolean isAllMember() {
		return ALL_MEMBER.equals(getSelectedLevelMemberValue());
	}

	@JsonIgnore
	public boolean isExplicitLevelMember() {
		// An empty path has a null selected value, which counts as explicit because it is neither
		// the wildcard nor the all member.
		return !WILDCARD.equals(getSelectedLevelMemberValue()) && !isAllMember();
	}

	/**
	 * @param member a member value.
	 * @return whether the selected member value is this value.
	 */
	public boolean includes(final String member) {
		// A null member never matches.
		return getSelectedLevelMemberValue() != null && getSelectedLevelMemberValue().equals(member);
	}

	/**
	 * @param other a multi-level member.
	 * @return whether each level of this member is in the other one with the same value, or is the
	 *     wildcard.
	 */
	public boolean matchesMultiLevelMember(final ScopeLevelMemberLookupPPDTO other) {
		for (final Map.Entry<String, String> pair : levelMemberPairs.entrySet()) {
			// Only the levels of this member are checked, and levels that only the other member
			// has are ignored. A level missing from the other member fails unless it is the
			// wildcard here.
			if (!WILDCARD.equals(pair.getValue())
					&& !pair.getValue().equals(other.getLevelMemberPairs().get(pair.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the member values of the path, top level first.
	 */
	public List<String> toMemberPath() {
		// The list is a copy, so changing it leaves the path as it is.
		return new ArrayList<>(levelMemberPairs.values());
	}

	/**
	 * @return the "level=member" pairs of the path.
	 */
	public String toScopeString() {
		// Pairs are joined in path order, as in
		// "ALL@Booking@Booking=AllMember,Desk@Booking@Booking=DeskA". An empty path gives "".
		return levelMemberPairs.entrySet()
				.stream()
				.map(pair -> pair.getKey() + "=" + pair.getValue())
				.collect(Collectors.joining(","));
	}

}
