package com.ixdaro.limits.autoconfigure.rest;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT;

import com.ixdaro.limits.autoconfigure.common.ILimitsConnector;
import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest endpoint for initiating or disconnecting from microservice - atoti limits communication.
 */
@RestController
@RequestMapping(LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS)
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@RequiredArgsConstructor
public class LimitsConnectorRestService {

  ILimitsConnector limitsConnector;

  /**
   * Checks if the connection to Atoti Limits is established.
   *
   * @return {@code true} if the connection is established, {@code false} otherwise.
   * @deprecated Scheduled for removal; behaves like {@link #isConnected()}.
   */
  @Deprecated(since = "4.2.1", forRemoval = true)
  @GetMapping("/connecting")
  protected boolean hasConnectionStarted() {
    // Returns the same value as /connected, so it reports an established connection and not an
    // attempt in progress.
    return this.limitsConnector.isConnected();
  }

  /**
   * Checks if the connection to Atoti Limits is established.
   *
   * @return {@code true} if the connection is successfully established, {@code false} otherwise.
   */
  @GetMapping("/connected")
  protected boolean isConnected() {
    return this.limitsConnector.isConnected();
  }

  /**
   * Initiates the connection to Atoti Limits.
   *
   * <p>This method can be called externally to trigger the connection to the Atoti Limits microservices.
   */
  @PostMapping(LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT)
  public void connect() {
    // This shares its path and POST method with connectWithProperties. A request whose
    // Content-Type is JSON matches that method's consumes condition, which Spring ranks as more
    // specific, so only requests without a JSON content type land here.
    this.limitsConnector.connectToAtotiLimits();
  }

  /**
   * Initiates the connection to Atoti Limits using the provided connection properties.
   *
   * @param properties The properties used to establish the connection.
   */
  @PostMapping(value = LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT, consumes = MediaType.APPLICATION_JSON_VALUE)
  public void connectWithProperties(
      @RequestBody final LimitsConnectionProperties properties) {
    // The connection uses the properties from the request body instead of the no-argument variant
    // that the ready-event listener calls.
    this.limitsConnector.connectToAtotiLimits(properties);
  }

  /**
   * Disconnects from Atoti Limits.
   *
   * <p>This method can be called externally to disconnect the server from the Atoti Limits microservices.
   */
  @PostMapping("/disconnect")
  public void disconnect() {
    // Like connect, this runs regardless of autoconfiguration.enabled.
    this.limitsConnector.disconnect();
  }
}
