/*
 * Holds the deleted SimpleLimit list as the Spring event source, and getLimits reads it back; the
 * inherited type field is set to the simple class name LimitsDeletedEvent.
 */
package com.ixdaro.limits.core.shared.event.impl;

import com.ixdaro.limits.core.shared.event.ADefaultLimitsSourceLimitApplicationEvent;
import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = false)
@NoArgsConstructor
public class LimitsDeletedEvent extends ADefaultLimitsSourceLimitApplicationEvent {

  /**
   * Jackson passes the JSON limits array here; a null list is rejected by java.util.EventObject
   * with an IllegalArgumentException.
   */
  @JsonCreator
  public LimitsDeletedEvent(@JsonProperty("limits") final List<SimpleLimit> limits) {
    super(limits);
  }

}
