package com.ixdaro.limits.autoconfigure.api;

import org.springframework.web.client.RestClient;

/**
 * SPI for supplying a {@link RestClient.Builder} for all Limits REST call.
 */
@FunctionalInterface
public interface ILimitsRestClientBuilder {

	/**
	 * Builds a REST client builder.
	 * Must return a {@link RestClient.Builder}.
	 * The returned builder will be used to create a REST client to the Limits service.
	 *
	 * @return {@link RestClient.Builder#build()} will be used to create and use the REST client
	 * to the remote Limits server.
	 */
	RestClient.Builder getRestClientBuilder();
}
