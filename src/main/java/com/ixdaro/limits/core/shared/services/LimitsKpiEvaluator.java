/*
 * Picks the limit that applies to a location on a date and turns it into a KPI result: the raw
 * measure, a status code or the formatted goal. The constructor derives lookup structures from the
 * limit list: level names, explicit members, limits grouped by explicit member set, and limit ids
 * keyed by level name and explicit member value. getBestLimit uses them in order: exact member-set
 * match, else all limits, then removal of explicit-member conflicts, a precedence sort and a scan
 * for the best compatible limit or a parent contributor. Some results are kept in bestLimitsByKey
 * until clearBestLimitsCache is called. retrieveCalculatedMeasureResult is a separate path that
 * reads the goal, warning threshold or absolute-value indicator of the top-ranked compatible
 * limit.
 */
package com.ixdaro.limits.core.shared.services;

import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.BEST_FIT_COMPATIBLE_LIMIT_TEMPLATE;
import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.CONTRIBUTE_TO_PARENT_LIMIT_TEMPLATE;
import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.EVALUATING_KPI_TEMPLATE;
import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.UNKNOWN_KPI_STATEMENT_TEMPLATE;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.ABSOLUTE_VALUE_IND;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.GREATER_THAN;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.KPI_GOAL_STATEMENT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.KPI_STATUS_STATEMENT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.KPI_TECHNICAL_MEASURE;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.KPI_VALUE_STATEMENT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.LESS_THAN;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.LOWER_LIMIT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.UPPER_LIMIT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.WARNING_THRESHOLD;

import com.ixdaro.limits.core.shared.cache.LimitLevelDescriptionCache;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;
import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.limits.core.shared.model.scope.ScopeCompatibilityResult;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLocationLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeValueOperator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * Evaluates KPIs for Active Limits. The KPI evaluator is stateful, as it caches the best limits found
 * per location and date.
 */
@Slf4j
@Data
public class LimitsKpiEvaluator {

	protected List<SimpleLimit> limits;
	protected Set<String> limitLevels;
	protected Set<String> explicitMembers;

	protected String kpiStatementType;
	protected String limitKpiType;
	protected Double defaultValue;
	protected String retrievalType;

	protected boolean isUsingExplicitLocationScopes;
	/**
	 * A null value means the flag is not yet computed; isUsingAdvancedScopes fills it on its first
	 * call and reuses it afterwards.
	 */
	protected Boolean isUsingAdvancedScopes;

	/**
	 * Keyed by each limit's explicit member set, so a lookup with a location's coordinate members
	 * hits only when the two sets are equal.
	 */
	protected Map<Set<String>, List<SimpleLimit>> limitsByExplicitMembers;
	/**
	 * Entries are written only for a single exact member-set match and for a contributor fallback;
	 * other searches run again on every call.
	 */
	protected Map<BestLimitCacheKey, SimpleLimit> bestLimitsByKey = new HashMap<>();
	protected Map<ExplicitScopeLevelMemberKey, List<String>> limitIdsByExplicitScopeLevelMemberKey =
			new HashMap<>();

	protected LimitLevelDescriptionCache	limitLevelDescriptionCache;

	/**
	 * Instantiates a {@link LimitsKpiEvaluator}, which can be used to evaluate a KPI at a location.
	 */
	public LimitsKpiEvaluator(
			final List<SimpleLimit> limits,
			final String kpiStatementType,
			final String limitKpiType,
			final Double defaultValue,
			final String retrievalType,
			final boolean isUsingExplicitLocationScopes
	) {
		this.limits = limits;
		this.kpiStatementType = kpiStatementType;
		this.limitKpiType = limitKpiType;
		this.defaultValue = defaultValue;
		this.retrievalType = retrievalType;
		this.isUsingExplicitLocationScopes = isUsingExplicitLocationScopes;

		// The union of scope level names across all limits, used to build the level description
		// cache below.
		limitLevels = limits.stream()
				.map(SimpleLimit::getScope)
				.map(ScopeLookupPPDTO::getScopeLevelNames)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());

		explicitMembers = buildExplicitMembers(limits);

