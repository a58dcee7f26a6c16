package com.ixdaro.limits.core.shared.dto.contentserver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalculatedMeasures implements Serializable {

  /**
   * Fixed so stored serialized instances still load after compatible class changes; changing it
   * breaks reading them.
   */
  private static final long serialVersionUID = -5530696639175488761L;

  /**
   * Keyed by measure name.
   */
  private Map<String, CalculatedMeasure> calculatedMeasuresMap = new HashMap<>();

  /**
   * Retrieve a {@link CalculatedMeasure} by name.
   *
   * @param measureName The name of the {@link CalculatedMeasure} to retrieve
   * @return The {@link CalculatedMeasure} associated with key "measureName", null if not present
   */
  public CalculatedMeasure get(String measureName) {
    return this.calculatedMeasuresMap.get(measureName);
  }
}
