/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.activepivot.core.intf.api.measures;

import java.util.Collection;

/** Provides the measures of a cube. */
public interface IMeasuresProvider {

    Collection<String> getAllMeasureNames();
}
