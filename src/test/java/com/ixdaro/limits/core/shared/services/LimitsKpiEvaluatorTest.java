/*
 * Checks how a KPI's limits, parsed from JSON, yield the best limit at a desk coordinate, and how
 * a KPI value becomes a status of 1, 0, -1 or null. The limit helper writes each limit's JSON,
 * readLimits parses the limits into SimpleLimit objects for a LimitsKpiEvaluator, and at builds
 * the coordinates. Later tests call SimpleLimit.getLimitStatus and the scope-location operators
 * directly.
 */
package com.ixdaro.limits.core.shared.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.limits.core.shared.model.scope.ScopeLevelMemberLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeLocationLookupPPDTO;
import com.ixdaro.limits.core.shared.model.scope.ScopeValueOperator;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * The best limit of a KPI at a location, with limits read as the Limits server sends them.
 */
class LimitsKpiEvaluatorTest {

	/**
	 * This name is the scope's selected level and the only key of each coordinate and of each
	 * limit's member pair.
	 */
	static final String DESK = "Desk@Booking@Booking";
	/**
	 * Lies after the expired limit's end of 2025-12-31, so that limit is out of its dates here.
	 */
	static final LocalDate AS_OF = LocalDate.of(2026, 12, 10);

	/**
	 * dates goes right after the precedence field, so it must be empty or start with a comma;
	 * every limit has goal 100 and warning 80.
	 */
	static String limit(String id, String member, int precedence, String dates) {
		return """
				{"limitId":"%s","kpiName":"Exposure Limit","kpiType":"Greater Than","limitStatus":"Active",
				 "statusActionFlags":{"kpiVisible":true},"limitGoal":100,"warningThreshold":80,"precedence":%d%s,
				 "scope":{"scopeLocations":[{"selectedLevelName":"%s","operator":"EQUAL",
				   "levelMembers":[{"levelMemberPairs":{"%s":"%s"}}]}]}}
				""".formatted(id, precedence, dates, DESK, DESK, member);
	}

	static List<SimpleLimit> readLimits(String... limits) {
		return JsonMapper.builder().build().readValue("[" + String.join(",", limits) + "]", new TypeReference<>() {});
	}

	static LookUpPostProcessor.Coordinate at(String desk) {
		return new LookUpPostProcessor.Coordinate(Map.of(DESK, desk));
	}

	@Test
	void bestLimitIsTheExplicitThenTheWildcardOfHighestPrecedenceInItsDates() {
		List<SimpleLimit> limits = readLimits(
				limit("explicit", "DeskA", 1, ""),
				limit("wildcard", "*", 0, ""),
				limit("expired", "DeskA", 5, ",\"startDate\":\"2025-01-01\",\"endDate\":\"2025-12-31\""),
				limit("weaker", "DeskC", 1, ""),
				limit("stronger", "DeskC", 3, ""));
		LimitsKpiEvaluator evaluator = new LimitsKpiEvaluator(limits, "KPI STATUS", "Greater Than", null, null, true);

		// The expired limit has precedence 5 but is out of its dates, so explicit, with precedence
		// 1, is returned.
		assertThat(evaluator.getBestLimit(at("DeskA"), AS_OF).getLimitId()).isEqualTo("explicit");
		// On 2025-06-01 the expired limit is within its dates, and its precedence 5 beats
		// explicit's 1.
		assertThat(evaluator.getBestLimit(at("DeskA"), LocalDate.of(2025, 6, 1)).getLimitId()).isEqualTo("expired");
		// DeskB has no explicit limit, so the "*" wildcard is returned.
		assertThat(evaluator.getBestLimit(at("DeskB"), AS_OF).getLimitId()).isEqualTo("wildcard");
		// Both DeskC limits match, and the one with precedence 3 is returned over the one with 1.
		assertThat(evaluator.getBestLimit(at("DeskC"), AS_OF).getLimitId()).isEqualTo("stronger");

		// With Greater Than, goal 100 and warning 80: 50 gives 1, 90 (between warning and goal)
		// gives 0, and 120 gives -1.
		assertThat(evaluator.evaluateKpi(at("DeskA"), AS_OF, 50.0)).isEqualTo(1);
		assertThat(evaluator.evaluateKpi(at("DeskA"), AS_OF, 90.0)).isEqualTo(0);
		assertThat(evaluator.evaluateKpi(at("DeskA"), AS_OF, 120.0)).isEqualTo(-1);
		assertThat(evaluator.evaluateKpi(at("DeskA"), AS_OF, null)).isNull();
	}

	@Test
	void kpiStatusFollowsTheKpiTypeTheWarningThresholdAndTheAbsoluteValue() {
		SimpleLimit greater = SimpleLimit.builder().kpiType("Greater Than").limitGoal(100).build();
		assertThat(List.of(greater.getLimitStatus(99), greater.getLimitStatus(101))).containsExactly(1, -1);

		// Less Than inverts the scale: 130 above the warning gives 1, 110 gives 0, and 90 below
		// the goal gives -1.
		SimpleLimit less = SimpleLimit.builder().kpiType("Less Than").limitGoal(100).warningThreshold(120).build();
		assertThat(List.of(less.getLimitStatus(130), less.getLimitStatus(110), less.getLimitStatus(90)))
				.containsExactly(1, 0, -1);

		// With the absolute-value flag, -150 is compared as 150, which is past the goal of 100.
		SimpleLimit absolute = greater.toBuilder().absoluteValueIndicator(true).build();
		assertThat(List.of(greater.getLimitStatus(-150), absolute.getLimitStatus(-150))).containsExactly(1, -1);

		assertThat(greater.toBuilder().kpiType("Other").build().getLimitStatus(150)).isNull();
	}

	@Test
	void scopeLocationOperatorsAtACoordinate() {
		ScopeLevelMemberLookupPPDTO deskA = new ScopeLevelMemberLookupPPDTO(DESK, "DeskA");
		ScopeLocationLookupPPDTO equal = new ScopeLocationLookupPPDTO(DESK, "DeskA");
		ScopeLocationLookupPPDTO notEqual = new ScopeLocationLookupPPDTO(DESK, ScopeValueOperator.NOT_EQUAL, deskA);
		// TOTAL_EQUALS is compatible at the ALL level's member, not at a single desk.
		ScopeLocationLookupPPDTO total = new ScopeLocationLookupPPDTO(DESK, ScopeValueOperator.TOTAL_EQUALS, deskA);
		LookUpPostProcessor.Coordinate allMember = new LookUpPostProcessor.Coordinate(Map.of("ALL@Booking@Booking", "AllMember"));

		assertThat(equal.validAtCoordinate(at("DeskA")).isCompatible()).isTrue();
		assertThat(equal.validAtCoordinate(at("DeskB")).isCompatible()).isFalse();
		assertThat(notEqual.validAtCoordinate(at("DeskB")).isCompatible()).isTrue();
		assertThat(notEqual.validAtCoordinate(at("DeskA")).isCompatible()).isFalse();
		assertThat(total.validAtCoordinate(allMember).isCompatible()).isTrue();
		assertThat(total.validAtCoordinate(at("DeskA")).isCompatible()).isFalse();
	}

}
