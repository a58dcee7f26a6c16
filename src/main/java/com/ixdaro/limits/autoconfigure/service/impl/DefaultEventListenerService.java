/*
 * Keeps the in-memory limit cache and the cube's limit measures in step with limit lifecycle
 * events. Created limits go only to the cache, updated and deleted limits go to both the cache and
 * the measure creator, and KPI permission changes go only to the measure creator. The update and
 * delete handlers filter the event's own lists in place with removeIf, so those lists must be
 * mutable.
 */
package com.ixdaro.limits.autoconfigure.service.impl;

import com.ixdaro.limits.autoconfigure.component.ILimitsMeasureCreator;
import com.ixdaro.limits.autoconfigure.service.api.IEventListenerService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.core.shared.event.impl.LimitsCreatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsDeletedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsKpisUpdatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsUpdatedEvent;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class DefaultEventListenerService implements IEventListenerService {

	protected final ILimitCacheService limitCacheService;
	protected final ILimitsMeasureCreator limitsMeasureCreator;

	@Override
	public void onLimitsCreated(final LimitsCreatedEvent limitsCreatedEvent) {
		// A limit with a null status is dropped before its action flags are read, because &&
		// short-circuits; only KPI-visible limits reach the cache.
		final List<SimpleLimit> createdLimits = limitsCreatedEvent.getLimits()
				.stream()
				.filter(l -> l.getLimitStatus() != null && l.getStatusActionFlags().isKpiVisible())
				.collect(Collectors.toUnmodifiableList());

		log.debug("Limits created: {}", limitsToString(createdLimits));
		// update limits in-memory registry
		limitCacheService.addLimits(createdLimits);
	}

	@Override
	public void onLimitsUpdated(final LimitsUpdatedEvent limitsUpdateEvent) {
		final List<SimpleLimit> updatedLimits = limitsUpdateEvent.getLimits();
		// we don't want to upsert statuses that are pending
		updatedLimits.removeIf(l -> l.getStatusActionFlags().isPending());
		// Logging happens after filtering, so pending limits are neither logged nor passed on to
		// the cache or the measures.
		log.debug("Limits updated: {}", limitsToString(updatedLimits));
		// update limits in-memory registry
		this.limitCacheService.updateLimits(updatedLimits);
		// update limits measure in the cube
		this.limitsMeasureCreator.updateLimitsMeasures(updatedLimits);
	}

	@Override
	public void onLimitsDeleted(final LimitsDeletedEvent limitsDeletedEvent) {
		final List<SimpleLimit> deletedLimits = limitsDeletedEvent.getLimits();
		// keep only the limits whose status action is inactive
		deletedLimits.removeIf(limit -> !limit.getStatusActionFlags().isInactive());
		// Only the inactive limits left by the filter are logged and have their measures dropped.
		log.debug("Limits deleted: {}", limitsToString(deletedLimits));
		// update limits in-memory registry
		this.limitCacheService.removeLimits(limitsDeletedEvent.getLimits());
		// drop the deleted limit measures
		this.limitsMeasureCreator.dropLimitsMeasures(deletedLimits);
	}

	@Override
	public void onLimitsKpisUpdated(final LimitsKpisUpdatedEvent limitsKpisUpdatedEvent) {
		log.debug("Limits KPIs updated: {}", limitsKpisUpdatedEvent.getSource());
		// Only the KPI permissions are forwarded; the event source is used just for the debug
		// message.
		this.limitsMeasureCreator.updateLimitsKpisMeasures(limitsKpisUpdatedEvent.getKpiPermissions());
	}

	/**
	 * Joins each limit's toString with ", ", so two limits A and B log as "A, B".
	 */
	private static String limitsToString(final List<SimpleLimit> limitsEventLimits) {
		return limitsEventLimits.stream().map(SimpleLimit::toString).collect(Collectors.joining(", "));
	}

}
