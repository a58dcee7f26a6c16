/*
 * Header names and message templates for the limits lookup post-processor; templates with {} take
 * their arguments by position, and the one with %s takes format arguments.
 */
package com.ixdaro.limits.core.shared.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Constants used by the limits lookup post-processor.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LimitsLookupPostProcessorConstants {

  /** Authorization request property */
  public static final String AUTHORIZATION = "Authorization";

  /** Content Type request property */
  public static final String CONTENT_TYPE = "Content-Type";

  /** Content Type request value */
  public static final String APPLICATION_JSON_VALUE = "application/json";

  /**
   * Two {} slots: the limit, then the location it fit.
   */
  public static final String BEST_FIT_COMPATIBLE_LIMIT_TEMPLATE =
      "Found best fit limit because the limit's scope was compatible with the location. Limit: {}, Location: {}";

  public static final String CONTRIBUTE_TO_PARENT_LIMIT_TEMPLATE =
      "Found a limit that may contribute to a parent limit. Limit: {}, Location: {}";

  /**
   * Four arguments in order: location, goal, exposure value and candidate limits.
   */
  public static final String EVALUATING_KPI_TEMPLATE =
      "Evaluating KPI at location: {}, Limit Goal: {}, Exposure Value: {}, Possible Limit(s): {}";

  /**
   * Needs three format arguments: the unrecognised type, then two accepted types.
   */
  public static final String UNKNOWN_KPI_STATEMENT_TEMPLATE =
      "Unknown KPI Statement Type: %s. Expected one of: %s, %s";
}
