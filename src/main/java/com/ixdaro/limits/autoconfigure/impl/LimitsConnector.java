/*
 * Connects this server to the Limits server from a background virtual thread that sleeps a fixed
 * delay before each pass and runs up to a configured number of passes. A pass first, once a cube
 * is running, registers the Limits post-processors and configures the server properties, then,
 * once a ping answers, sends the connection properties by PUT. The ping records the Limits
 * server's start time, so a changed time or a failed ping clears the sent and connected flags and
 * a later pass sends again. The volatile flags are shared between the loop thread and callers of
 * the status methods.
 */
package com.ixdaro.limits.autoconfigure.impl;

import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.APPLICATION_JSON_VALUE;
import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.CONTENT_TYPE;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT;
import static com.ixdaro.limits.core.shared.constants.LookupPPSharedProperties.LIMITS_PLUGIN_KEY;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.limits.autoconfigure.api.ILimitsRestClientBuilder;
import com.ixdaro.limits.autoconfigure.common.AAtotiServerPropertiesConfigurer;
import com.ixdaro.limits.autoconfigure.common.ILimitsConnector;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;
import com.ixdaro.limits.core.shared.services.CalculatedMeasuresResolver;
import com.ixdaro.limits.core.shared.services.ICalculatedMeasuresRetriever;
import com.ixdaro.tech.core.api.registry.impl.ExtendedPluginInjector;

import jakarta.annotation.PostConstruct;

import java.lang.ref.Cleaner;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatusCode;
import org.springframework.web.client.ResourceAccessException;

/**
 * Connector to the limit manager server
 */
@Slf4j
@RequiredArgsConstructor
public class LimitsConnector implements ILimitsConnector {

	protected static final String CONNECT_ENDPOINT = LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT;

	protected final LimitsConnectionConfigurationProperties autoconfigurationConfigProperties;

	protected final AAtotiServerPropertiesConfigurer atotiServerPropertiesConfigurer;

	protected final IActivePivotManager activePivotManager;

	protected final ILimitCacheService limitCacheService;

	protected final ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache;

	protected final ICalculatedMeasuresRetriever calculatedMeasuresRetriever;

	protected final ILimitsRestClientBuilder limitsRestClientBuilder;

	/**
	 * Settings read from the configuration properties in init; connectToAtotiLimits(properties)
	 * merges into this same object, which is also the body of the PUT.
	 */
	protected LimitsConnectionProperties autoconfigurationProperties;

	/**
	 * Start time last returned by the ping endpoint; null until the first successful ping, then
	 * compared on each ping to detect restarts.
	 */
	protected Long limitServerStartTime;

	/**
	 * Set once the post-processors are registered; nothing in this class sets it back to false, so
	 * the registration phase is not repeated by later passes.
	 */
	protected volatile boolean propertiesConfigured = false;

	protected volatile boolean propertiesSentToLimits = false;

	/**
	 * Indicate whether ixdaro succeeded to send the authentication and permission credentials
	 * to the limits server
	 */
	protected volatile boolean isConnected = false;

	/**
	 * Thread that currently owns the retry loop; a loop keeps going only while it is the thread
	 * stored here, so replacing the reference stops older loops at their next check.
	 */
	private final AtomicReference<Thread> connectorThread = new AtomicReference<>();

	/**
	 * Called after the dependencies are injected.
	 */
	@PostConstruct
	public void init() {
		autoconfigurationProperties = autoconfigurationConfigProperties.getAutoconfiguration();
		// When the connector becomes unreachable, the Cleaner runs the stop action, which clears
		// the reference and interrupts a live loop thread.
		Cleaner.create().register(this, createStopSignal(connectorThread));
	}

	/**
	 * Static and given only the reference so the cleaning action holds no link to the connector; a
	 * lambda capturing this would keep the connector reachable and the action would never run.
	 */
	private static Runnable createStopSignal(final AtomicReference<Thread> ref) {
		return () -> {
			final Thread runningThread = ref.getAndSet(null);
			if (runningThread != null && runningThread.isAlive()) {
				runningThread.interrupt();
			}
		};
	}

