/*
 * Shared string constants, a configuration property key prefix and a default listener REST path,
 * in a class whose constructor always throws so it is never instantiated.
 */
package com.ixdaro.solutions.services.event.common;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class InterServerEventServiceConstants {

  public static final String CONFIGURATION_PROPERTIES_PREFIX =
      "ixdaro.apps.inter-server-event-service.";
  public static final String DEFAULT_LISTENER_REST_PATH =
          "/ixdaro/inter-server-event-listener/rest/v1";

  private InterServerEventServiceConstants() {
    throw new IllegalStateException("Utility class");
  }

}
