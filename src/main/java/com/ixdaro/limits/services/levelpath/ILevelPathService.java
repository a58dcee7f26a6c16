package com.ixdaro.limits.services.levelpath;

import java.util.List;
import java.util.Map;

/**
 * Find the path to every members of a given level (every hierarchy defines the level) inside a cube.
 * Without any param given the whole hierarchy content of the cube is returned.
 */
public interface ILevelPathService {
  /**
   * Find the path to every members of a given level (every hierarchy defines the level) inside a cube.
   * Without any param given the whole hierarchy content of the cube is returned.
   * @param cubeId the cube name
   * @param dimension the dimension name (optional)
   * @param hierarchy the hierarchy name (optional)
   * @param level the level inside the hierarchy (optional)
   * @param member the member of the level (optional)
   * @return For each hierarchy a collection of path (level name to member name)
   */
  Map<String, List<Map<String, String>>> find(String cubeId, String dimension, String hierarchy, String level, String member);
}
