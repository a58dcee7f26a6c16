package com.ixdaro.limits.services.levelpath;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Class defining Path properties and constants
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RestServiceConfig {
	/**
	 * Version of the REST api
	 */
	public static final String VERSION = "1";

	/**
	 * Namespace of the REST api service.
	 */
	public static final String NAMESPACE = "services";

	/**
	 * Level prefix of the REST api service.
	 */
	public static final String LEVEL_PREFIX = "/services/rest/v1";

	/**
	 * Level Path REST operation path service. ( {@link ILevelPathRestService}
	 */
	public static final String LEVEL_PATH_SERVICE_PATH = LEVEL_PREFIX + "/levelPath";

}
