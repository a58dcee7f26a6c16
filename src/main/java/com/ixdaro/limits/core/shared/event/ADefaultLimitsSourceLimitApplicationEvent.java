package com.ixdaro.limits.core.shared.event;

import com.ixdaro.limits.core.shared.model.limit.SimpleLimit;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class ADefaultLimitsSourceLimitApplicationEvent extends ADefaultLimitApplicationEvent {

  protected ADefaultLimitsSourceLimitApplicationEvent() {
    // An empty list source means getLimits returns an empty list rather than failing on the cast.
    super(new ArrayList<>());
  }

  /**
   * There is no need to enforce any specific source. For instance: the LimitCreation event has its
   * own Limit as source.
   */
  protected ADefaultLimitsSourceLimitApplicationEvent(final List<SimpleLimit> limits) {
    super(limits);
  }

  @SuppressWarnings("unchecked")
  public List<SimpleLimit> getLimits() {
    // The source is assumed to be the limits list. A source that is not a List fails here with
    // ClassCastException.
    return (List<SimpleLimit>) source;
  }

  /**
   * Hidden from JSON so the list is written only once, under "limits".
   */
  @JsonIgnore
  @Override
  public Object getSource() {
    return super.getSource();
  }
}