	@Override
	public void connectToAtotiLimits() {
		var thread = Thread.ofVirtual()
				.name("limit-connector-connection-thread")
				.unstarted(() -> {
					log.info("Starting to connect to Limits...");
					var limitsConnectionAttemptCounter = 0L;
					// Example: with connectionAttempts 3 the loop runs for counters 0, 1 and 2; a
					// negative value never ends the loop by count. Passes continue after a
					// successful connection, so later ones act as health checks.
					while (connectorThread.get() == Thread.currentThread() && shouldConnectToLimits(
							limitsConnectionAttemptCounter
					)) {
						try {
							Thread.sleep(autoconfigurationProperties.getConnectionDelay());

							autoConfigure();

						} catch (final InterruptedException e) {
							// Restoring the interrupt flag makes any later sleep in this loop
							// throw at once, so the remaining passes skip autoConfigure.
							Thread.currentThread().interrupt();
							log.error(
									"Limits auto-config thread interrupted when attempting auto-configuration",
									e
							);
						} catch (final Exception e) {
							log.error(
									"Exception was thrown in Limits auto-config when attempting auto-configuration.",
									e
							);
                        }
                        // The counter advances on every pass, whether the attempt succeeded, threw
                        // or was interrupted.
                        limitsConnectionAttemptCounter++;
                    }
					log.info("Starting to connect to Limits...");
                });
		// Replace the current connector thread; the previous one stops its loop and is interrupted
		propertiesSentToLimits = false;
		// The new thread is stored before it starts because its loop checks that it is the stored
		// thread; starting first could let it see the old value and exit. Clearing
		// propertiesSentToLimits just before makes the new loop send the properties again.
		var previousThread = connectorThread.getAndSet(thread);
		if (previousThread != null && previousThread.isAlive()) {
			previousThread.interrupt();
        }
        thread.start();
    }

	@Override
	public void connectToAtotiLimits(final LimitsConnectionProperties properties) {
		// Merging into the existing object means the new values reach both the running settings
		// and the body of the next PUT.
		autoconfigurationProperties.mergeFrom(properties);
		connectToAtotiLimits();
	}

	/**
	 * Defines if the attempt to autoconfiguration should be executed.
	 *
	 * @param limitsConnectionAttemptCounter number of attempts that have been done to connect to limits.
	 * @return true if another attempt should be done
	 */
	protected boolean shouldConnectToLimits(final long limitsConnectionAttemptCounter) {
		final long limitsConnectionAttempts =
				autoconfigurationProperties.getConnectionAttempts();
		return limitsConnectionAttempts < 0
				|| limitsConnectionAttemptCounter < limitsConnectionAttempts;
	}
	
	/**
	 * Registers the Limits post-processors and configures the Atoti server properties, then sends
	 * the necessary properties to the limit server. This only works if the IxdaRo cube is started.
	 */
	protected void autoConfigure() {
		log.debug("Auto-configuring Limits....");

		// This phase needs a running cube and is skipped once it has succeeded; the calculated
		// measures resolver is injected only after the server properties are configured.
		if (!propertiesConfigured && activePivotCubeIsStarted()) {
			log.debug("propertiesConfigured = {}", propertiesConfigured);

			LookUpPostProcessor.addMeasureToRegistry(activePivotManager.getActivePivotVersion());
			ExtendedPluginInjector.inject(IPostProcessor.class, LIMITS_PLUGIN_KEY, limitCacheService);
			ExtendedPluginInjector.inject(IPostProcessor.class, LIMITS_PLUGIN_KEY, limitsKpiEvaluatorCache);

			atotiServerPropertiesConfigurer.autoConfigure(autoconfigurationProperties);
			propertiesConfigured = true;
			log.debug("...properties now configured!");

			final CalculatedMeasuresResolver calculatedMeasuresResolver =
					new CalculatedMeasuresResolver(calculatedMeasuresRetriever);
			ExtendedPluginInjector.inject(
					IPostProcessor.class, LIMITS_PLUGIN_KEY, calculatedMeasuresResolver
			);
		} else {
			log.debug(propertiesConfigured ? "...properties already configured" : "...cube not started");
		}
		// The ping here runs only when properties are configured and not yet sent, because of
		// short-circuit order; isConnected becomes true only when the PUT reports success.
		if (propertiesConfigured && !propertiesSentToLimits && limitsServerIsStarted()) {
			log.debug("limits server started = true");
			this.propertiesSentToLimits = sendPropertiesToLimits();
			if (propertiesSentToLimits) {
				isConnected = true;
			}
		} else {
			log.debug(propertiesSentToLimits ? "...properties already sent to Limits" : "...Limits server not started");
		}

		// Runs on every pass: once properties are sent, the ping inside detects a stopped or
		// restarted server and clears the flags so a later pass sends again.
		checkIfLimitsDown();
	}

	protected void checkIfLimitsDown() {
		if (propertiesSentToLimits && !limitsServerIsStarted()) {
			log.info("Limits server has gone down. Will try to reconnect.");
			this.propertiesSentToLimits = false;
			this.isConnected = false;
		}
	}

