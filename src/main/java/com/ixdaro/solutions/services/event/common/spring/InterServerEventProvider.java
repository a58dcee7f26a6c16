/*
 * Indexes every IInterServerApplicationEvent bean Spring injects by its getType() value, giving
 * the deserializer one prototype per type name through the generated getter.
 */
package com.ixdaro.solutions.services.event.common.spring;

import com.ixdaro.solutions.services.event.common.IInterServerApplicationEvent;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jspecify.annotations.NullMarked;
import org.springframework.stereotype.Component;

@Getter
@Component(InterServerEventProvider.INTER_SERVER_EVENT_PROVIDER_BEAN)
@NullMarked
public class InterServerEventProvider {

  public static final String INTER_SERVER_EVENT_PROVIDER_BEAN = "interServerEventProvider";

  protected final Map<String, IInterServerApplicationEvent> eventsByType;

  public InterServerEventProvider(final List<IInterServerApplicationEvent> events) {
    // Collectors.toMap throws IllegalStateException on a duplicate key, so two events reporting
    // the same type make bean creation fail.
    this.eventsByType = events.stream()
            .collect(Collectors.toMap(IInterServerApplicationEvent::getType, Function.identity()));
  }

}
