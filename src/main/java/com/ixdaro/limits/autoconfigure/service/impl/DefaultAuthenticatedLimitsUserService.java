/*
 * Runs a task under a Spring Security authentication built for a configured service principal,
 * then puts back whatever authentication was there before. The principal name comes from the
 * connection configuration properties, and its details are loaded through the UserDetailsService.
 * Those details become a UsernamePasswordAuthenticationToken set on the current security context
 * for the task's duration.
 */
package com.ixdaro.limits.autoconfigure.service.impl;

import com.ixdaro.limits.autoconfigure.common.LimitsConnectionConfigurationProperties;
import com.ixdaro.limits.core.shared.exception.LimitsRuntimeException;
import com.ixdaro.limits.core.shared.services.IAuthenticatedLimitsUserService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Default implementation of the {@link IAuthenticatedLimitsUserService} interface.
 */
@RequiredArgsConstructor
public class DefaultAuthenticatedLimitsUserService implements IAuthenticatedLimitsUserService {

	protected final LimitsConnectionConfigurationProperties limitsConnectionConfigurationProperties;
	protected final UserDetailsService userDetailsService;

	@Override
	public void runAsAuthorizedUser(final Runnable runnable) {
		// Runs the runnable as the configured service principal, unless the current authentication already is that principal.
		final Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
		final String servicePrincipal = limitsConnectionConfigurationProperties.getAutoconfiguration().getServicePrincipal();

		// The check comes before the comparison, so a missing property fails every call, even one
		// made while already authenticated as some user.
		if (servicePrincipal == null) {
			throw new LimitsRuntimeException("You must specify the `limits.autoconfiguration.service-principal` property if you are using JWT machine-to-machine authentication!");
		}

		// A null authentication or null name counts as a different user, so a token is built; for
		// example, a caller named alice causes a switch, while a caller already named as the
		// principal runs the task directly below.
		if (originalAuthentication == null || originalAuthentication.getName() == null || !originalAuthentication.getName().equals(servicePrincipal)) {
			final UserDetails serviceUserDetails = this.userDetailsService.loadUserByUsername(servicePrincipal);

			final Authentication authentication = new UsernamePasswordAuthenticationToken(
				serviceUserDetails.getUsername(),
				serviceUserDetails.getPassword(),
				serviceUserDetails.getAuthorities());

			// Only the authentication inside the existing context object is replaced; no new
			// context is installed.
			SecurityContextHolder.getContext().setAuthentication(authentication);

			// The finally block restores the previous authentication even when the task throws,
			// and restores null if there was none.
			try {
				// Call the runnable in the new context
				runnable.run();
			} finally {
				// Put back the original auth
				SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
			}
		} else {
			runnable.run();
		}
	}
}
