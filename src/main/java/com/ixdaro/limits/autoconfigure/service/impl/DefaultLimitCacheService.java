/*
 * Keeps limits in memory grouped by KPI name and rebuilds that KPI's cached evaluators whenever
 * its limits change. Every public method is synchronized on the instance, and the read methods
 * return new lists, so callers cannot change the stored ones. Adding, updating and removing each
 * group the incoming limits by KPI, edit that KPI's list by limit id, and then refresh its
 * evaluators. Updating hands limits that are no longer visible to the remove path. Evaluators are
 * only rebuilt from ones already in the evaluator cache and are never created from scratch here.
 */
package com.ixdaro.limits.autoconfigure.service.impl;

import com.ixdaro.limits.autoconfigure.service.api.ILimitCacheService;
import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class DefaultLimitCacheService implements ILimitCacheService {

	/**
	 * The map is concurrent but its lists are plain ArrayLists, so they rely on the synchronized
	 * methods; removing the last limit of a KPI drops its entry.
	 */
	protected final Map<String, List<SimpleLimit>> limitsByKpiName = new ConcurrentHashMap<>();

	protected final ILimitsKpiEvaluatorCache limitsKpiEvaluatorCache;

	@Override
	public synchronized List<SimpleLimit> getLimits() {
		// Flattens all KPI lists into one new list whose order follows map iteration.
		return this.limitsByKpiName.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
	}

	@Override
	public synchronized Map<String, List<SimpleLimit>> getLimitsByKpiName() {
		return this.limitsByKpiName.entrySet().stream().collect(Collectors.toMap(Entry::getKey, e -> new ArrayList<>(e.getValue())));
	}

	@Override
	public synchronized List<SimpleLimit> getLimitsByKpiName(final String kpiName) {
		// An unknown KPI yields an empty, mutable list.
		return new ArrayList<>(this.limitsByKpiName.getOrDefault(kpiName, List.of()));
	}

	@Override
	public synchronized void addLimits(final List<SimpleLimit> limits) {
		// groupingBy throws NullPointerException if any limit has a null KPI name.
		final Map<String, List<SimpleLimit>> limitsToUpdateByKpiName = limits.stream().collect(Collectors.groupingBy(SimpleLimit::getKpiName));
		for (final Entry<String, List<SimpleLimit>> limitsToUpdateByKpi : limitsToUpdateByKpiName.entrySet()) {
			final List<SimpleLimit> limitsToAdd = limitsToUpdateByKpi.getValue();
			final String kpi = limitsToUpdateByKpi.getKey();

			log.debug("Adding {} limits to cache for KPI {} : {}",
					limitsToAdd.size(),
					kpi,
					limitsToAdd.stream().map(SimpleLimit::toString).collect(Collectors.joining(", ")));

			final List<SimpleLimit> existingLimits = this.limitsByKpiName.computeIfAbsent(kpi, k -> new ArrayList<>());
			final Set<String> incomingIds = limitsToAdd.stream().map(SimpleLimit::getLimitId).collect(Collectors.toSet());
			// Replacement is by limit id: with existing ids [1, 2] and incoming [2', 3], the list
			// becomes [1, 2', 3].
			existingLimits.removeIf(limit -> incomingIds.contains(limit.getLimitId()));
			existingLimits.addAll(limitsToAdd);
			// Evaluators are rebuilt once per affected KPI, after its list is final.
			this.updateLimitsKpiEvaluatorCache(kpi);
		}
	}

	@Override
	public synchronized void updateLimits(final List<SimpleLimit> limits) {
		final Map<String, List<SimpleLimit>> limitsToUpdateByKpiName = limits.stream().collect(Collectors.groupingBy(SimpleLimit::getKpiName));
		for (final Entry<String, List<SimpleLimit>> limitsToUpdateByKpi : limitsToUpdateByKpiName.entrySet()) {
			final String kpi = limitsToUpdateByKpi.getKey();
			final List<SimpleLimit> limitsToUpdate = limitsToUpdateByKpi.getValue();

			// remove limits if they are not visible, anymore
			final List<SimpleLimit> limitsToRemove = limitsToUpdate.stream()
					.filter(l -> l.getLimitStatus() == null || !l.getStatusActionFlags().isKpiVisible())
					.collect(Collectors.toList());
			// removeLimits re-enters this object's lock and also refreshes the evaluators for this
			// KPI.
			this.removeLimits(limitsToRemove);

			// For example, incoming id 4 (visible) and id 5 (null status) give limitsToRemove [5]
			// and limitIdsToUpdate [4].
			final List<String> limitIdsToUpdate = limitsToUpdate.stream()
					.map(SimpleLimit::getLimitId)
					.filter(l -> limitsToRemove.stream().noneMatch(ltr -> ltr.getLimitId().equals(l))) // limits to add/replace are the one that are not being removed
					.collect(Collectors.toList());

			final List<SimpleLimit> limitsToAdd = limitsToUpdate.stream().filter(l -> limitIdsToUpdate.contains(l.getLimitId())).collect(Collectors.toList());
			// Reaching here means every limit of this KPI was removed, and removeLimits has
			// already refreshed its evaluators.
			if (limitsToAdd.isEmpty()) {
				continue;
			}

			// remove the old versions
			final List<SimpleLimit> existingLimits = this.limitsByKpiName.computeIfAbsent(kpi, k -> new ArrayList<>());
			existingLimits.removeIf(l -> limitIdsToUpdate.contains(l.getLimitId()));

			// add the new versions
			log.debug("Updating {} limits to cache for KPI {} : {}",
					limitsToAdd.size(),
					kpi,
					limitsToAdd.stream().map(SimpleLimit::toString).collect(Collectors.joining(", ")));
			existingLimits.addAll(limitsToAdd);

			this.updateLimitsKpiEvaluatorCache(kpi);
		}
	}

	@Override
	public synchronized void removeLimits(final List<SimpleLimit> limits) {
		final Map<String, List<SimpleLimit>> limitsToRemoveByKpiName = limits.stream().collect(Collectors.groupingBy(SimpleLimit::getKpiName));
		for (final Entry<String, List<SimpleLimit>> limitsToRemove : limitsToRemoveByKpiName.entrySet()) {
			final String kpiName = limitsToRemove.getKey();
			final List<SimpleLimit> existingLimits = this.limitsByKpiName.get(kpiName);
			if (existingLimits != null) {
				final List<SimpleLimit> simpleLimitsToRemove = limitsToRemove.getValue();
				log.debug("Removing {} limits from cache for KPI {} : {}",
						simpleLimitsToRemove.size(),
						kpiName,
						simpleLimitsToRemove.stream().map(SimpleLimit::toString).collect(Collectors.joining(", ")));

				final List<String> limitIdsToRemove = simpleLimitsToRemove.stream().map(SimpleLimit::getLimitId).collect(Collectors.toList());
				existingLimits.removeIf(l -> limitIdsToRemove.contains(l.getLimitId()));

				// Dropping empty lists keeps only KPIs that have limits in the map.
				if (existingLimits.isEmpty()) {
					this.limitsByKpiName.remove(kpiName);
				}
			}
			// This runs even for a KPI that was never cached; since it then has no limits, its
			// evaluators are removed.
			this.updateLimitsKpiEvaluatorCache(kpiName);
		}
	}

	/**
	 * With no limits left, the KPI's evaluators are removed. Otherwise each cached evaluator is
	 * replaced by one built on the current limit list, copying its statement type, KPI type,
	 * default value, retrieval type and scope flag. Because the evaluator cache keys on statement
	 * and retrieval type, each replacement overwrites its predecessor.
	 */
	private void updateLimitsKpiEvaluatorCache(final String kpiName) {
		final List<SimpleLimit> limits = this.getLimitsByKpiName(kpiName);
		if (limits.isEmpty()) {
			this.limitsKpiEvaluatorCache.removeKpiEvaluator(kpiName);
			return;
		}

		final List<LimitsKpiEvaluator> kpiEvaluators = this.limitsKpiEvaluatorCache.getKpiEvaluators(kpiName);
		for (final LimitsKpiEvaluator kpiEvaluator : kpiEvaluators) {
			// Null entries are skipped rather than rebuilt.
			if (kpiEvaluator != null) {
				final LimitsKpiEvaluator newKpiEvaluator = new LimitsKpiEvaluator(
						limits,
						kpiEvaluator.getKpiStatementType(),
						kpiEvaluator.getLimitKpiType(),
						kpiEvaluator.getDefaultValue(),
						kpiEvaluator.getRetrievalType(),
						kpiEvaluator.isUsingExplicitLocationScopes());
				this.limitsKpiEvaluatorCache.putKpiEvaluator(kpiName, newKpiEvaluator);
			}
		}
	}

}
