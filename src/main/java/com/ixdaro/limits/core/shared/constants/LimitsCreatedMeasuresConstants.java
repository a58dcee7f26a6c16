/*
 * MDX statements that add or remove measures derived from a measure and its Goal counterpart, plus
 * the name suffixes those measures receive.
 */
package com.ixdaro.limits.core.shared.constants;

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class LimitsCreatedMeasuresConstants {
  public static final String AVAILABLE_AMOUNT_SUFFIX = " available amount";
  public static final String UTILIZATION_SUFFIX = " utilization perc.";
  /**
   * Fill with the cube name and then the measure name five times; the result is Goal minus value,
   * or NULL when either is empty.
   */
  public static final String AVAILABLE_AMOUNT_CALC_MEMBER_MDX =
      "CREATE MEMBER [%s].[Measures].[%s available amount] AS IIf(IsEmpty([Measures].[%s Goal]) OR IsEmpty([Measures].[%s]), NULL, [Measures].[%s Goal] - [Measures].[%s]), FORMAT_STRING=\"#,###.##\", MEASURE_DISPLAY_FOLDER=\"Available Amount\"";
  /**
   * Yields the absolute value over Goal; %% becomes a literal percent sign after String.format.
   */
  public static final String UTILIZATION_CALC_MEMBER_MDX =
      "CREATE MEMBER [%s].[Measures].[%s utilization perc.] AS IIf(IsEmpty([Measures].[%s Goal]) OR IsEmpty([Measures].[%s]), NULL, ABS([Measures].[%s] / [Measures].[%s Goal])), FORMAT_STRING=\"#,###.00#%%\", MEASURE_DISPLAY_FOLDER=\"Utilization perc.\"";
  public static final String DROP_MEMBER_MDX = "DROP MEMBER [%s].[Measures].[%s]";

  private LimitsCreatedMeasuresConstants() {}
}
