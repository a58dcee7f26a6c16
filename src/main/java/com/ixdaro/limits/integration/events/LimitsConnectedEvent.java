package com.ixdaro.limits.integration.events;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Event triggered by the initialization of the limit-on-production-connection toggle.
 */
public class LimitsConnectedEvent extends ApplicationEvent {

	/**
	 * True if the limit connection is available (limits is on production), false otherwise
	 */
	@Getter
	private boolean isLimitsConnected;

	/**
	 * @param source
	 * 		the service that has prompted the event
	 * @param isLimitsConnected
	 * 		<code>true</code> if the limit connection is available, <code>false</code> otherwise
	 */
	public LimitsConnectedEvent(final Object source, final boolean isLimitsConnected) {
		// ApplicationEvent rejects a null source with IllegalArgumentException, so the emitting
		// service must be passed.
		super(source);
		this.isLimitsConnected = isLimitsConnected;
	}
}
