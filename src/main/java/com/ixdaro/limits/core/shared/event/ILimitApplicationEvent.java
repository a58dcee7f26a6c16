package com.ixdaro.limits.core.shared.event;

import com.ixdaro.solutions.services.event.common.IInterServerApplicationEvent;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Interface representing what an {@link ILimitApplicationEvent} should contain. Json serializer is
 * managed {@link IInterServerApplicationEvent}.
 */
@JsonDeserialize(using = LimitApplicationEventJackson3Deserializer.class)
public interface ILimitApplicationEvent extends IInterServerApplicationEvent {

  /**
   * As it is needed for Json deserialization to know which concrete implementation to use, it is
   * mandatory to have a dedicated {@link #getType()} method able to find the concrete
   * implementation.
   */
  @Override
  String getType();

}
