/*
 * Base of the integration tests: it boots the example Atoti Server application on a random HTTP
 * port and registers, under example.limits-server.port, a free port chosen once when the class
 * loads. Helpers then drive the host over HTTP. call sends any method with optional basic auth and
 * JSON body and returns whatever status comes back. get reads a body as limits-service.
 * awaitConnected polls until the connector reports the wanted state. The class-level
 * DirtiesContext gives each concrete class its own context.
 */
package com.ixdaro.limits.autoconfigure;

import static org.awaitility.Awaitility.await;

import com.ixdaro.example.ExampleAtotiServerApplication;
import com.ixdaro.example.LimitsServerStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestClient;

/**
 * Starts the example Atoti Server application, with the Limits server stand-in on a free port, and
 * calls it over HTTP as a user would. Each test class closes its host, which frees the port.
 */
@DirtiesContext
@SpringBootTest(
		classes = ExampleAtotiServerApplication.class,
		webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "limits.autoconfiguration.connection-delay=100")
abstract class AExampleHostTest {

	/**
	 * Chosen during static initialisation, before Spring reads the dynamic property. Subclasses
	 * can compare URLs against this same value.
	 */
	static final int LIMITS_SERVER_PORT = freePort();

	@Value("${local.server.port}")
	int port;

	@Autowired
	LimitsServerStandIn limitsServer;

	@DynamicPropertySource
	static void limitsServerPort(DynamicPropertyRegistry registry) {
		// The supplier is read while the context is built, so every subclass context gets the port
		// chosen above.
		registry.add("example.limits-server.port", () -> LIMITS_SERVER_PORT);
	}

	static int freePort() {
		// Port 0 lets the operating system pick a free ephemeral port. Try-with-resources closes
		// the socket, releasing the port before it is handed on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Calls the example host as the user (null: anonymous), any status answered. */
	ResponseEntity<String> call(String user, HttpMethod method, String path, String json) {
		RestClient.RequestBodySpec request = RestClient.create("http://localhost:" + port).method(method).uri(path);
		if (user != null) {
			// The password is "user" for the user "user" and "limits" for any other name, such as
			// "limits-service".
			request.headers(headers -> headers.setBasicAuth(user, user.equals("user") ? "user" : "limits"));
		}
		if (json != null) {
			request.header("Content-Type", "application/json").body(json);
		}
		// An always-true status predicate with an empty handler stops RestClient throwing on 4xx
		// and 5xx. Callers can then assert statuses such as 401 or 404, and read error bodies.
		return request.retrieve().onStatus(status -> true, (req, res) -> { }).toEntity(String.class);
	}

	String get(String path) {
		return call("limits-service", HttpMethod.GET, path, null).getBody();
	}

	void awaitConnected(boolean connected) {
		// Compares the raw body with "true" or "false", polling under Awaitility's default
		// timeout.
		await().until(() -> get("/limits/autoconfig/connected").equals(Boolean.toString(connected)));
	}
}
