package com.ixdaro.limits.autoconfigure;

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

@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass({
  SecurityFilterChain.class,
  MachineToMachineSecurityDsl.class
})
@ConditionalOnProperty(
  name = "limits.autoconfiguration.security.enabled",
  havingValue = "true"
)
public class LimitsConnectedServerSecurityAutoConfiguration {

  public static final int LIMITS_SECURITY_FILTER_CHAIN_ORDER = 170;

  public static final String LIMITS_AUTO_CONFIG_PATTERN = IUrlBuilder.url("/limits/autoconfig", "/**");
  public static final String LIMITS_REST_SERVICES_PATTERN = IUrlBuilder.url("ixdaro/limits/rest/v2", "/**");
  public static final String LIMITS_EVENT_LISTENER_PATTERN = IUrlBuilder.url(
          "/ixdaro/inter-server-event-listener/rest/v1",
          "/**"
  );
  public static final String LEVEL_PATH_PATTERN = IUrlBuilder.url(
          "/services/rest/v1/levelPath",
          "/**"
  );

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
