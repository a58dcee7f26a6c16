/*
 * Receives events sent as JSON through an HTTP PUT and republishes each one on the Spring
 * application event bus. In-process listeners registered for its concrete class, such as methods
 * annotated with @EventListener for one event type, then act on it.
 */
package com.ixdaro.limits.autoconfigure.rest;

import static com.ixdaro.solutions.services.event.common.InterServerEventServiceConstants.DEFAULT_LISTENER_REST_PATH;

import com.ixdaro.limits.core.shared.event.ILimitApplicationEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsCreatedEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(DEFAULT_LISTENER_REST_PATH)
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@RequiredArgsConstructor
public class LimitsEventListenerRestService {

  ApplicationEventPublisher applicationEventPublisher;

  @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public void fireLimitsAction(@RequestBody final ILimitApplicationEvent event) {
    log.debug("Firing limits event: {}", event);
    // Used for debugging
    if (event instanceof LimitsCreatedEvent createdEvent) {
      // Only created events get this extra line, which reports how many limits they carry rather
      // than logging them in full.
      log.debug("Limits: {}", createdEvent.getLimits().size());
    }
    // Listeners are chosen by the event's runtime class.
    this.applicationEventPublisher.publishEvent(event);
  }
}
