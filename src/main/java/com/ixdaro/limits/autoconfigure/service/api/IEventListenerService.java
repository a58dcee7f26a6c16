package com.ixdaro.limits.autoconfigure.service.api;

import com.ixdaro.limits.core.shared.event.impl.LimitsCreatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsDeletedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsKpisUpdatedEvent;
import com.ixdaro.limits.core.shared.event.impl.LimitsUpdatedEvent;

import org.springframework.context.event.EventListener;

public interface IEventListenerService {

  /**
   * Handles the {@link LimitsCreatedEvent} to process the creation of new Limits.
   *
   * @param event the {@link LimitsCreatedEvent} containing the created Limits
   */
  @EventListener(LimitsCreatedEvent.class)
  void onLimitsCreated(LimitsCreatedEvent event);

  /**
   * Handles the {@link LimitsUpdatedEvent} to process the updating of Limits.
   *
   * @param event the {@link LimitsUpdatedEvent} containing the updated Limits
   */
  @EventListener(LimitsUpdatedEvent.class)
  void onLimitsUpdated(LimitsUpdatedEvent event);

  /**
   * Handles the {@link LimitsDeletedEvent} to process the deletion of existing Limits.
   *
   * @param event the {@link LimitsDeletedEvent} containing the Limits to be deleted
   */
  @EventListener(LimitsDeletedEvent.class)
  void onLimitsDeleted(LimitsDeletedEvent event);

  /**
   * Handles the {@link LimitsKpisUpdatedEvent} to process the updating of KPIs.
   *
   * @param event the {@link LimitsKpisUpdatedEvent} containing the updated KPIs
   */
  @EventListener(LimitsKpisUpdatedEvent.class)
  void onLimitsKpisUpdated(LimitsKpisUpdatedEvent event);
}
