package com.ixdaro.limits.autoconfigure.common;

import com.ixdaro.limits.core.shared.autoconfigure.LimitsConnectionProperties;

/**
 * Interface exposing methods necessary to implement the lifecycle of a Limits connection, from
 * connecting through to disconnection.
 */
public interface ILimitsConnector {

	/**
	 * Connect to Atoti Server and Limits using the auto-configure application properties.
	 */
	void connectToAtotiLimits();

	/**
	 * Connect to Atoti Server and Limits using the specified LimitsConnectionProperties.
	 * 
	 * @param connectionProperties A LimitsConnectionProperties used for connection.
	 */
	void connectToAtotiLimits(LimitsConnectionProperties connectionProperties);

	/**
	 * @return Boolean : If the connector has started a connection.
	 */
	boolean hasConnectionStarted();

	/**
	 * @return Boolean : If the connector is connected.
	 */
	boolean isConnected();

	/**
	 * Disconnects the connector.
	 */
	void disconnect();
}
