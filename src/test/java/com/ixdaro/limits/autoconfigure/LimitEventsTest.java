/*
 * Sends limit events to the host's inter-server listener as the Limits server sends them, then
 * checks three things. First, the limit cache and which status flags let limits in or out. Second,
 * the best-limit REST look-up by location and date, with its error messages. Third, the
 * limit-driven calculated measures of the Risk cube and their readers. Limits are built as JSON
 * text by limit and active, sent by send, and read back through the cache service or the look-up
 * endpoint.
 */
package com.ixdaro.limits.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.example.ExampleConfigurationService.CalculatedMember;
import com.ixdaro.example.ExampleCube;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.core.shared.event.impl.LimitsCreatedEvent;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.solutions.services.event.common.IInterServerApplicationEvent;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;

import tools.jackson.databind.json.JsonMapper;

/**
 * Limit events sent as the Limits server sends them, the best-limit look-up and the limits
 * calculated measures, on the started example.
 */
@ExtendWith(OutputCaptureExtension.class)
class LimitEventsTest extends AExampleHostTest {

	/**
	 * A calculated member that exists on the cube apart from the limit measures and stays through
	 * every deletion below.
	 */
	static final String NET = "[Measures].[Net Exposure]";

	@Autowired
	ILimitCacheService limitCacheService;

	@Autowired
	ExampleCube cube;

	@Autowired
	IConfigurationService configurationService;

	/**
	 * Builds a Greater Than limit with goal 100 scoped with EQUAL on one Desk member, where "*" is
	 * the wildcard. The more text is inserted before scope, so it must be empty or end with a
	 * comma.
	 */
	static String limit(String id, String kpi, String desk, int precedence, String more) {
		return """
				{"limitId":"%s","kpiName":"%s","kpiType":"Greater Than","limitGoal":100,"precedence":%d,%s
				 "scope":{"scopeLocations":[{"selectedLevelName":"Desk@Booking@Booking","operator":"EQUAL",
				   "levelMembers":[{"levelMemberPairs":{"Desk@Booking@Booking":"%s"}}]}]}}
				""".formatted(id, kpi, precedence, more, desk);
	}

	static String active(String id, String kpi, String desk, int precedence, String more) {
		// Adds the Active status and kpiVisible flag. The first test shows that only limits with
		// both are cached: noStatus and hidden are left out.
		return limit(id, kpi, desk, precedence, "\"limitStatus\":\"Active\",\"statusActionFlags\":{\"kpiVisible\":true}," + more);
	}

	void send(String type, String... limits) {
		String event = "{\"type\":\"" + type + "\",\"limits\":[" + String.join(",", limits) + "]}";
		// A refused event fails here instead of in a later assertion.
		assertThat(call("limits-service", HttpMethod.PUT, "/ixdaro/inter-server-event-listener/rest/v1", event)
				.getStatusCode().value()).isEqualTo(200);
	}

	String lookUp(String kpi, String location) {
		// The KPI name goes in the path and the location JSON in the body.
		return call("limits-service", HttpMethod.POST, "/ixdaro/limits/rest/v2/limit/" + kpi, location).getBody();
	}

	List<String> cachedIds(String kpi) {
		return limitCacheService.getLimitsByKpiName(kpi).stream().map(SimpleLimit::getLimitId).toList();
	}

	@Test
	void eventsFillTheCacheByStatusFlags() {
		send("LimitsCreatedEvent", active("A", "Events", "DeskA", 1, ""), limit("noStatus", "Events", "DeskA", 1, ""),
				limit("hidden", "Events", "DeskA", 1, "\"limitStatus\":\"Active\","));
		// Only A carries both Active and kpiVisible.
		assertThat(cachedIds("Events")).containsExactly("A");
		// what the cache hands out is not changed by later events
		List<SimpleLimit> handedOut = limitCacheService.getLimitsByKpiName("Events");
		List<SimpleLimit> handedOutInMap = limitCacheService.getLimitsByKpiName().get("Events");
		// A is scoped to DeskA only, so DeskB has no limit yet.
		assertThat(lookUp("Events", "{\"Desk@Booking@Booking\":\"DeskB\",\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-10\"}"))
				.contains("No best limit found");

		// Updates A with goal 7 and the pending flag, and adds B, a wildcard limit of precedence
		// 0.
		send("LimitsUpdatedEvent", active("A", "Events", "DeskA", 1, "\"limitGoal\":7,\"statusActionFlags\":{\"kpiVisible\":true,\"pending\":true},"),
				active("B", "Events", "*", 0, ""));
		assertThat(cachedIds("Events")).containsExactlyInAnyOrder("A", "B");
		// The lists handed out before the update keep their single element, though the cache now
		// holds two limits.
		assertThat(handedOut).hasSize(1);
		assertThat(handedOutInMap).hasSize(1);
		// The first cached limit has goal 100, not the 7 sent with the pending flag.
		assertThat(limitCacheService.getLimitsByKpiName("Events").getFirst().getLimitGoal()).isEqualTo(100);
		// the KPI evaluator was rebuilt with the new limit
		assertThat(lookUp("Events", "{\"Desk@Booking@Booking\":\"DeskB\",\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-10\"}"))
				.contains("\"limitId\":\"B\"");

		// Only B carries the inactive flag; after this delete event B is gone while A, sent
		// without flags, stays cached.
		send("LimitsDeletedEvent", limit("A", "Events", "DeskA", 1, ""),
				limit("B", "Events", "*", 0, "\"statusActionFlags\":{\"inactive\":true},"));
		assertThat(cachedIds("Events")).containsExactly("A");
	}

