/*
 * Builds an endpoint URL by appending the fixed path for the chosen UrlType to a base URL. It is
 * created through the Lombok builder, then buildUrl() is called on the result.
 */
package com.ixdaro.limits.autoconfigure.common;

import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.ATOTI_LIMITS_REST_SERVICES_PREFIX;
import static com.ixdaro.limits.core.shared.constants.LimitsRestServiceConstants.LIMITS_REST_PATH;

import lombok.Builder;

@Builder
public class LimitsRestUrlBuilder {

	private String baseUrl;
	private UrlType urlType;

	public enum UrlType {
		CUBE, 
		DISCOVERY, 
		CONFIGURATION, 
		EXECUTE, 
		MDX_DOWNLOAD, 
		MDX_QUERY, 
		LIMITS_REST
	};

	public String buildUrl() {
		// A null base becomes "", so the result is the bare path, e.g. CUBE gives "/cube". The
		// field itself is overwritten.
		baseUrl = (baseUrl == null) ? "" : baseUrl;
		
		switch(urlType) {
		case CUBE -> {
			return baseUrl + "/cube"; 
		}
		case DISCOVERY -> {
			return baseUrl + "/discovery";
		}
		case CONFIGURATION -> {
			return baseUrl + "/configuration";
		}
		case EXECUTE -> {
			return baseUrl + "/execute";
		}
		case MDX_DOWNLOAD -> {
			return baseUrl + "/" + ATOTI_LIMITS_REST_SERVICES_PREFIX + "/dataexport/download";
		}
		case MDX_QUERY -> {
			return baseUrl + "/query/mdx";
		}
		case LIMITS_REST -> {
			return baseUrl + "/" + LIMITS_REST_PATH;
		}
		default -> throw new IllegalArgumentException("Unknown URL type: " + urlType);
		}
	}

}
