package com.ixdaro.limits.core.shared.model.limit;

import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.GREATER_THAN;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.LESS_THAN;

import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.ixdaro.limits.core.shared.model.scope.ScopeCompatibilityResult;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLocationLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLookupPPDTO;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A limit as the Limits server sends it in its events.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SimpleLimit implements Comparable<SimpleLimit> {

	private String limitId;
	private String kpiName;
	/** "Greater Than", "Less Than", ... */
	private String kpiType;
	/** The workflow status of the limit, null when it has none. */
	private String limitStatus;
	@Builder.Default
	private StatusActionFlags statusActionFlags = new StatusActionFlags();
	private ScopeLookupPPDTO scope;
	private double limitGoal;
	/** The warning threshold, as a percentage of the goal. */
	private double warningThreshold;
	private boolean absoluteValueIndicator;
	/** The first day of the limit, null when open. */
	private LocalDate startDate;
	/** The last day of the limit, null when open. */
	private LocalDate endDate;
	private int precedence;
	/** Whether the limit only contributes to a parent limit at the evaluated location. */
	private boolean contributor;

	/**
	 * @param date a date.
	 * @return whether the date is within the start and end dates of the limit.
	 */
	public boolean appliesToDate(final LocalDate date) {
		// Both bounds are inclusive, and a null bound leaves that side open. A limit whose start
		// and end are the same day applies on that day only.
		return (startDate == null || !date.isBefore(startDate)) && (endDate == null || !date.isAfter(endDate));
	}

	public ScopeCompatibilityResult isCompatibleWithLocation(final ACoordinate<?> coordinate,
			final boolean isUsingExplicitLocationScopes) {
		// The scope must be set, or this call fails.
		return scope.validAtCoordinate(coordinate, isUsingExplicitLocationScopes);
	}

	/**
	 * @return the selected member values of the scope's level members.
	 */
	@JsonIgnore
	public Set<String> getExplicitMembers() {
		// The result is a set, so a member value selected in several locations appears once.
		return scope.getScopeLocations()
				.stream()
				.map(ScopeLocationLookupPPDTO::getLevelMembers)
				.flatMap(levelMembers -> levelMembers.stream().map(ScopeLevelMemberLookupPPDTO::getSelectedLevelMemberValue))
				.collect(Collectors.toSet());
	}

	/**
	 * @return the goal, as a KPI GOAL cell holds it.
	 */
	@JsonIgnore
	public Double getFormattedGoal() {
		return limitGoal;
	}

	/**
	 * @param exposure the exposure the limit applies to.
	 * @return the KPI status: 1 ok, 0 warning, -1 breach; null for another KPI type.
	 */
	public Integer getLimitStatus(final double exposure) {
		final double value = absoluteValueIndicator ? Math.abs(exposure) : exposure;
		// The warning level is a share of the goal. For example, goal 100 and threshold 80 give a
		// warning level of 80.
		final double warning = limitGoal * warningThreshold / 100;
		// The switch throws a NullPointerException when kpiType is null, so only limits that have
		// a type may be evaluated.
		return switch (kpiType) {
			// Above the goal is a breach, above the warning level is a warning, and anything else
			// is ok. A threshold of 0 never warns. For example, exposure -85 with the absolute
			// value flag gives 85, which is not above 100 but is above 80, so the status is 0.
			case GREATER_THAN -> value > limitGoal ? -1 : warningThreshold > 0 && value > warning ? 0 : 1;
			case LESS_THAN -> value < limitGoal ? -1 : warningThreshold > 0 && value < warning ? 0 : 1;
			default -> null;
		};
	}

	/**
	 * The better limit, that is the one of higher precedence, sorts first.
	 */
	@Override
	public int compareTo(final SimpleLimit other) {
		// The arguments are reversed so that an ascending sort puts precedence 4 before precedence
		// 1.
		return Integer.compare(other.precedence, precedence);
	}

	/**
	 * The flags of the workflow status of a limit.
	 */
	@Data
	public static class StatusActionFlags {
		private boolean kpiVisible;
		private boolean pending;
		private boolean inactive;
	}

}
