/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of the value of an MDX KPI. */
public interface IKpiValueDescription {

    /** The MDX expression of the value. */
    String getExpression();
}
