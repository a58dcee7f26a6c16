package com.ixdaro.limits.core.shared.constants;

/**
 * Shared property keys, values and column names; the private constructor stops instantiation.
 */
public class LookupPPSharedProperties {

  /** The Plugin Key for the KPI Extractor. */
  public static final String LIMITS_PLUGIN_KEY = "LIMITS_LOOK_UP";

  public static final String PROP_PARAMETER_ID = "parameterId";
  public static final String PROP_UNDERLYING_MEASURE_NAME = "UnderlyingMeasureName";
  /**
   * Same text as LIMITS_RETRIEVER_LIMIT_KPI_TYPE, but the two are separate constants, so editing
   * one leaves the other unchanged.
   */
  public static final String PROP_KPI_TYPE = "KPI Type";
  public static final String KPI_TECHNICAL_MEASURE = "KPI Technical Underlying Measure";
  /**
   * The two comparison directions, spelled as display text with spaces.
   */
  public static final String GREATER_THAN = "Greater Than";
  public static final String LESS_THAN = "Less Than";
  public static final String RETRIEVAL_TYPE_PROPERTY = "RetrievalType";
  /**
   * Upper-case identifiers, unlike the spaced, mixed-case column names further down.
   */
  public static final String LOWER_LIMIT = "LOWER_LIMIT";
  public static final String UPPER_LIMIT = "UPPER_LIMIT";
  public static final String WARNING_THRESHOLD = "WARNING_THRESHOLD";
  public static final String ABSOLUTE_VALUE_IND = "ABSOLUTE_VALUE_IND";

  /** Property holding the KPI evaluation statement type. */
  public static final String PROP_KPI_STATEMENT_TYPE_PROPERTY = "KPI Evaluation Statement";

  /** String to signal that the query returned a KPI status value. */
  public static final String KPI_STATUS_STATEMENT = "KPI STATUS";
  /** String to signal that the query returned a KPI goal value. */
  public static final String KPI_GOAL_STATEMENT = "KPI GOAL";
  /** String to signal that the query returned a KPI value . */
  public static final String KPI_VALUE_STATEMENT = "KPI VALUE";

  /**
   * Key text contains spaces; it must be written exactly, spaces and case included.
   */
  public static final String PROP_IS_USING_EXPLICIT_LOCATION_SCOPES_PROPERTY =
      "Is Using Explicit Location Scopes";
  public static final String PARAM_DEFAULT_VALUE = "defaultValue";
  public static final String PROP_AS_OF_DATE_LEVEL = "parameterAsOfDateLevel";

  /** Property for the Is KPI filters enabled flag. */
  public static final String PROP_KPI_FILTERS_ENABLED = "kpiFiltersEnabled";

  /** Columns returned by limits retrievers **/
  public static final String LIMITS_RETRIEVER_LIMIT_NAME = "Name";

  /**
   * Retriever column names; several hold spaces, so they must be written exactly.
   */
  public static final String LIMITS_RETRIEVER_LIMIT_STATUS = "Limit Status";
  public static final String LIMITS_RETRIEVER_LIMIT_SCOPE = "Scope";
  public static final String LIMITS_RETRIEVER_LIMIT_VALUES = "Limit Values";
  public static final String LIMITS_RETRIEVER_LIMIT_WARNING_THRESHOLD = "Warning Threshold";
  public static final String LIMITS_RETRIEVER_LIMIT_ABS_VALUE_IND = "Absolute Value Indicator";
  public static final String LIMITS_RETRIEVER_LIMIT_START_DATE = "Start Date";
  public static final String LIMITS_RETRIEVER_LIMIT_END_DATE = "End Date";
  public static final String LIMITS_RETRIEVER_LIMIT_PRECEDENCE = "Precedence";
  public static final String LIMITS_RETRIEVER_LIMIT_KPI_TYPE = "KPI Type";

  /** Default filter value for retriever **/
  public static final String WILDCARD = "*";

  /**
   * Separate from WILDCARD; the two strings differ and are not interchangeable.
   */
  public static final String ALL_MEMBER = "AllMember";

  /** Private constructor. */
  private LookupPPSharedProperties() {
    super();
  }
}