		// Collectors.groupingBy throws NullPointerException if getExplicitMembers returns null for
		// any limit.
		limitsByExplicitMembers = limits.stream().collect(Collectors.groupingBy(SimpleLimit::getExplicitMembers));

		limitIdsByExplicitScopeLevelMemberKey = buildExplicitScopeLevelMemberMapping(limits);

		limitLevelDescriptionCache = new LimitLevelDescriptionCache(limitLevels);
	}

	public Object evaluateKpi(
			final ACoordinate<?> currentLocation,
			final LocalDate asOfDate,
			final Object underlyingMeasure
	) {
		// Returns null when the coordinate reports that it holds none of the explicit members
		// collected in the constructor.
		if (currentLocation.doesNotContainAnyMember(explicitMembers)) {
			return null;
		}

		// Value statements skip the limit search, so the measure passes through even when no limit
		// fits the location.
		if (kpiStatementType.equals(KPI_VALUE_STATEMENT)) {
			return underlyingMeasure;
		}

		SimpleLimit limit = getBestLimit(currentLocation, asOfDate);

		// With no limit, the result is the default value when set, otherwise null, because value
		// statements have already returned.
		if (limit == null) {
			return defaultValueOrUnderlyingMeasure(underlyingMeasure);
		}

		// The string form is used only in the debug log below.
		String exposureValue = castExposureValue(underlyingMeasure);

		log.debug(
				EVALUATING_KPI_TEMPLATE,
				currentLocation,
				limit.getFormattedGoal(),
				exposureValue,
				limits);

		// An unknown statement type throws only after a limit was found; with no limit, the
		// default branch above answers first.
		return switch (kpiStatementType) {
			case KPI_STATUS_STATEMENT -> getLimitStatus(limit, underlyingMeasure);
			case KPI_GOAL_STATEMENT -> limit.getFormattedGoal();
			default -> throw new LimitsRuntimeException(
					String.format(
							UNKNOWN_KPI_STATEMENT_TEMPLATE,
							kpiStatementType,
							KPI_STATUS_STATEMENT,
							KPI_GOAL_STATEMENT
					)
			);
		};
	}

	/**
	 * A non-null default takes priority over the measure itself.
	 */
	private Object defaultValueOrUnderlyingMeasure(final Object underlyingMeasure) {
		if (defaultValue != null) {
			return defaultValue;
		} else if (kpiStatementType.equals(KPI_VALUE_STATEMENT)) {
			return underlyingMeasure;
		} else {
			return null;
		}
	}

	public SimpleLimit getBestLimit(
			final ACoordinate<?> location,
			final LocalDate date
	) {
		BestLimitCacheKey bestLimitCacheKey = new BestLimitCacheKey(date, location);

		SimpleLimit cachedBestFit = bestLimitsByKey.get(bestLimitCacheKey);

		if (cachedBestFit != null) {
			log.debug("Returning cached best fit limit: {}", cachedBestFit);
			return cachedBestFit;
		}

		List<SimpleLimit> limitsToCheck = new ArrayList<>();

		// Exact lookup: the location's full member set must equal a limit's explicit member set.
		List<SimpleLimit> bestLimits = limitsByExplicitMembers.get(location.getCoordinateMembers());

		if (bestLimits != null && !bestLimits.isEmpty()) {
			// A lone group member that applies on the date is returned and cached without any
			// compatibility check. For example, location members {A, B} and one limit with
			// explicit members {A, B} return that limit at once.
			if (bestLimits.size() == 1 && bestLimits.getFirst().appliesToDate(date)) {
				bestLimitsByKey.put(bestLimitCacheKey, bestLimits.getFirst());

				return bestLimits.getFirst();
			} else {
				// A lone group member that does not apply on the date still becomes the only
				// candidate, so the search then finds nothing instead of widening to all limits.
				limitsToCheck = new ArrayList<>(bestLimits);
			}
		}

		// Only when no group matches does the search widen to every limit.
		if (limitsToCheck.isEmpty()) {
			limitsToCheck = new ArrayList<>(limits);
		}

		removeLimitsNotApplicableToExplicitLocation(location, limitsToCheck);

		// Highest precedence first, because pickBetterLimit keeps the earlier limit on a compareTo
		// tie, so precedence breaks ties.
		limitsToCheck.sort(Comparator.comparing(SimpleLimit::getPrecedence).reversed());

		BestFitSearchResult searchResult = findBestFitAndContributor(location, date, limitsToCheck);

		// A contributor is used only when no compatible limit exists. It is flagged so that
		// getLimitStatus returns null for it, and the flag is set on the builder copy made during
		// the search.
		if (searchResult.bestFit() == null && searchResult.limitContributor() != null) {
			searchResult.limitContributor().setContributor(true);
			bestLimitsByKey.put(bestLimitCacheKey, searchResult.limitContributor());
			return searchResult.limitContributor();
		}
		return searchResult.bestFit();
	}

	private BestFitSearchResult findBestFitAndContributor(
			final ACoordinate<?> location,
			final LocalDate date,
			final List<SimpleLimit> limitsToCheck
	) {
		SimpleLimit bestFit = null;
		SimpleLimit limitContributor = null;

		for (SimpleLimit limit : limitsToCheck) {
			if (!limit.appliesToDate(date)) {
				continue;
			}
			// Each candidate is a builder copy, and the copy is what gets returned and, for
			// contributors, cached.
			SimpleLimit limitClone = limit.toBuilder().build();
			ScopeCompatibilityResult compatibilityResult = limitClone.isCompatibleWithLocation(
					location,
					isUsingExplicitLocationScopes
			);
			if (compatibilityResult.isCompatible()) {
				bestFit = pickBetterLimit(
						bestFit,
						limitClone,
						BEST_FIT_COMPATIBLE_LIMIT_TEMPLATE,
						location
				);
			} else if (isUsingAdvancedScopes() && limitClone.getScope().mayContributeToParent(location)) {
				limitContributor = pickBetterLimit(
						limitContributor,
						limitClone,
						CONTRIBUTE_TO_PARENT_LIMIT_TEMPLATE,
						location
				);
			}
		}
		return new BestFitSearchResult(bestFit, limitContributor);
	}

	private SimpleLimit pickBetterLimit(
			final SimpleLimit current,
			final SimpleLimit candidate,
			final String logTemplate,
			final ACoordinate<?> location
	) {
		// The lower compareTo result wins. On a tie (candidate.compareTo(current) == 0) the
		// current limit stays, so list order decides.
		if (current != null && candidate.compareTo(current) >= 0) {
			return current;
		}
		log.debug(logTemplate, candidate, location);
		return candidate;
	}

	protected void removeLimitsNotApplicableToExplicitLocation(
			final ACoordinate<?> location,
			final List<SimpleLimit> limitsToCheck
	) {
		// Acts only for locations defined at an explicit member; otherwise the list is left
		// unchanged.
		if (location.isDefinedAtExplicitMember()) {
			// Limit ids must be unique within limitsToCheck, since Collectors.toMap throws
			// IllegalStateException on a duplicate key.
			Map<String, SimpleLimit> finalLimitsToCheckById = limitsToCheck.stream()
					.collect(Collectors.toMap(SimpleLimit::getLimitId, Function.identity()));

			Set<String> limitIdsToRemove = new HashSet<>();

			location.getLevelMembersByLevelName().forEach((levelName, levelMember) -> {
				if (levelMember.isExplicitLevelMember()) {
					List<String> limitIds = limitIdsByExplicitScopeLevelMemberKey.get(
							new ExplicitScopeLevelMemberKey(levelName, levelMember.getSelectedLevelMemberValue())
					);

					// Ids indexed for this level and member but not in the current candidate list
					// map to null and are dropped. Candidates not indexed under the location's key
					// are never examined here.
					List<SimpleLimit> limitsForLocation = limitIds != null ?
							limitIds.stream()
									.map(finalLimitsToCheckById::get)
									.filter(Objects::nonNull)
									.collect(Collectors.toList()) :
							Collections.emptyList();

					for (SimpleLimit limit : limitsForLocation) {
						ScopeLocationLookupPPDTO scopeLocation = limit.getScope().getLocationForLevelName(levelName);

						// Only EQUAL locations on the same level can exclude a limit. A
						// multi-member location is dropped when it lacks the location's value, and
						// a single explicit member is dropped when it differs from that value.
						if (scopeLocation.getSelectedLevelName().equals(levelName) &&
								scopeLocation.getOperator() == ScopeValueOperator.EQUAL) {

							String selectedLevelMemberValue = levelMember.getSelectedLevelMemberValue();

							if (scopeLocation.containsMultipleLevelMembers()) {
								if (!scopeLocation.getSelectedLevelMemberValues()
										.contains(levelMember.getSelectedLevelMemberValue())) {
									limitIdsToRemove.add(limit.getLimitId());
								}
							} else {
								ScopeLevelMemberLookupPPDTO uniqueSelectedLevelMember = scopeLocation.getUniqueSelectedLevelMember();
								if (uniqueSelectedLevelMember.isExplicitLevelMember() &&
										!uniqueSelectedLevelMember.getSelectedLevelMemberValue().equals(selectedLevelMemberValue)) {
									limitIdsToRemove.add(limit.getLimitId());
								}
							}
						}
					}
				}
			});

			// Removal happens after the traversal, by id, so the map iteration above never sees a
			// changing list.
			limitsToCheck.removeIf(l -> limitIdsToRemove.contains(l.getLimitId()));
		}
	}

	/**
	 * Returns null for a null measure or a contributor limit, throws for non-numeric values, and
	 * otherwise delegates the comparison to the limit using the measure as a double.
	 */
	public Integer getLimitStatus(final SimpleLimit limit, final Object underlyingMeasureValue) {
		if (underlyingMeasureValue == null) {
			return null;
		}
		if (limit.isContributor()) {
			return null;
		}
		if (
				!(underlyingMeasureValue instanceof Number underlyingMeasureNumberValue
				)
		) {
			throw new LimitsRuntimeException(
					String.format(
							"Non-numeric measure values (%s) are currently not handled",
							underlyingMeasureValue.getClass().getName()
					)
			);
		}

		return limit.getLimitStatus(underlyingMeasureNumberValue.doubleValue());
	}

	/**
	 * Converts the provided value into a string, printing the contents of arrays.
	 *
	 * @param underlyingMeasure The value to translate into a string.
	 * @return A string representation of the provided value.
	 */
	private String castExposureValue(final Object underlyingMeasure) {
		// Arrays are printed element by element, for example [1, 2], because String.valueOf on an
		// array gives only its type and hash.
		return switch (underlyingMeasure) {
			case final Number[] numbers -> Arrays.toString(numbers);
			case final Object[] objects -> Arrays.toString(objects);
            case null, default -> String.valueOf(underlyingMeasure);
        };
	}

	/**
	 * Collects builder copies of limits that apply on the date and are compatible, sorts them by
	 * natural order, and reads a field of the first one chosen by retrievalType. With no
	 * compatible limit the result is defaultValue.
	 */
	public Object retrieveCalculatedMeasureResult(
	 		final ACoordinate<?> currentLocation,
			final LocalDate asOfDate
	) {
		List<SimpleLimit> compatibleLimits = limits.stream()
				.map(l -> l.toBuilder().build())
				.filter(limit -> limit.appliesToDate(asOfDate))
				.filter(limit -> {
					ScopeCompatibilityResult compatibilityResult = limit.isCompatibleWithLocation(
							currentLocation,
							isUsingExplicitLocationScopes
					);
					return compatibilityResult.isCompatible();
				})
				.collect(Collectors.toList());

		Object value = defaultValue;

		if (!compatibleLimits.isEmpty()) {
			Collections.sort(compatibleLimits);

			SimpleLimit firstLimit = compatibleLimits.getFirst();

			double limitGoal = firstLimit.getLimitGoal();

			// Switching on a String throws NullPointerException if retrievalType is null, but only
			// when a compatible limit exists.
			switch (retrievalType) {
				case LOWER_LIMIT:
					value = limitGoal;
					break;
				case UPPER_LIMIT:
					throw new UnsupportedOperationException(
							"This retrieval type is not supported and should be removed."
					);
				case WARNING_THRESHOLD:
					double warningThreshold = firstLimit.getWarningThreshold();
					value = warningThreshold;

					switch (limitKpiType) {
						case GREATER_THAN:
							// A zero threshold on a greater-than KPI becomes 100.0, so a threshold
							// of 0 yields 100.0 while 80 yields 80.0.
							if (warningThreshold == 0) {
								value = 100.0;
							}
							break;
						case LESS_THAN:
							value = warningThreshold;
							break;
						case KPI_TECHNICAL_MEASURE:
							value = warningThreshold;
							break;
						default:
							// An unrecognised KPI type returns null rather than the default value.
							log.warn("Cannot evaluate warning for KPI Type: " + limitKpiType);
							return null;
					}
					break;
				case ABSOLUTE_VALUE_IND:
					value = firstLimit.isAbsoluteValueIndicator();
					break;
				// An unrecognised retrieval type leaves the default value in place.
				default:
			}
		}

		return value;
	}

	/**
	 * Computed once from all limits' scopes and stored in the field for later calls.
	 */
	public boolean isUsingAdvancedScopes() {
		if (isUsingAdvancedScopes == null) {
			isUsingAdvancedScopes = limits.stream()
					.map(SimpleLimit::getScope)
					.anyMatch(ScopeLookupPPDTO::isAdvancedScope);
		}

		return isUsingAdvancedScopes;
	}

	/**
	 * Returns an empty set as soon as any location of any limit is aggregated or not inclusive,
	 * discarding members already added. For example, limit A inclusive on X and Y plus limit B
	 * aggregated gives an empty set, while A alone gives {X, Y}.
	 */
	public Set<String> buildExplicitMembers(final Collection<SimpleLimit> limits) {
		Set<String> explicitlyDefinedMembers = new HashSet<>();

		for (SimpleLimit limit : limits) {
			for (ScopeLocationLookupPPDTO scopeLocation : limit.getScope().getScopeLocations()) {
				if (scopeLocation.isAggregated()) {
					return Collections.emptySet();
				}
				if (scopeLocation.isInclusive()) {
					for (ScopeLevelMemberLookupPPDTO levelMember : scopeLocation.getLevelMembers()) {
						explicitlyDefinedMembers.add(levelMember.getSelectedLevelMemberValue());
					}
				} else {
					return Collections.emptySet();
				}
			}
		}

		return explicitlyDefinedMembers;
	}

	/**
	 * Maps each level name and explicit member value to the ids of limits naming it. Aggregated
	 * locations are skipped, and a limit is added once per matching member, so a repeated member
	 * repeats its id.
	 */
	public Map<ExplicitScopeLevelMemberKey, List<String>> buildExplicitScopeLevelMemberMapping(
			final List<SimpleLimit> limits
	) {
		Map<ExplicitScopeLevelMemberKey, List<String>> limitIdsByKey = new HashMap<>();
		for (SimpleLimit limit : limits) {
			for (ScopeLocationLookupPPDTO scopeLocation : limit.getScope().getScopeLocations()) {
				if (!scopeLocation.isAggregated()) {
					for (ScopeLevelMemberLookupPPDTO levelMember : scopeLocation.getLevelMembers()) {
						if (levelMember.isExplicitLevelMember()) {
							ExplicitScopeLevelMemberKey key = new ExplicitScopeLevelMemberKey(
									scopeLocation.getSelectedLevelName(),
									levelMember.getSelectedLevelMemberValue()
							);
							limitIdsByKey.computeIfAbsent(key, unused -> new ArrayList<>()).add(limit.getLimitId());
						}
					}
				}
			}
		}
		return limitIdsByKey;
	}

	public void clearBestLimitsCache() {
		// Without this call the cache keeps one entry per distinct date and location pair it has
		// stored.
		bestLimitsByKey.clear();
	}

	/**
	 * The best compatible limit, and the best limit that may contribute to a parent limit.
	 */
	private record BestFitSearchResult(SimpleLimit bestFit, SimpleLimit limitContributor) {}

	/**
	 * Equality uses the date and ACoordinate.equals, so cache hits depend on how coordinates
	 * compare.
	 */
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class BestLimitCacheKey {
		private final LocalDate asOfDate;
		private final ACoordinate<?> location;
	}

	/**
	 * Index key pairing a level name with an explicit member value, used to find limits naming a
	 * location's member.
	 */
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class ExplicitScopeLevelMemberKey {
		private final String levelName;
		private final String selectedLevelMemberValue;
	}
}