	/**
	 * @return true if an ActivePivot cube is started
	 */
	protected boolean activePivotCubeIsStarted() {
		final boolean cubeStarted =
				activePivotManager != null
						&& activePivotManager.getActivePivots() != null
						&& !activePivotManager.getActivePivots().isEmpty();

		log.debug("Cube started = {}", cubeStarted);

		if (cubeStarted) {
			// The first catalog name is looked up only for this debug line.
			log.debug("Catalog name = '{}'", activePivotManager.getCatalogs().keySet().iterator().next());
		}

		return cubeStarted;
	}

	/**
	 * @return true if the limit server is started
	 */
	protected boolean limitsServerIsStarted() {
		final String limitsRestUrl = this.autoconfigurationProperties.getLimitsRestUrl();

		if (limitsRestUrl != null) {
			try {
				// The ping URL answers with the server's start time as a number; any non-2xx
				// status maps to null and so to false.
				Long serverStartTime = limitsRestClientBuilder.getRestClientBuilder().build().get()
						.uri(URI.create(autoconfigurationProperties.getLimitsPingUrl()))
						.header(CONTENT_TYPE, APPLICATION_JSON_VALUE)
						.exchange((request, response) -> {
							if (response.getStatusCode().is2xxSuccessful()) {
								return response.bodyTo(Long.class);
							}
							return null;
						});

				if (serverStartTime == null) {
					log.warn("Limits server did not return a valid start time.");
					return false;
				}
				// Example: the first ping returns 1000, which is stored and counts as started; a
				// later ping returning 2000 means a restart, so 2000 is stored and both flags are
				// cleared, yet true is returned so a later pass sends the properties again.
				if (this.limitServerStartTime == null) {
					this.limitServerStartTime = serverStartTime;
					log.info("Limits server has started.");
					return true;
				}
				final boolean sameStartTime = serverStartTime.equals(this.limitServerStartTime);
				if (!sameStartTime) {
					log.info("Limits server has restarted. Will try to reconnect.");
					this.limitServerStartTime = serverStartTime;
					propertiesSentToLimits = false;
					isConnected = false;
				}
				return true;
			} catch (final ResourceAccessException ex) {
				log.warn("Could not ping Limits. Most likely the server is not started...");
				log.debug(ex.getMessage(), ex);
			}
		} else {
			log.warn(
					"Limits URL  not provided but required! limits.rest-url = {}.",
					limitsRestUrl
			);
		}
		// Reached when the URL is missing or the server could not be reached; either way the
		// connector is marked as not connected.
		isConnected = false;
		return false;
	}

	/**
	 * Reads the properties and attempt to connect to Limits using this properties for the
	 * description of the atoti Rest service.
	 *
	 * @return true if the request was successful
	 */
	protected boolean sendPropertiesToLimits() {
		final String limitsRestUrl = this.autoconfigurationProperties.getLimitsRestUrl();

		if (limitsRestUrl != null) {
			log.debug("Connecting to Limits...");

			// The target is the REST URL followed by the auto-config service address and the
			// connect endpoint; the body is the whole connection properties object.
			final Boolean requestSucceeded = limitsRestClientBuilder.getRestClientBuilder().build().put()
					.uri(URI.create(limitsRestUrl + LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS + CONNECT_ENDPOINT))
					.header(CONTENT_TYPE, APPLICATION_JSON_VALUE)
					.body(autoconfigurationProperties)
					.retrieve()
					.onStatus(HttpStatusCode::is2xxSuccessful, (request, response) -> {
						log.debug("...properties now sent to Limits!");
						log.info("...connected to Limits");
					})
					.onStatus(HttpStatusCode::isError, (request, response) -> {
						log.warn(
								"Could not connect to Limits. HTTP Status : {}",
								response.getStatusCode()
						);
						log.debug("Failed connection response : {}", response);
					})
					.body(Boolean.class);
			// Success needs a Boolean true in the response body; a missing or false body counts as
			// failure, and the loop tries again on a later pass.
			return requestSucceeded != null && requestSucceeded;

		} else {
			log.warn("Limits Rest URL and Auth have not been specified in properties."
					+ " This Active Pivot application will not try to connect to Limits.");
		}

		return false;
	}
	
	@Override
	public boolean hasConnectionStarted() {
		// Reports whether the properties have been sent, which turns false again after a detected
		// restart or outage or when a new loop starts.
		return propertiesSentToLimits;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public void disconnect() {
		// Only clears the flag: the loop keeps running and propertiesSentToLimits is unchanged, so
		// isConnected stays false until a restart or outage is detected, or connectToAtotiLimits
		// starts a new loop, and a send then succeeds.
		isConnected = false;
	}
}
