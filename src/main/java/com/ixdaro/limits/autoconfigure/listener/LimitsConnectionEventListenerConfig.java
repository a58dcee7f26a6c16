package com.ixdaro.limits.autoconfigure.listener;

import com.ixdaro.limits.autoconfigure.common.ILimitsConnector;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * Class responsible for initiating the connection to Atoti Limits microservices and fetching
 * limits. The class listens to the {@link ApplicationReadyEvent} to ensure that all required
 * services and components are fully initialized before triggering the connection logic.
 */
@Configuration
@ConditionalOnProperty(
    prefix = LimitsConnectionConfigurationProperties.LIMITS_CONNECTION_CONFIGURATION_PROPERTIES_PREFIX,
    name = "connect-on-application-ready-event",
    havingValue = "true",
    matchIfMissing = true)
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@RequiredArgsConstructor
public class LimitsConnectionEventListenerConfig {

  /**
   * Both fields are injected through the Lombok-generated constructor, and the properties are read
   * at event time rather than at startup.
   */
  LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties;
  ILimitsConnector limitsConnector;

  /**
   * Listens for the {@link ApplicationReadyEvent} to trigger the connection to Atoti Limits.
   *
   * <p>This method is invoked when the Spring Boot application has fully started and is ready to
   * handle requests. At this point, it initiates the connection to the Limits microservices if
   * auto-configuration is enabled.
   *
   * <p>If {@code autoconfiguration.enabled} is set to {@code false}, the connection process is
   * skipped.
   */
  @EventListener({ApplicationReadyEvent.class})
  public void autoConnectToLimits() {
    // Two switches must both be on for the automatic connection. This bean exists only while
    // connect-on-application-ready-event is true or unset, and autoconfiguration.enabled is read
    // here each time the event fires. The REST connect endpoints call the connector without
    // checking either.
    if (this.limitsConnectionConfigurationProperties.getAutoconfiguration().isEnabled()) {
      this.limitsConnector.connectToAtotiLimits();
    }
  }
}
