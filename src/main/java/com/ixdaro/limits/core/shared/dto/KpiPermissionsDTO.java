/*
 * Serializable pairing of a KPI name with the roles granted on it, built by Jackson from the JSON
 * fields kpiName and roles.
 */
package com.ixdaro.limits.core.shared.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * force = true lets the no-argument constructor leave both final fields null.
 */
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor(force = true)
public class KpiPermissionsDTO implements Serializable {

  /** KPI name. */
  protected final String kpiName;

  /** List of granted roles. */
  protected final List<String> roles;

  @JsonCreator
  public KpiPermissionsDTO(
      @JsonProperty("kpiName") String kpiName, @JsonProperty("roles") List<String> roles) {
    this.kpiName = kpiName;
    // The list is stored as given.
    this.roles = roles;
  }
}
