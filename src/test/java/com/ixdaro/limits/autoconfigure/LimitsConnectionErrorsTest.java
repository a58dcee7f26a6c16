/*
 * Starts the host in three configurations that the connection refuses or skips. Each nested class
 * extends the base class with its own property source, so each gets its own context and free
 * ports. Together they check a refused catalog name, an unreachable Limits server and a disabled
 * auto-configuration, asserting on captured log output, the connected endpoint and the beans
 * present.
 */
package com.ixdaro.limits.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.ixdaro.limits.autoconfigure.common.AAtotiServerPropertiesConfigurer;
import com.ixdaro.limits.autoconfigure.common.ILimitsConnector;
import com.ixdaro.solutions.limits.extension.private_.LimitsConnectionExtensionAutoConfiguration;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

/**
 * The host set up in ways that the connection refuses or does without.
 */
@ExtendWith(OutputCaptureExtension.class)
class LimitsConnectionErrorsTest {

	@Nested
	@TestPropertySource(properties = {"example.catalog=Catalog", "limits.autoconfiguration.connection-attempts=3"})
	class DefaultCatalogName extends AExampleHostTest {

		@Test
		void stopsTheAutoConfigurationWithItsMessage(CapturedOutput output) {
			// With the catalog named "Catalog", the auto-configuration logs its default-catalog
			// message and never connects.
			await().until(() -> output.getOut().contains(AAtotiServerPropertiesConfigurer.DEFAULT_CATALOG_EXCEPTION));
			assertThat(get("/limits/autoconfig/connected")).isEqualTo("false");
		}
	}

	@Nested
	@TestPropertySource(properties = {"limits.autoconfiguration.limits-base-url=http://localhost:1",
		"limits.autoconfiguration.connection-attempts=5"})
	class LimitsServerDown extends AExampleHostTest {

		@Test
		void staysDisconnectedAndKeepsTrying(CapturedOutput output) {
			// Splitting on the message gives more than three parts only after at least three
			// failed pings to port 1.
			await().until(() -> output.getOut().split("Could not ping Limits").length > 3);
			assertThat(get("/limits/autoconfig/connected")).isEqualTo("false");
		}
	}

	@Nested
	@TestPropertySource(properties = "limits.autoconfiguration.enabled=false")
	class Disabled extends AExampleHostTest {

		@Autowired
		ApplicationContext context;

		@Test
		void leavesTheHostRunningWithoutTheLimitsBeans() {
			// With the flag off, no connector or extension beans exist. The host still runs and
			// answers 404 on the connected endpoint for an authenticated user.
			assertThat(context.getBeansOfType(ILimitsConnector.class)).isEmpty();
			assertThat(context.getBeansOfType(LimitsConnectionExtensionAutoConfiguration.class)).isEmpty();
			assertThat(call("user", HttpMethod.GET, "/limits/autoconfig/connected", null)
					.getStatusCode().value()).isEqualTo(404);
		}
	}
}
