package com.ixdaro.limits.services.levelpath;

import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Rest interface for service finding the path to members of a particular level
 */
@RequestMapping(RestServiceConfig.LEVEL_PATH_SERVICE_PATH)
public interface ILevelPathRestService {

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
  @GetMapping(value = "/{cubeId}", produces = MediaType.APPLICATION_JSON_VALUE)
  Map<String, List<Map<String, String>>> find(@PathVariable("cubeId") final String cubeId,
                                              @RequestParam(value = "dimension", required = false) final String dimension,
                                              @RequestParam(value = "hierarchy", required = false) final String hierarchy,
                                              @RequestParam(value = "level", required = false) final String level,
                                              @RequestParam(value = "member", required = false) final String member);
}
