package com.ixdaro.limits.autoconfigure.service.api;

import com.ixdaro.limits.autoconfigure.service.impl.EvaluatorCacheKey;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;

import java.util.List;

/**
 * One KPI name may hold several evaluators, told apart by EvaluatorCacheKey. getKpiEvaluator
 * returns null on a miss, and SimpleLimitRetrievalController then builds an evaluator and puts it
 * under the KPI name itself.
 */
public interface ILimitsKpiEvaluatorCache {

  /**
   * Retrieves a specific {@code LimitsKpiEvaluator} based on the KPI name and evaluator cache key.
   * 
   * @param kpiName The name of the KPI to retrieve the evaluator for.
   * @param key The {@code EvaluatorCacheKey} associated with the evaluator.
   * @return The {@code LimitsKpiEvaluator} instance if found, or {@code null} if not found.
   */
  LimitsKpiEvaluator getKpiEvaluator(String kpiName, EvaluatorCacheKey key);

  /**
   * Retrieves all {@code LimitsKpiEvaluator} instances associated with a given KPI name.
   * 
   * @param kpiName The name of the KPI to retrieve the evaluators for.
   * @return A list of {@code LimitsKpiEvaluator} instances for the given KPI name.
   */
  List<LimitsKpiEvaluator> getKpiEvaluators(String kpiName);

  /**
   * Puts a {@code LimitsKpiEvaluator} instance into the cache for a specific KPI name.
   * 
   * @param kpiName The name of the KPI associated with the evaluator.
   * @param limitsKpiEvaluator The {@code LimitsKpiEvaluator} instance to be cached.
   */
  void putKpiEvaluator(String kpiName, LimitsKpiEvaluator limitsKpiEvaluator);

  /**
   * Removes the {@code LimitsKpiEvaluator} associated with a given KPI name from the cache.
   * 
   * @param kpiName The name of the KPI to remove the evaluator for.
   */
  void removeKpiEvaluator(String kpiName);

  /**
   * Clears the entire cache of KPI evaluators.
   */
  void clear();

}
