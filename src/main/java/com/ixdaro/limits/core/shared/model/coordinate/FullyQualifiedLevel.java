/*
 * Names one level by its dimension, hierarchy and level, and builds two cached strings from them
 * joined by PATH_SEPARATOR.
 */
package com.ixdaro.limits.core.shared.model.coordinate;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * A model that represents what is to be stored for each level of the coordinate of the entry.
 *
 */
@Data
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PROTECTED)
public class FullyQualifiedLevel {

  public static final String PATH_SEPARATOR = "@";
  final String dimensionName;
  final String hierarchyName;
  final String levelName;
  String fullyQualifiedLevelDescription;
  String fullyQualifiedAllMemberLevel;

  /**
   * Built on first call and cached; with level Book, hierarchy Books and dimension Desk it yields
   * Book@Books@Desk.
   */
  public String getOrBuildFullyQualifiedLevelDescription() {
    if (fullyQualifiedLevelDescription == null) {
      this.fullyQualifiedLevelDescription = levelName + PATH_SEPARATOR + hierarchyName + PATH_SEPARATOR + dimensionName;
    }
    return fullyQualifiedLevelDescription;
  }

  /**
   * Same as above with ALL instead of the level name, so the example gives ALL@Books@Desk.
   */
  public String getOrBuildFullyQualifiedAllMemberLevel() {
    if (fullyQualifiedAllMemberLevel == null) {
      this.fullyQualifiedAllMemberLevel = "ALL" + PATH_SEPARATOR + hierarchyName + PATH_SEPARATOR + dimensionName;
    }
    return fullyQualifiedAllMemberLevel;
  }
}
