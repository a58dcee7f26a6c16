/*
 * Exercises the data export endpoint of the Risk cube and the KPI measures of the LIMITS_LOOK_UP
 * post-processor. Before each test it waits for the connection and publishes limit W. download
 * posts an order of cube, measures and location, and byDesk turns the returned rows into a
 * desk-to-value map. A last test builds fresh post-processor instances from the plugin registry,
 * to check that init refuses incomplete properties.
 */
package com.ixdaro.limits.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNoException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.example.ExampleCube;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.limits.core.shared.services.ICalculatedMeasuresRetriever;
import com.ixdaro.tech.core.api.registry.Registry;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * The data export of the example cube, and the KPI measures that the engine stand-in computes with
 * the LIMITS_LOOK_UP post-processor registered and injected by the connector.
 */
class DataExportTest extends AExampleHostTest {

	/**
	 * The wildcard on Desk makes the export return one row per desk at that as-of date.
	 */
	static final String TODAY = "{\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-10\",\"Desk@Booking@Booking\":\"*\"}";

	@Autowired
	ExampleCube cube;

	@Autowired
	ICalculatedMeasuresRetriever calculatedMeasuresRetriever;

	@BeforeEach
	void loadLimitsOnceConnected() {
		// Waits for the connector to report connected before sending the limit event.
		awaitConnected(true);
		// Limit W: Greater Than, goal 100, warning 80 percent, absolute values, open end, wildcard
		// on Desk. Its warning level is 100 * 80 / 100 = 80. Through getLimitStatus: DeskA 120 is
		// above 100, giving -1. DeskB -85 becomes 85, which is above 80 but not 100, giving 0.
		// DeskC 40 gives 1.
		String limit = """
				{"type":"LimitsCreatedEvent","limits":[{"limitId":"W","kpiName":"Exposure Limit","kpiType":"Greater Than",
				 "limitStatus":"Active","statusActionFlags":{"kpiVisible":true},"limitGoal":100,"warningThreshold":80,
				 "absoluteValueIndicator":true,"startDate":"2026-12-10","scope":{"scopeLocations":[{"selectedLevelName":
				 "Desk@Booking@Booking","operator":"EQUAL","levelMembers":[{"levelMemberPairs":{"Desk@Booking@Booking":"*"}}]}]}}]}
				""";
		// Sent as limits-service to the inter-server event listener, as a LimitsCreatedEvent.
		call("limits-service", HttpMethod.PUT, "/ixdaro/inter-server-event-listener/rest/v1", limit);
	}

	String download(String cubeName, List<String> measures, String location) {
		// Measures go through Jackson so names with spaces are quoted. The location is spliced in
		// as raw JSON, so callers must pass a JSON object.
		String order = "{\"cube\":\"" + cubeName + "\",\"measures\":" + JsonMapper.builder().build().writeValueAsString(measures)
				+ ",\"location\":" + location + "}";
		return call("limits-service", HttpMethod.POST, "/ixdaro/limits/rest/v2/dataexport/download", order).getBody();
	}

	/** The value of the measure in each row, by desk. */
	Map<Object, Object> byDesk(String rows, String measure) {
		// The anonymous TypeReference keeps the generic type List<Map<String, Object>> for
		// Jackson.
		List<Map<String, Object>> read = JsonMapper.builder().build().readValue(rows, new TypeReference<>() {});
		// Collectors.toMap throws on a repeated desk, so the export must give one row per desk.
		// String.valueOf turns numbers into text such as "120.0" and a JSON null into "null",
		// which is why the expected maps hold strings.
		return read.stream().collect(Collectors.toMap(row -> row.get("Desk@Booking@Booking"),
				row -> String.valueOf(row.get(measure))));
	}

