/*
 * Spring Boot auto-configuration, active unless the property limits.autoconfiguration.enabled is
 * set to a value other than true, that registers the inter-server event context provider and event
 * provider as beans. Once the application is ready, it fills the static application context
 * holders of both providers, but only those still empty, so code reached outside Spring can look
 * up beans.
 */
package com.ixdaro.solutions.limits.extension.private_;

import com.ixdaro.limits.core.shared.services.LimitsApplicationContextProvider;
import com.ixdaro.solutions.services.event.common.spring.InterServerEventProvider;
import com.ixdaro.solutions.services.event.common.spring.InterServerEventServiceApplicationContextProvider;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

/**
 * Importing these classes makes them beans even when component scanning does not cover their
 * package.
 */
@Import({InterServerEventServiceApplicationContextProvider.class, InterServerEventProvider.class})
@AutoConfiguration
@ConditionalOnProperty(value = "limits.autoconfiguration.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
@AllArgsConstructor
public class LimitsConnectionExtensionAutoConfiguration {

  protected final LimitsApplicationContextProvider limitsApplicationContextProvider;

  protected final InterServerEventServiceApplicationContextProvider
      interServerEventServiceApplicationContextProvider;

  @EventListener
  public void onApplicationReadyEvent(ApplicationReadyEvent event) {
    log.info("Starting Limits Extension Auto Configuration");

    // A context already present is kept; only an empty holder is filled from the ready event.
    if (LimitsApplicationContextProvider.getApplicationContext() == null) {
      log.info("Setting application context for `limitsApplicationContextProvider`");
      limitsApplicationContextProvider.setApplicationContext(event.getApplicationContext());
    }

    // Normally already set by the ApplicationContextAware callback, so this branch only runs when
    // that callback has not happened.
    if (InterServerEventServiceApplicationContextProvider.getApplicationContext() == null) {
      log.info(
          "Setting application context for `interServerEventServiceApplicationContextProvider`");
      interServerEventServiceApplicationContextProvider.setApplicationContext(
          event.getApplicationContext());
    }
  }
}
