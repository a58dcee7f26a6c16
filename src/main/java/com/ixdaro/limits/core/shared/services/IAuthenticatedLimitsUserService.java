package com.ixdaro.limits.core.shared.services;

/**
 * Interface for Limits Authentication service.
 */
public interface IAuthenticatedLimitsUserService {

	/**
	 * Runs the provided runnable as an authorized user.<br>
	 * This way operations can be performed in the name of a given user.
	 *
	 * @param runnable
	 * 		runnable to run as a given user
	 */
	void runAsAuthorizedUser(Runnable runnable);

}