	@Test
	void exportsStoredAndPostProcessedMeasuresAndRefusesUnknownNames() {
		// At Book level the stored count measure exports alongside Exposure; Book1 has exposure 70
		// from one contributor.
		String books = download("Risk", List.of("Exposure", "contributors.COUNT"),
				"{\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-10\",\"Book@Booking@Booking\":\"*\"}");
		assertThat(books).contains("\"Book@Booking@Booking\":\"Book1\",\"Exposure\":70.0,\"contributors.COUNT\":1.0");
		// The KPI measure is requested, but only the Exposure column is checked here.
		assertThat(byDesk(download("Risk", List.of("Exposure", "Exposure Limit Value"), TODAY), "Exposure"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("DeskA", "120.0", "DeskB", "-85.0", "DeskC", "40.0"));
		// With no as-of date in the location, the export is still filtered to DeskB alone.
		assertThat(download("Risk", List.of("Exposure"), "{\"Desk@Booking@Booking\":\"DeskB\"}")).contains("-85.0").doesNotContain("DeskA");

		// Unknown cube and measure names come back as messages in the body, because call never
		// throws on an error status.
		assertThat(download("Unknown", List.of("Exposure"), TODAY)).contains("Unknown cube: Unknown");
		assertThat(download("Risk", List.of("Unknown"), TODAY)).contains("Unknown measure: Unknown");
	}

	@Test
	void kpiMeasuresEvaluateTheBestLimitAtEachPoint() {
		// W matches every desk through its wildcard scope, so each desk gets goal 100, and its
		// status follows the trace given where W is sent.
		String today = download("Risk", List.of("Exposure Limit Status", "Exposure Limit Goal", "Exposure Limit Value"), TODAY);
		assertThat(byDesk(today, "Exposure Limit Status"))
				.containsExactlyInAnyOrderEntriesOf(Map.of("DeskA", "-1", "DeskB", "0", "DeskC", "1"));
		assertThat(byDesk(today, "Exposure Limit Goal")).containsOnlyKeys("DeskA", "DeskB", "DeskC").containsValue("100.0");
		assertThat(byDesk(today, "Exposure Limit Value")).containsEntry("DeskB", "-85.0");

		// the day before, the limit has not started: the goal falls back to its default value
		String dayBefore = download("Risk", List.of("Exposure Limit Status", "Exposure Limit Goal"),
				"{\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-09\",\"Desk@Booking@Booking\":\"*\"}");
		assertThat(byDesk(dayBefore, "Exposure Limit Goal")).isEqualTo(Map.of("DeskA", "0.0"));
		// The null status is read as the text "null" by byDesk.
		assertThat(byDesk(dayBefore, "Exposure Limit Status")).isEqualTo(Map.of("DeskA", "null"));

		// a limit on the total of DeskA filters the facts prefetched, with and without the kpi filters
		String total = """
				{"limitId":"T","kpiName":"Exposure Limit","kpiType":"Greater Than","limitStatus":"Active",
				 "statusActionFlags":{"kpiVisible":true,"inactive":true},"limitGoal":100,"scope":{"scopeLocations":[{
				 "selectedLevelName":"Desk@Booking@Booking","operator":"TOTAL_EQUALS","levelMembers":[{"levelMemberPairs":
				 {"ALL@Booking@Booking":"AllMember","Desk@Booking@Booking":"DeskA"}}]}]}}""";
		// Limit T has no precedence or warning threshold in its JSON, and scopes the total of
		// DeskA through the AllMember-to-DeskA path. With no desk in the location, the single row
		// holds Exposure 75, which is 120 - 85 + 40 over the three desks. The limit value is 120,
		// DeskA's own exposure, and since 120 is above the goal 100 the status is -1.
		call("limits-service", HttpMethod.PUT, "/ixdaro/inter-server-event-listener/rest/v1",
				"{\"type\":\"LimitsCreatedEvent\",\"limits\":[" + total + "]}");
		assertThat(download("Risk", List.of("Exposure", "Exposure Limit Status", "Exposure Limit Value", "Exposure Limit Goal"),
				"{\"AsOfDate@AsOfDate@AsOfDate\":\"2026-12-10\"}"))
				.contains("\"Exposure\":75.0,\"Exposure Limit Status\":-1,\"Exposure Limit Value\":120.0,\"Exposure Limit Goal\":100.0");
		// Deletes T, because the other tests of this class share the same context and limit cache.
		call("limits-service", HttpMethod.PUT, "/ixdaro/inter-server-event-listener/rest/v1",
				"{\"type\":\"LimitsDeletedEvent\",\"limits\":[" + total + "]}");
	}

	@Test
	void underlyingCalculatedMemberGivesTheLimitValueOfTheRetrievalType() {
		// The three retrieval-type measures return, at DeskC, the goal 100, the threshold 80 and
		// the absolute flag true, the same values carried by limit W.
		String rows = download("Risk", List.of("Net Exposure Limit LOWER_LIMIT", "Net Exposure Limit WARNING_THRESHOLD",
				"Net Exposure Limit ABSOLUTE_VALUE_IND"), TODAY);
		assertThat(byDesk(rows, "Net Exposure Limit LOWER_LIMIT")).containsEntry("DeskC", "100.0");
		assertThat(byDesk(rows, "Net Exposure Limit WARNING_THRESHOLD")).containsEntry("DeskC", "80.0");
		assertThat(byDesk(rows, "Net Exposure Limit ABSOLUTE_VALUE_IND")).containsEntry("DeskC", "true");
		// the calculated measures that the resolver keeps can be serialized
		assertThatNoException().isThrownBy(() -> new ObjectOutputStream(OutputStream.nullOutputStream())
				.writeObject(calculatedMeasuresRetriever.getCalculatedMeasures()));
	}

	@Test
	void initRefusesIncompleteProperties() {
		// Keyed by the property removed; only the start of each message is checked.
		Map<String, String> messages = Map.of(
				"parameterId", "null parameterId is not authorized.",
				"limitUrl", "No URL provided for the Limits server.",
				"UnderlyingMeasureName", "No underlying measure provided for property: (UnderlyingMeasureName).");
		messages.forEach((missing, message) -> {
			// Cloned because the Properties belong to the cube's measure definition. Removing
			// entries in place would change them for the later loop turns and tests.
			Properties properties = (Properties) cube.getPostProcessedMeasures().get("Exposure Limit Status").clone();
			properties.remove(missing);
			assertThatThrownBy(() -> lookUp().init(properties)).as(missing).hasMessageStartingWith(message);
		});
		Properties properties = (Properties) cube.getPostProcessedMeasures().get("Exposure Limit Status").clone();
		// An as-of date level other than the cube's AsOfDate level is refused by init.
		properties.setProperty("parameterAsOfDateLevel", "Date@Dates@Dates");
		assertThatThrownBy(() -> lookUp().init(properties))
				.hasMessage("Error with provided AsOfDate Level Property with value: Date@Dates@Dates");

		// Registering for version 6.1.0 is refused with a message naming 6.2 as expected.
		assertThatThrownBy(() -> LookUpPostProcessor.addMeasureToRegistry("6.1.0"))
				.hasMessage("Incorrect LookUpPostProcessor versions! Expected 6.2 but actually 6.1.0");
	}

	LookUpPostProcessor lookUp() {
		// Each call creates a fresh instance through the plugin registry, so each init check
		// starts clean.
		return (LookUpPostProcessor) Registry.getExtendedPlugin(IPostProcessor.class).create("LIMITS_LOOK_UP", "KPI", cube);
	}
}
