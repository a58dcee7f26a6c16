/*
 * Supplies the default caches, event listener service and authenticated-user service for the
 * limits integration. It also imports the connector REST service, the event listener and event
 * configurations, the application context provider and the simple limit retrieval controller. The
 * limit cache service is built on the KPI evaluator cache. The event listener service combines
 * that cache with the measure creator from LimitsAutoConfiguration. Each bean backs off when
 * another bean of its type is present.
 */
package com.ixdaro.limits.autoconfigure;

import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.autoconfigure.component.ILimitsMeasureCreator;
import com.ixdaro.limits.autoconfigure.config.LimitApplicationEventConfig;
import com.ixdaro.limits.autoconfigure.listener.LimitsConnectionEventListenerConfig;
import com.ixdaro.limits.autoconfigure.rest.LimitsConnectorRestService;
import com.ixdaro.limits.autoconfigure.rest.SimpleLimitRetrievalController;
import com.ixdaro.limits.autoconfigure.service.api.IEventListenerService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.autoconfigure.service.impl.DefaultAuthenticatedLimitsUserService;
import com.ixdaro.limits.autoconfigure.service.impl.DefaultEventListenerService;
import com.ixdaro.limits.autoconfigure.service.impl.DefaultLimitCacheService;
import com.ixdaro.limits.autoconfigure.service.impl.DefaultLimitsKpiEvaluatorCache;
import com.ixdaro.limits.core.shared.services.IAuthenticatedLimitsUserService;
import com.ixdaro.limits.core.shared.services.LimitsApplicationContextProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Shares the limits.autoconfiguration.enabled condition with LimitsAutoConfiguration, so setting
 * the property to anything but true disables both.
 */
@AutoConfiguration
@ConditionalOnProperty(
  value = "limits.autoconfiguration.enabled",
  havingValue = "true",
  matchIfMissing = true
)
@Import({
  LimitsConnectorRestService.class,
  LimitsConnectionEventListenerConfig.class,
  LimitsApplicationContextProvider.class,
  LimitApplicationEventConfig.class,
  SimpleLimitRetrievalController.class
})
public class LimitsIntegrationAutoConfiguration {

  /** Bean providing an implementation of the LimitsCacheService. */
  @ConditionalOnMissingBean
  @Bean
  public ILimitCacheService limitCacheService(ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache) {
    // Wraps whichever ILimitsKpiEvaluatorCache bean the context holds, whether the default below
    // or a custom one.
    return new DefaultLimitCacheService(limitsKpiEvaluatorCache);
  }

  /** Bean providing an implementation of the LimitsKpiEvaluatorCache. */
  @ConditionalOnMissingBean
  @Bean
  public ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache() {
    // Takes no dependencies, so the cache service that needs it can always be built on it.
    return new DefaultLimitsKpiEvaluatorCache();
  }

  /** Bean providing an implementation of the LimitsEventService. */
  @ConditionalOnMissingBean
  @Bean
  public IEventListenerService limitsEventService(
      ILimitCacheService limitCacheService, ILimitsMeasureCreator limitsMeasureCreator) {
    // Depends on ILimitsMeasureCreator, which LimitsAutoConfiguration provides by default. If no
    // such bean exists, Spring cannot call this method and context startup fails.
    return new DefaultEventListenerService(limitCacheService, limitsMeasureCreator);
  }

  /** Bean providing an implementation of the AuthenticatedLimitsUser interface adapted to the JWT configuration. */
  @Bean
  @ConditionalOnMissingBean
  public IAuthenticatedLimitsUserService jwtAuthenticatedLimitsUserService(
      UserDetailsService userDetailsService,
      LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties) {

    // The constructor takes the properties first, then the user details service. The
    // calculated-measure retriever and the measure creator run their cube reads as the user that
    // this service provides.
    return new DefaultAuthenticatedLimitsUserService(
        limitsConnectionConfigurationProperties, userDetailsService);
  }
}
