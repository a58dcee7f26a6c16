/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** The description of a dimension. */
public interface IDimensionInfo {

    String getName();
}
