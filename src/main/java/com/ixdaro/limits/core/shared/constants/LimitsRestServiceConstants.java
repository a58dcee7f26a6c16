package com.ixdaro.limits.core.shared.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Path pieces for the limits REST endpoints. The prefix composes to "ixdaro/limits/rest/v2", with
 * no leading or trailing slash, so changing LIMITS_REST_VERSION moves every path built from it.
 * Most endpoint fragments start with "/", but KPI_CREATION_SERVICE_ADDRESS does not, so appending
 * it straight after another piece gives no separator. {kpiName} is a path template variable, not
 * literal text.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LimitsRestServiceConstants {

  /** The IxdaRo Servlet prefix */
  public static final String IXDARO_REST_PREFIX = "ixdaro/";

  /** AtoTi Limits REST API version. */
  public static final String LIMITS_REST_VERSION = "v2";

  /** AtoTi Limits REST API namespace prefix. */
  public static final String LIMITS_REST_NAMESPACE = "limits/rest/";

  /** AtoTi Limits REST API path. */
  public static final String LIMITS_REST_PATH = LIMITS_REST_NAMESPACE + LIMITS_REST_VERSION;

  /** AtoTi Limits REST prefix URI path */
  public static final String ATOTI_LIMITS_REST_SERVICES_PREFIX =
      IXDARO_REST_PREFIX + LIMITS_REST_PATH;

  /** The URL fragment for creating Limits KPIs */
  public static final String KPI_CREATION_SERVICE_ADDRESS = "limits-kpi";

  /** The Delete KPI service name */
  public static final String DELETE_KPI_NAME = "/delete/{kpiName}";

  /** Create new KPI service name and parameter */
  public static final String CREATE_KPI_NAME = "/create/{kpiName}";

  /** excludeLimits parameter */
  public static final String EXCLUDE_LIMITS = "excludeLimits";

  /** includePendingApprovals parameter */
  public static final String INCLUDE_PENDING_APPROVALS = "includePendingApprovals";

  /** isLiveOnly parameter */
  public static final String IS_LIVE_ONLY = "isLiveOnly";

  /** includeWorkflowUiActions parameter */
  public static final String INCLUDE_WORKFLOW_UI_ACTIONS = "includeWorkflowUiActions";

  /** The URL fragment for Limits evaluation */
  public static final String LIMITS_EVALUATION_SERVICE_ADDRESS = "/limitEvaluation";

  /** Limit evaluation parameter */
  public static final String PARAM_AS_OF_DATE = "asOfDate";

  /** Limit Url property */
  public static final String PROP_LIMIT_URL = "limitUrl";

  /** The URL fragment for Limits definition */
  public static final String LIMITS_DEFINITION_SERVICE_ADDRESS = "/limitDefinition";

  /**
   * The simple URL fragment that specifies a REST namespace for AtoTi Limits Auto-Config REST
   * endpoints.
   */
  public static final String LIMITS_AUTO_CONFIG_REST_SERVICE_ADDRESS = "/limits/autoconfig";

  /** The specific endpoint for AtoTi Limits Auto-Config REST service. */
  public static final String LIMITS_AUTO_CONFIG_REST_SERVICE_ENDPOINT = "/connect";

  /** The specific endpoint to get AtoTi Limits Auto-Config data load status. */
  public static final String LIMITS_AUTO_CONFIG_DATA_LOAD_STATUS_ENDPOINT = "/dataLoadStatus";
}
