/*
 * Registers the default Spring beans for the limits integration: a Jackson module for polymorphic
 * event deserialization, a JWT REST client builder, the calculated-measure retriever, a
 * location-to-coordinate converter, the connector, the measure creator and the server properties
 * configurer. The connector bean consumes the retriever, the client builder and the properties
 * configurer produced here, together with cache beans from elsewhere in the context. Replacing one
 * of those with a user bean therefore changes what the connector receives. Every bean except the
 * Jackson module backs off when the context already holds a bean of its type.
 */
package com.ixdaro.limits.autoconfigure;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.limits.autoconfigure.api.ILimitsRestClientBuilder;
import com.ixdaro.limits.autoconfigure.cfg.AtotiServerSixTwoPropertiesConfigurer;
import com.ixdaro.limits.autoconfigure.cfg.LimitPropertyConfig;
import com.ixdaro.limits.autoconfigure.common.AAtotiServerPropertiesConfigurer;
import com.ixdaro.limits.autoconfigure.common.ILimitsConnector;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.component.ILimitsMeasureCreator;
import com.ixdaro.limits.autoconfigure.event.LimitApplicationEventDeserializer;
import com.ixdaro.limits.autoconfigure.impl.LimitsConnector;
import com.ixdaro.limits.autoconfigure.impl.LimitsJwtRestClientBuilder;
import com.ixdaro.limits.autoconfigure.rest.LimitsDataExportServiceRestController;
import com.ixdaro.limits.autoconfigure.rest.LimitsEventListenerRestService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.autoconfigure.service.api.ILocationToCoordinateConverter;
import com.ixdaro.limits.core.shared.LookUpPostProcessor;
import com.ixdaro.limits.core.shared.event.ILimitApplicationEvent;
import com.ixdaro.limits.core.shared.services.IAuthenticatedLimitsUserService;
import com.ixdaro.limits.core.shared.services.ICalculatedMeasuresRetriever;
import com.ixdaro.limits.core.shared.services.LimitApplicationEventProvider;
import com.ixdaro.limits.services.LevelPathService;
import com.ixdaro.limits.services.levelpath.LevelPathRestService;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Active unless limits.autoconfiguration.enabled is set to something other than true; when the
 * property is absent the configuration still loads.
 */
@AutoConfiguration
@ConditionalOnProperty(
  value = "limits.autoconfiguration.enabled",
  havingValue = "true",
  matchIfMissing = true
)
@Import({
  // These classes are registered as part of this configuration and so share its enabled condition.
  LevelPathService.class,
  LevelPathRestService.class,
  LimitsEventListenerRestService.class,
  LimitApplicationEventProvider.class,
  LimitsDataExportServiceRestController.class,
  LimitPropertyConfig.class
})
@RequiredArgsConstructor
public class LimitsAutoConfiguration {

  /** Creates the Spring bean enabling the deserialization of polymorphic limit application events. */
  @Bean
  public com.fasterxml.jackson.databind.Module limitApplicationEventModule() {
    // Define a module.
    SimpleModule module = new SimpleModule();

    // Add the deserializer for the ILimitApplicationEvent interface
    module.addDeserializer(ILimitApplicationEvent.class, new LimitApplicationEventDeserializer());

    // Return the defined module
    return module;
  }

  /** Bean providing the ILimitsRestClientBuilder service. */
  @Bean
  @ConditionalOnMissingBean
  public ILimitsRestClientBuilder limitsJwtRestClientBuilder(
      IJwtService jwtService,
      UserDetailsService userDetailsService,
      LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties) {
    // Builds limits REST clients from the JWT service, the user details lookup and the connection
    // properties. Declaring another ILimitsRestClientBuilder bean replaces this one, and the
    // connector below then receives that bean.
    return new LimitsJwtRestClientBuilder(
        jwtService, userDetailsService, limitsConnectionConfigurationProperties);
  }

  /** Bean providing the CalculatedMeasuresRetriever service. */
  @Bean
  @ConditionalOnMissingBean
  public ICalculatedMeasuresRetriever calculatedMeasuresRetriever(
      IAuthenticatedLimitsUserService authenticatedLimitsUserService,
      IActivePivotManager activePivotManager,
      IContextValuePropagator contextValuePropagator) {
    // The retriever reads cube MDX contexts as the user given by the authenticated-user service,
    // which LimitsIntegrationAutoConfiguration supplies by default.
    return new CalculatedMeasuresRetriever(
        authenticatedLimitsUserService, activePivotManager, contextValuePropagator);
  }

