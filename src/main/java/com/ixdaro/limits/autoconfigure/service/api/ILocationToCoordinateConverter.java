package com.ixdaro.limits.autoconfigure.service.api;

import com.ixdaro.limits.core.shared.model.coordinate.ACoordinate;
import com.ixdaro.limits.core.shared.services.LimitsKpiEvaluator;

import java.util.Map;

/**
 * Functional interface providing a conversion function that accepts a location and a
 * Limits Kpi Evaluator and returns a coordinate.
 */
@FunctionalInterface
public interface ILocationToCoordinateConverter {

  /**
   * Converts the provided location to a coordinate on the given Kpi Evaluator
   *
   * @param location The location containing lookup entries.
   * @param limitsKpiEvaluator The Limits Kpi Evaluator.
   * @return coordinate The fetched coordinate.
   */
  ACoordinate getCoordinateFromLocation(
      Map<String, String> location,
      LimitsKpiEvaluator limitsKpiEvaluator
  );

}
