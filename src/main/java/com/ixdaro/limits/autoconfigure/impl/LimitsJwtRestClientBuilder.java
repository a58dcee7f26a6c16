/*
 * Produces a RestClient builder whose requests to the Limits server carry a JWT issued for a
 * configured service principal. Each call looks the principal up through the user details service,
 * turns its granted authorities into a set of names, asks the JWT service for a token and sets it
 * as the default Authorization header with the "Jwt " prefix.
 */
package com.ixdaro.limits.autoconfigure.impl;

import static com.ixdaro.limits.core.shared.constants.LimitsLookupPostProcessorConstants.AUTHORIZATION;

import com.ixdaro.limits.autoconfigure.api.ILimitsRestClientBuilder;
import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;
import com.ixdaro.web.spring.api.jwt.IJwtService;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.client.RestClient;

@RequiredArgsConstructor
public class LimitsJwtRestClientBuilder implements ILimitsRestClientBuilder {

	protected final IJwtService jwtService;

	protected final UserDetailsService userDetailsService;

	protected final LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties;

	@Override
	public RestClient.Builder getRestClientBuilder() {
		// A new token is requested on every call, so each built client carries a fresh token with
		// the principal's current authorities.
		return buildRestClientBuilder();
	}

	private RestClient.Builder buildRestClientBuilder() {
		final String servicePrincipal = limitsConnectionConfigurationProperties
				.getAutoconfiguration()
				.getServicePrincipal();
		// Fails before any user lookup when the service principal is not configured.
		if(servicePrincipal == null) {
			throw new LimitsRuntimeException("You must specify the `limits.autoconfiguration.service-principal`"
					+ " property if you are using JWT machine-to-machine authentication!");
		}
		// Collecting into a set drops duplicate authority names before they go into the token.
		final Collection<String> authorities = userDetailsService.loadUserByUsername(servicePrincipal)
				.getAuthorities()
				.stream()
				.map(GrantedAuthority::getAuthority)
				.collect(Collectors.toSet());
		final String jwt = jwtService.getToken(servicePrincipal, authorities);

		return RestClient.builder().defaultHeader(AUTHORIZATION, "Jwt " + jwt);
	}
}
