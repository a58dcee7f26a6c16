/*
 * Checks what the connector sends to the limits server on connection, its connect and disconnect
 * REST endpoints, the security on the limits URLs and the level-path endpoint. The Atoti base URL
 * is set empty so that every Atoti URL sent is built from the host itself. The limitsServer bean
 * records the last connection properties received, which the tests read back as JSON.
 */
package com.ixdaro.limits.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.example.ExampleCube;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The connection jobs, the security of the limits URLs and the level paths, on the started example.
 */
@TestPropertySource(properties = "limits.autoconfiguration.atoti-base-url=")
class LimitsConnectionTest extends AExampleHostTest {

	@Autowired
	ILimitCacheService limitCacheService;

	@Autowired
	ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache;

	@Autowired
	ExampleCube cube;

	@Test
	void connectsOnReadyWithThePropertiesDerivedFromTheCubeAndRegistersTheLookUp() {
		awaitConnected(true);

		// The JSON body of the last connection request the limitsServer bean received.
		JsonNode sent = JsonMapper.builder().build().readTree(limitsServer.getConnectionProperties());
		assertThat(sent.get("serverName").asString()).isEqualTo("Example");
		assertThat(sent.get("asOfDate").asString()).isEqualTo("AsOfDate@AsOfDate@AsOfDate");
		assertThat(sent.get("serverVersion").asString()).isEqualTo("6.2.0");
		// with the Atoti base URL left empty, every Atoti URL is derived from the server
		assertThat(sent.get("atotiMdxDownloadUrl").asString()).startsWith("http://localhost:").endsWith("/ixdaro/limits/rest/v2/dataexport/download");
		assertThat(sent.get("contentServer").get("url").asString()).startsWith("http://localhost:").endsWith("/ixdaro/content/rest/v7");
		assertThat(sent.get("levelPathUrl").asString()).startsWith("http://localhost:").endsWith("/services/rest/v1/levelPath");
		// Built on the port registered by the base class, so it must match exactly.
		assertThat(sent.get("limitsRestUrl").asString()).isEqualTo("http://localhost:" + LIMITS_SERVER_PORT + "/limits/rest/v2");
		// The same owner role shows up on the limit calculated members checked in LimitEventsTest.
		assertThat(sent.get("contentServer").get("limitsCreatedMeasuresOwners").get(0).asString()).isEqualTo("ROLE_TECH");

		// The registry builds a new look-up, and this checks that it holds the same cache beans as
		// the Spring context.
		LookUpPostProcessor lookUp = (LookUpPostProcessor) Registry.getExtendedPlugin(IPostProcessor.class)
				.create("LIMITS_LOOK_UP", "Exposure Limit Status", cube);
		assertThat(lookUp.getLimitCacheService()).isSameAs(limitCacheService);
		assertThat(lookUp.getLimitsKpiEvaluatorCache()).isSameAs(limitsKpiEvaluatorCache);
	}

	@Test
	void connectionRestServiceDisconnectsAndReconnectsWithMergedProperties() {
		awaitConnected(true);
		// Reads "true" while connected as well as while trying.
		assertThat(get("/limits/autoconfig/connecting")).isEqualTo("true");

		// Disconnect takes effect before its response, so no waiting is needed.
		assertThat(call("limits-service", HttpMethod.POST, "/limits/autoconfig/disconnect", null).getStatusCode().value()).isEqualTo(200);
		assertThat(get("/limits/autoconfig/connected")).isEqualTo("false");

		call("limits-service", HttpMethod.POST, "/limits/autoconfig/connect", null);
		awaitConnected(true);

		call("limits-service", HttpMethod.POST, "/limits/autoconfig/disconnect", null);
		// The body is merged into the derived properties. Later checks show that unchanged values,
		// such as the owners and the as-of date level, are still sent.
		call("limits-service", HttpMethod.POST, "/limits/autoconfig/connect",
				"{\"atotiDiscoveryUrl\":\"http://localhost/merged\",\"contentServer\":{\"name\":\"Merged\"}}");
		awaitConnected(true);
		// Waits because the new properties reach the limits server only once the reconnection
		// completes.
		await().until(() -> limitsServer.getConnectionProperties().contains("\"atotiDiscoveryUrl\":\"http://localhost/merged\""));
		assertThat(limitsServer.getConnectionProperties()).contains("\"name\":\"Merged\"", "\"limitsCreatedMeasuresOwners\":[\"ROLE_TECH\"]");
		assertThat(limitsServer.getConnectionProperties()).contains("\"asOfDate\":\"AsOfDate@AsOfDate@AsOfDate\"");
	}

	@Test
	void limitsUrlsPassOptionsAndNeedAuthenticationForTheRest() {
		for (String path : List.of("/limits/autoconfig/connected", "/ixdaro/limits/rest/v2/limit/K",
				"/ixdaro/inter-server-event-listener/rest/v1", "/services/rest/v1/levelPath/Risk")) {
			// Anonymous OPTIONS requests pass on each limits URL, but GET requests need
			// authentication.
			assertThat(call(null, HttpMethod.OPTIONS, path, null).getStatusCode().value()).as(path).isEqualTo(200);
			assertThat(call(null, HttpMethod.GET, path, null).getStatusCode().value()).as(path).isEqualTo(401);
		}
		// the host's own chain guards its other URLs, OPTIONS included
		assertThat(call(null, HttpMethod.OPTIONS, "/other", null).getStatusCode().value()).isEqualTo(401);
		// Any authenticated user, here "user", can read the connected state.
		assertThat(call("user", HttpMethod.GET, "/limits/autoconfig/connected", null).getStatusCode().value()).isEqualTo(200);
	}

	@Test
	void levelPathsOfTheMembersOfALevel() {
		// Keyed by dimension and hierarchy; each member path runs from the ALL level down, with
		// one path per desk.
		assertThat(get("/services/rest/v1/levelPath/Risk?level=Desk")).isEqualTo(
				"{\"Booking@Booking\":[{\"ALL\":\"AllMember\",\"Desk\":\"DeskA\"},{\"ALL\":\"AllMember\",\"Desk\":\"DeskB\"},{\"ALL\":\"AllMember\",\"Desk\":\"DeskC\"}]}");
		assertThat(get("/services/rest/v1/levelPath/Risk?dimension=Booking&hierarchy=Booking&level=Book&member=Book3"))
				.isEqualTo("{\"Booking@Booking\":[{\"ALL\":\"AllMember\",\"Desk\":\"DeskB\",\"Book\":\"Book3\"}]}");

		assertThat(get("/services/rest/v1/levelPath/Unknown?level=Desk")).contains("Cube not found");
		// Given only a level, the message shows null for the dimension and hierarchy it could not
		// resolve.
		assertThat(get("/services/rest/v1/levelPath/Risk?level=Unknown")).contains("The level Unknown@null@null can't be found");
	}
}
