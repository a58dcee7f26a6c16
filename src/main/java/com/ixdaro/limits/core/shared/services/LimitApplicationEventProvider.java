package com.ixdaro.limits.core.shared.services;

import com.ixdaro.limits.core.shared.event.ILimitApplicationEvent;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * Holds all the available {@link ILimitApplicationEvent} handlers.
 */
@Component(LimitApplicationEventProvider.LIMIT_APPLICATION_EVENT_PROVIDER_BEAN)
@Getter
public class LimitApplicationEventProvider {

	/**
	 * Name of the bean
	 */
	public static final String LIMIT_APPLICATION_EVENT_PROVIDER_BEAN = "limitApplicationEventProvider";

	/**
	 * A map between event name and its handler
	 */
	protected final Map<String, ILimitApplicationEvent> eventsByType;

	/**
	 * Instantiate the event provider
	 *
	 * @param events
	 * 		the LimitsApplicationEvents handlers
	 */
	public LimitApplicationEventProvider(final List<ILimitApplicationEvent> events) {
		// Collectors.toMap throws IllegalStateException on duplicate keys, so two handlers with
		// the same type make this bean fail to build.
		eventsByType = events.stream()
				.collect(Collectors.toMap(ILimitApplicationEvent::getType, Function.identity()));
	}
}
