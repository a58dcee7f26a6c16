/*
 * Defines the property keys under "limits" and holds one mutable LimitsConnectionProperties under
 * the autoconfiguration field, with Lombok-generated getters and setters. Each key extends the one
 * before it.
 */
package com.ixdaro.limits.autoconfigure.common;

import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LimitsConnectionConfigurationProperties {
	/** Property root for Limits. */
	public static final String LIMITS_PROPERTIES_PREFIX = "limits";

	/** Autoconfiguration property root for Limits. */
	public static final String LIMITS_CONNECTION_CONFIGURATION_PROPERTIES_PREFIX = LIMITS_PROPERTIES_PREFIX + ".autoconfiguration";

	public static final String LIMITS_SECURITY_PROPERTIES_PREFIX = LIMITS_CONNECTION_CONFIGURATION_PROPERTIES_PREFIX + ".security";
	
	/**
	 * Resolves to "limits.autoconfiguration.security.enabled".
	 */
	public static final String LIMITS_SECURITY_ENABLED_PROPERTY = LIMITS_SECURITY_PROPERTIES_PREFIX + ".enabled";

	/**
	 * Starts as a fresh instance, so reading it before anything is set returns an object rather
	 * than null.
	 */
	public LimitsConnectionProperties autoconfiguration = new LimitsConnectionProperties();

}
