/*
 * Holds KPI evaluators in a two-level concurrent map, first by KPI name and then by an
 * EvaluatorCacheKey made from the evaluator's statement type and retrieval type. Putting an
 * evaluator overwrites any earlier one with the same pair, and removing a KPI drops all its
 * evaluators at once.
 */
package com.ixdaro.limits.autoconfigure.service.impl;

import com.ixdaro.limits.autoconfigure.service.api.ILimitsKpiEvaluatorCache;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of the {@link ILimitsKpiEvaluatorCache} interface.
 */
public class DefaultLimitsKpiEvaluatorCache implements ILimitsKpiEvaluatorCache {

	/**
	 * The inner maps are created on the first put for a KPI and are also concurrent.
	 */
	private final Map<String, Map<EvaluatorCacheKey, LimitsKpiEvaluator>> kpiEvaluatorsByKeyCache = new ConcurrentHashMap<>();

	@Override
	public LimitsKpiEvaluator getKpiEvaluator(final String kpiName, final EvaluatorCacheKey evaluatorCacheKey) {
		final Map<EvaluatorCacheKey, LimitsKpiEvaluator> evaluatorsByCacheKey = this.kpiEvaluatorsByKeyCache.get(kpiName);
		if (evaluatorsByCacheKey == null) { // no evaluator for this KPI
			return null;
		}
		// Returns null when the KPI is known but no evaluator matches the key.
		return evaluatorsByCacheKey.get(evaluatorCacheKey);
	}

	@Override
	public List<LimitsKpiEvaluator> getKpiEvaluators(final String kpiName) {
		final Map<EvaluatorCacheKey, LimitsKpiEvaluator> evaluatorsByStatement = this.kpiEvaluatorsByKeyCache.get(kpiName);
		if (evaluatorsByStatement == null) { // no evaluator for this KPI
			return List.of();
		}

		// Returns a copy, so callers can put or remove while iterating it.
		return new ArrayList<>(evaluatorsByStatement.values());
	}

	@Override
	public void putKpiEvaluator(final String kpiName, final LimitsKpiEvaluator evaluator) {
		// The key is taken from the evaluator itself, and Lombok's equals compares both fields, so
		// two evaluators with the same statement and retrieval type share one slot even if their
		// KPI types differ.
		this.kpiEvaluatorsByKeyCache.computeIfAbsent(kpiName, k -> new ConcurrentHashMap<>())
				.put(new EvaluatorCacheKey(evaluator.getKpiStatementType(), evaluator.getRetrievalType()), evaluator);
	}

	@Override
	public void removeKpiEvaluator(final String kpiName) {
		this.kpiEvaluatorsByKeyCache.remove(kpiName);
	}

	@Override
	public void clear() {
		this.kpiEvaluatorsByKeyCache.clear();
	}

}
