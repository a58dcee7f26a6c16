/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** The description of an analysis hierarchy, whose members are computed rather than stored. */
public interface IAnalysisHierarchyInfo extends IHierarchyInfo {
}
