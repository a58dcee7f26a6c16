/*
 * Describes a calculated measure and keeps underlyingMeasures in step with its MDX expression: the
 * map constructor and setMdxExpression both rebuild the list from [Measures].[name] references.
 */
package com.ixdaro.limits.core.shared.dto.contentserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CalculatedMeasure implements Serializable {
  private String name;
  private String rawMeasureExpression;
  private List<String> underlyingMeasures = new ArrayList<>();
  private String mdxExpression;
  private List<String> mdxProperties;

  public CalculatedMeasure(
      String name, String rawMeasureExpression, Map<String, Object> calculatedMeasureContent) {
    this.name = name;
    this.rawMeasureExpression = rawMeasureExpression;
    this.mdxExpression = (String) calculatedMeasureContent.get("expression");
    this.mdxProperties = (List<String>) calculatedMeasureContent.get("properties");

    this.init();
  }

  /**
   * This explicit setter replaces the Lombok one so the measure list is rebuilt whenever the
   * expression changes.
   */
  public void setMdxExpression(final String mdxExpression) {
    this.mdxExpression = mdxExpression;
    this.underlyingMeasures = parseUnderlyingMeasures(mdxExpression);
  }

  private void init() {
    this.underlyingMeasures = parseUnderlyingMeasures(this.mdxExpression);
  }

  public static List<String> parseUnderlyingMeasures(final String mdxExpression) {
    List<String> mdxMeasures = new ArrayList<>();

    // Match Values like [Measures].[Total Value]
    String measuresMatch = "\\[Measures\\]\\.";
    // Matches any run of characters up to the first closing bracket, so a matched name cannot
    // contain ].
    String anyMeasureNameFiller = "[^\\]]*";
    String measureNameMatcher = "\\[" + anyMeasureNameFiller + "\\]";

    Pattern pattern = Pattern.compile(measuresMatch + measureNameMatcher);
    Matcher matcher = pattern.matcher(mdxExpression);

    // Each reference is added in order of appearance, and repeats are kept.
    while (matcher.find()) {
      String group = matcher.group();
      // Example: [Measures].[Total Value] splits at ].[ into [Measures and Total Value], and
      // removing ] gives Total Value.
      mdxMeasures.add(group.split("\\]\\.\\[")[1].replace("]", ""));
    }

    return mdxMeasures;
  }
}
