package com.ixdaro.limits.core.shared.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.ApplicationEvent;

/**
 * Base class that provides the default implementation of {@link ILimitApplicationEvent}.
 *
 */
@JsonIgnoreProperties({"timestamp"})
public abstract class ADefaultLimitApplicationEvent extends ApplicationEvent
    implements ILimitApplicationEvent {

  // Filled by the instance initializer with the concrete class's simple name. The deserializer
  // looks up the implementation by this value.
  @Getter
  @Setter
  protected String type;

  /**
   * There is no need to enforce any source event. For instance: the LimitCreation event has its own
   * Limit as source.
   */
  protected ADefaultLimitApplicationEvent() {
    // ApplicationEvent rejects a null source, so a throwaway object stands in when the event
    // carries no meaningful source.
    super(new Object());
  }

  protected ADefaultLimitApplicationEvent(Object source) {
    super(source);
  }

  {
    // Used at deserialization to know which implementation to instantiate.
    this.type = this.getClass().getSimpleName();
  }

}
