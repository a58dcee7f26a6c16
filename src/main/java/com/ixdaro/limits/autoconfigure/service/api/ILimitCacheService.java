package com.ixdaro.limits.autoconfigure.service.api;

import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;

import java.util.List;
import java.util.Map;

/**
 * Interface for Service acting as intermediary between atoti limits and the
 * {@link com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator} cache.
 */
public interface ILimitCacheService {

  List<SimpleLimit> getLimits();

  Map<String, List<SimpleLimit>> getLimitsByKpiName();

  /**
   * SimpleLimitRetrievalController calls isEmpty on the result, so an unknown KPI must yield an
   * empty list rather than null.
   */
  List<SimpleLimit> getLimitsByKpiName(String kpiName);

  void addLimits(List<SimpleLimit> limits);

  void updateLimits(List<SimpleLimit> limits);

  void removeLimits(List<SimpleLimit> limits);
}