  /** Bean providing the ILocationToCoordinateConverter service. */
  @Bean
  @ConditionalOnMissingBean
  public ILocationToCoordinateConverter coordinateProvider(
      LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties) {
    // The returned converter edits the given location map in place through its entry set, so the
    // caller's map loses the dropped entries. An unmodifiable map would make removeIf throw
    // UnsupportedOperationException.
    return (location, limitsKpiEvaluator) -> {
      // Example: with asOfDate configured as AsOfDate, limit levels {Book} and location
      // {AsOfDate=d, Book=b, Desk=x}, the Desk entry is removed and the coordinate holds only
      // AsOfDate and Book.
      final Set<String> limitLevels = limitsKpiEvaluator.getLimitLevels();
      // keep only the as-of-date level and the limit levels in the location
      location.entrySet().removeIf(entry ->
          !entry.getKey().equals(limitsConnectionConfigurationProperties.getAutoconfiguration().getAsOfDate())
            && !limitLevels.contains(entry.getKey())
      );
      // The coordinate is built from the same filtered map; no copy is made here.
      return new LookUpPostProcessor.Coordinate(location);
    };
  }

  /** Bean providing the ILimitsConnector service. */
  @Bean
  @ConditionalOnMissingBean
  public ILimitsConnector defaultLimitsConnector(
      LimitsConnectionConfigurationProperties autoconfigurationConfigProperties,
      AAtotiServerPropertiesConfigurer atotiServerPropertiesConfigurer,
      IActivePivotManager activePivotManager,
      ILimitCacheService limitCacheService,
      ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache,
      ICalculatedMeasuresRetriever calculatedMeasuresRetriever,
      ILimitsRestClientBuilder limitsRestClientBuilder) {
    // The configurer, both caches, the retriever and the client builder may each be user
    // overrides, since their default beans all back off when another bean of that type exists.
    return new LimitsConnector(
        autoconfigurationConfigProperties,
        atotiServerPropertiesConfigurer,
        activePivotManager,
        limitCacheService,
        limitsKpiEvaluatorCache,
        calculatedMeasuresRetriever,
        limitsRestClientBuilder);
  }

  /** Bean providing the default implementation of the ILimitsMeasureCreator service. */
  @Bean
  @ConditionalOnMissingBean
  public ILimitsMeasureCreator defaultLimitsMeasureCreator(
      LimitsConnectionConfigurationProperties connectionConfigurationProperties,
      IAuthenticatedLimitsUserService authenticatedLimitsUserService,
      IConfigurationService configurationService,
      ILimitCacheService limitCacheService,
      IActivePivotManager activePivotManager,
      IContextValuePropagator contextValuePropagator) {
    // LimitsMeasureCreator receives the same authenticated-user service and context propagator as
    // the retriever, plus the configuration service and the limit cache. The event listener
    // service in LimitsIntegrationAutoConfiguration depends on this bean.
    return new LimitsMeasureCreator(
        connectionConfigurationProperties,
        authenticatedLimitsUserService,
        configurationService,
        limitCacheService,
        activePivotManager,
        contextValuePropagator);
  }

  /** Bean providing the default implementation of the AAtotiServerPropertiesConfigurer service. */
  @Bean
  @ConditionalOnMissingBean
  public AAtotiServerPropertiesConfigurer defaultPropertiesConfigurer(
      IActivePivotManager activePivotManager,
      IActivePivotContentService contentService,
      LevelPathRestService levelPathRestService,
      LimitsConnectionConfigurationProperties limitsAutoconfigurationProperties,
      ServerProperties serverProperties) {
    // The default configurer is AtotiServerSixTwoPropertiesConfigurer, built from the cube
    // manager, content service, level path REST service, limits properties and Spring Boot server
    // properties. LevelPathRestService can be injected because this configuration imports it.
    return new AtotiServerSixTwoPropertiesConfigurer(
        activePivotManager,
        contentService,
        levelPathRestService,
        limitsAutoconfigurationProperties,
        serverProperties);
  }
}
