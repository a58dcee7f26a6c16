/*
 * Holds a location path array; toPath returns that same array.
 */
package com.ixdaro.limits.core.shared.model.coordinate;

import lombok.Data;

@Data
public class LocationCoordinate {

  protected final Object[] path;

  public Object[] toPath() {
    return path;
  }
}
