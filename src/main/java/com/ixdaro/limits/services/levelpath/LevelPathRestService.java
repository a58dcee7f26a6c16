package com.ixdaro.limits.services.levelpath;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RestController;

/**
 * Implementation for service finding the path to members of a particular level
 */
@RestController
public class LevelPathRestService implements ILevelPathRestService {

  private final ILevelPathService levelPathService;

  /**
   * Constructor called by Spring. Avoid to instantiate it once again!
   * @param levelPathService the service searching for levels in a cube
   */
  public LevelPathRestService(final ILevelPathService levelPathService) {
    this.levelPathService = levelPathService;
  }

  @Override
  public Map<String, List<Map<String, String>>> find(final String cubeId,
                                              final String dimension,
                                              final String hierarchy,
                                              final String level,
                                              final String member) {
    // Parameters are forwarded unchanged. A missing optional parameter arrives as null and matches
    // everything in the service. An unknown cube or level surfaces as IxdaRoRuntimeException.
    return levelPathService.find(cubeId, dimension, hierarchy, level, member);
  }
}
