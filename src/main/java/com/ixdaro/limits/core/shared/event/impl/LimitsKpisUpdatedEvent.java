/*
 * Holds a list of KpiPermissionsDTO as the Spring event source and exposes it as kpiPermissions;
 * the inherited type field is set to LimitsKpisUpdatedEvent.
 */
package com.ixdaro.limits.core.shared.event.impl;

import com.ixdaro.limits.core.shared.dto.KpiPermissionsDTO;
import com.ixdaro.limits.core.shared.event.ADefaultLimitApplicationEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = false)
public class LimitsKpisUpdatedEvent extends ADefaultLimitApplicationEvent {

  public LimitsKpisUpdatedEvent() {
    // An empty ArrayList rather than the base placeholder Object keeps the cast in
    // getKpiPermissions valid.
    super(new ArrayList<>());
  }

  /**
   * There is no need to enforce any specific source. For instance: the LimitCreation event has its
   * own Limit as source.
   */
  @JsonCreator
  public LimitsKpisUpdatedEvent(@JsonProperty("kpiPermissions") final List<KpiPermissionsDTO> kpiPermissions) {
    super(kpiPermissions);
  }

  /**
   * Hidden from JSON so the list is written only once, under kpiPermissions.
   */
  @JsonIgnore
  @Override
  public Object getSource() {
    return super.getSource();
  }

  @SuppressWarnings("unchecked")
  public List<KpiPermissionsDTO> getKpiPermissions() {
    // Unchecked cast that holds because both constructors pass a list as the source.
    return (List<KpiPermissionsDTO>) source;
  }

}
