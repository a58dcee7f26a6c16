/*
 * Answers HTTP POST requests for the best matching limit of a KPI at a location given as a map of
 * level names to member values. The cached limits for the KPI drive each step: their scope fills
 * in missing levels, and an evaluator is taken from the evaluator cache or built and stored there.
 * The location then becomes a coordinate, and the as-of date is split off from it before the
 * evaluator picks the best limit. A missing KPI, date member or best limit ends in a
 * LimitsRuntimeException.
 */
package com.ixdaro.limits.autoconfigure.rest;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.ATOTI_LIMITS_REST_SERVICES_PREFIX;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.ALL_MEMBER;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.KPI_STATUS_STATEMENT;

import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.autoconfigure.service.api.ILocationToCoordinateConverter;
import com.ixdaro.limits.autoconfigure.service.impl.EvaluatorCacheKey;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;

import java.time.LocalDate;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(ATOTI_LIMITS_REST_SERVICES_PREFIX)
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@RequiredArgsConstructor
public class SimpleLimitRetrievalController {

  ILimitCacheService limitCacheService;
  ILocationToCoordinateConverter coordinateProvider;
  ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache;
  LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties;

  @PostMapping("/limit/{kpiName}")
  public SimpleLimit getLimitForKpiAndLocation(
      @PathVariable("kpiName") final String kpiName,
      @RequestBody final Map<String, String> location
  ) {
    // Fetch the limits matching the given kpiName
    var limits = this.limitCacheService.getLimitsByKpiName(kpiName);
    // The KPI type and scope are read from the first limit only, so this guard keeps get(0) from
    // failing on an empty list.
    if (limits.isEmpty()) {
      throw new LimitsRuntimeException("No limits found for KPI: " + kpiName);
    }
    // Make sure the given location contains a value for every scope location defined.
    // It needs to contain the AllMember of a level to be considered valid
    var kpiType = limits.get(0).getKpiType();
    var scope = limits.get(0).getScope();
    // Fills gaps in the request body map itself. If the selected level of a scope location is
    // absent, its all-member level name is mapped to ALL_MEMBER. putIfAbsent keeps any member the
    // caller already gave for that all-member level.
    scope.getScopeLocations().forEach(sl -> {
      if (!location.containsKey(sl.getSelectedLevelName())) {
        location.putIfAbsent(sl.getAllMemberLevelName(), ALL_MEMBER);
      }
    });
    // Instantiate the coordinate from the complete location
    var limitsKpiEvaluator = this.limitsKpiEvaluatorCache.getKpiEvaluator(kpiName, new EvaluatorCacheKey(KPI_STATUS_STATEMENT, null));
    // On a cache miss the evaluator is built from the limits just fetched and stored under the KPI
    // name, so later requests reuse it until that cache entry is removed or cleared.
    if (limitsKpiEvaluator == null) {
      limitsKpiEvaluator = new LimitsKpiEvaluator(limits, KPI_STATUS_STATEMENT, kpiType, null, null, true);
      this.limitsKpiEvaluatorCache.putKpiEvaluator(kpiName, limitsKpiEvaluator);
    }
    var coordinate = this.coordinateProvider.getCoordinateFromLocation(location, limitsKpiEvaluator);
    // Fetch the asOfDate from the coordinate
    var dateHier = this.limitsConnectionConfigurationProperties.getAutoconfiguration().getAsOfDate();
    final var asOfDateMemberValue = coordinate.getMemberValue(dateHier);
    if (asOfDateMemberValue == null) {
      throw new LimitsRuntimeException(dateHier + " member value is missing in the location: " + coordinate);
    }
    // LocalDate.parse accepts only the ISO yyyy-MM-dd form; any other member value throws a
    // DateTimeParseException.
    LocalDate asOfDateValue = LocalDate.parse(asOfDateMemberValue);
    // Remove the date information from the coordinate
    coordinate.removeLevel(dateHier);
    // Fetch the best limit for the given coordinate and asOfDate
    var best = limitsKpiEvaluator.getBestLimit(coordinate, asOfDateValue);
    if (best == null) {
      throw new LimitsRuntimeException("No best limit found for KPI: " + kpiName + " and coordinate: "
              + coordinate);
    }
    return best;
  }
}
