/*
 * Registers one Spring bean for each of four limit event classes, which are also pulled into the
 * context through the import list. Each factory method is guarded by a missing-bean condition, so
 * it creates its default event instance only when the context has no bean of that type yet.
 */
package com.ixdaro.limits.autoconfigure.config;

import com.ixdaro.limits.core.shared.event.impl.LimitsCreatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsDeletedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsKpisUpdatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsUpdatedEvent;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Config class of the event class used to subscribe to events
 */
@Configuration
@Import({
        LimitsCreatedEvent.class,
        LimitsUpdatedEvent.class,
        LimitsDeletedEvent.class,
        LimitsKpisUpdatedEvent.class
})
public class LimitApplicationEventConfig {
	// An application that defines its own bean of this return type replaces this default, because
	// the condition checks for any existing bean of that type.
	@Bean
	@ConditionalOnMissingBean
	public LimitsCreatedEvent limitsCreatedEvent() {
		return new LimitsCreatedEvent();
	}

	@Bean
	@ConditionalOnMissingBean
	public LimitsUpdatedEvent limitsUpdatedEvent() {
		return new LimitsUpdatedEvent();
	}

	@Bean
	@ConditionalOnMissingBean
	public LimitsDeletedEvent limitsDeletedEvent() {
		return new LimitsDeletedEvent();
	}

	@Bean
	@ConditionalOnMissingBean
	public LimitsKpisUpdatedEvent limitsKpisUpdatedEvent() {
		return new LimitsKpisUpdatedEvent();
	}
}