	@Test
	void bestLimitLookUpByLocationAndItsErrors() {
		// explicit covers DeskA, wildcard covers every desk from its start date, and weaker and
		// stronger both cover DeskC with precedences 1 and 4.
		send("LimitsCreatedEvent", active("explicit", "LookUp", "DeskA", 1, ""),
				active("wildcard", "LookUp", "*", 0, "\"startDate\":\"2026-12-01\","),
				active("weaker", "LookUp", "DeskC", 1, ""), active("stronger", "LookUp", "DeskC", 4, ""));
		String at = "{\"Desk@Booking@Booking\":\"%s\",\"AsOfDate@AsOfDate@AsOfDate\":\"%s\"}";

		// DeskA matches explicit, while DeskB is matched only by wildcard. At DeskC, stronger wins
		// because compareTo sorts higher precedence first, 4 before 1.
		assertThat(lookUp("LookUp", at.formatted("DeskA", "2026-12-10"))).contains("\"limitId\":\"explicit\"");
		assertThat(lookUp("LookUp", at.formatted("DeskB", "2026-12-10"))).contains("\"limitId\":\"wildcard\"", "\"limitGoal\":100.0");
		assertThat(lookUp("LookUp", at.formatted("DeskC", "2026-12-10"))).contains("\"limitId\":\"stronger\"");

		assertThat(lookUp("Unknown", at.formatted("DeskA", "2026-12-10"))).contains("No limits found for KPI: Unknown");
		// A location without the as-of date member is refused with a message.
		assertThat(lookUp("LookUp", "{\"Desk@Booking@Booking\":\"DeskA\"}"))
				.contains("AsOfDate@AsOfDate@AsOfDate member value is missing in the location");
		// This date is before wildcard's start date, so appliesToDate is false and DeskB has no
		// limit.
		assertThat(lookUp("LookUp", at.formatted("DeskB", "2026-11-15"))).contains("No best limit found for KPI: LookUp");
	}

	@Test
	void limitsCalculatedMeasuresFollowTheKpiLimitsAndPermissions(CapturedOutput output) {
		// Two limits of the same KPI, sent in two events, leave NET plus one available-amount and
		// one utilization member. The second member is owned by ROLE_TECH.
		send("LimitsUpdatedEvent", active("E1", "Exposure Limit", "DeskA", 1, ""));
		send("LimitsUpdatedEvent", active("E2", "Exposure Limit", "DeskB", 1, ""));
		assertThat(cube.getCalculatedMembers()).extracting(ICalculatedMemberDescription::getUniqueName).containsExactly(NET,
				"[Measures].[Exposure Limit available amount]", "[Measures].[Exposure Limit utilization perc.]");
		assertThat(((CalculatedMember) cube.getCalculatedMembers().get(1)).owners()).containsExactly("ROLE_TECH");

		String permissions = "{\"type\":\"LimitsKpisUpdatedEvent\",\"kpiPermissions\":[{\"kpiName\":\"Exposure Limit\",\"roles\":[\"ROLE_USER\"]}]}";
		// The permissions event adds ROLE_USER to the readers of both limit members, after
		// ROLE_TECH.
		call("limits-service", HttpMethod.PUT, "/ixdaro/inter-server-event-listener/rest/v1", permissions);
		assertThat(cube.getCalculatedMembers().subList(1, 3)).allSatisfy(member ->
				assertThat(((CalculatedMember) member).readers()).containsExactly("ROLE_TECH", "ROLE_USER"));

		// E2 still covers the KPI, so the three members remain.
		send("LimitsDeletedEvent", limit("E1", "Exposure Limit", "DeskA", 1, "\"statusActionFlags\":{\"inactive\":true},"));
		assertThat(cube.getCalculatedMembers()).hasSize(3);

		// Twice refers to the available-amount member. Once the last limit is deleted, utilization
		// is removed but available amount is kept, and the refusal is logged.
		configurationService.executeMdxDefinitionStatement(
				"CREATE MEMBER [Risk].[Measures].[Twice] AS [Measures].[Exposure Limit available amount] * 2", List.of(), List.of());
		send("LimitsDeletedEvent", limit("E2", "Exposure Limit", "DeskB", 1, "\"statusActionFlags\":{\"inactive\":true},"));
		assertThat(cube.getCalculatedMembers()).extracting(ICalculatedMemberDescription::getUniqueName)
				.containsExactly(NET, "[Measures].[Exposure Limit available amount]", "[Measures].[Twice]");
		assertThat(output.getOut()).contains("Cannot delete the calculated member [Exposure Limit available amount]");
		// Removed so the shared context is left as it was found.
		configurationService.removeCalculatedMember("Risk", "[Measures].[Twice]");
	}

	@Test
	void interServerEventJsonBecomesTheLimitEventOfItsType() {
		// The type field selects the event class when Jackson reads the event through the
		// IInterServerApplicationEvent interface.
		IInterServerApplicationEvent event = JsonMapper.builder().build().readValue(
				"{\"type\":\"LimitsCreatedEvent\",\"limits\":[" + active("I", "Inter", "DeskA", 1, "") + "]}",
				IInterServerApplicationEvent.class);
		assertThat(event).isInstanceOf(LimitsCreatedEvent.class);
		assertThat(((LimitsCreatedEvent) event).getLimits()).extracting(SimpleLimit::getLimitId).containsExactly("I");
	}
}
