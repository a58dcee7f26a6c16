/*
 * Adds a separate Spring Security filter chain that covers only the limits endpoints: the
 * auto-configuration service, the limits REST services, the event listener and the level path
 * service. The chain applies the machine-to-machine security DSL, lets OPTIONS requests through
 * and requires authentication for every other request on those paths. Requests outside these
 * patterns are left to other chains.
 */
package com.ixdaro.limits.autoconfigure;

import static com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties.LIMITS_SECURITY_ENABLED_PROPERTY;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.ATOTI_LIMITS_REST_SERVICES_PREFIX;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS;
import static com.ixdaro.limits.services.levelpath.RestServiceConfig.LEVEL_PATH_SERVICE_PATH;
import static com.ixdaro.solutions.services.event.common.InterServerEventServiceConstants.DEFAULT_LISTENER_REST_PATH;

import com.ixdaro.web.core.api.IUrlBuilder;
import com.ixdaro.web.spring.api.security.dsl.MachineToMachineSecurityDsl;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Loads only in a servlet web application with both classes on the classpath and the limits
 * security property explicitly set to true. Unlike the other limits configurations, an absent
 * property leaves it off.
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass({
  SecurityFilterChain.class,
  MachineToMachineSecurityDsl.class
})
@ConditionalOnProperty(
  name = LIMITS_SECURITY_ENABLED_PROPERTY,
  havingValue = "true"
)
public class LimitsConnectedServerSecurityAutoConfiguration {

  // Passed to @Order on the chain bean. Spring tries filter chains in ascending order and the
  // first whose matcher fits handles the request, so this value decides precedence over other
  // chains matching the same paths.
  public static final int LIMITS_SECURITY_FILTER_CHAIN_ORDER = 170;

  public static final String LIMITS_AUTO_CONFIG_PATTERN = IUrlBuilder.url(LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS, "/**");
  public static final String LIMITS_REST_SERVICES_PATTERN = IUrlBuilder.url(ATOTI_LIMITS_REST_SERVICES_PREFIX, "/**");
  public static final String LIMITS_EVENT_LISTENER_PATTERN = IUrlBuilder.url(
          DEFAULT_LISTENER_REST_PATH,
          "/**"
  );
  public static final String LEVEL_PATH_PATTERN = IUrlBuilder.url(
          LEVEL_PATH_SERVICE_PATH,
          "/**"
  );

  // An immutable list, converted below into the array that securityMatcher takes.
  public static final List<String> LIMITS_SECURED_PATTERNS = List.of(
      LIMITS_AUTO_CONFIG_PATTERN,
      LIMITS_REST_SERVICES_PATTERN,
      LIMITS_EVENT_LISTENER_PATTERN,
      LEVEL_PATH_PATTERN
  );

  /** Provides a {@link SecurityFilterChain} securing the endpoints required for limits to work. */
  @Bean
  @Order(LIMITS_SECURITY_FILTER_CHAIN_ORDER)
  public SecurityFilterChain limitsConnectedServerSecurityFilterChain(
      final HttpSecurity http, final MachineToMachineSecurityDsl dsl) throws Exception {

    // Register the machine-to-machine security DSL
    http.with(dsl, Customizer.withDefaults());

    // Only take the requests starting with the given patterns into account
    http.securityMatcher(LIMITS_SECURED_PATTERNS.toArray(String[]::new));

    // Permit OPTIONS requests on all protected endpoints;
    // everything else should be authenticated
    http.authorizeHttpRequests(auth -> auth.requestMatchers(HttpMethod.OPTIONS).permitAll()
        .anyRequest()
        .authenticated());

    return http.build();
  }
}
