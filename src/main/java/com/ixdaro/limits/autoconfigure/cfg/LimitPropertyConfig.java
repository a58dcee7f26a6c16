/*
 * Registers a LimitsConnectionConfigurationProperties bean named limitsProperties62ByDefault,
 * bound to the properties under the limits prefix, only when no bean of that type already exists.
 */
package com.ixdaro.limits.autoconfigure.cfg;

import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class LimitPropertyConfig {


	@ConfigurationProperties(prefix = "limits")
	@ConditionalOnMissingBean
	@Bean(name = "limitsProperties62ByDefault")
	public LimitsConnectionConfigurationProperties connectionProperties() {
		// Spring binds the limits.* values onto this empty instance after it is created.
		return new LimitsConnectionConfigurationProperties();
	}
}
