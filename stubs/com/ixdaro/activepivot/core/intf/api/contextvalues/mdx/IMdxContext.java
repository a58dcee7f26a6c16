/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.contextvalues.mdx;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiDescription;

import java.util.List;
import java.util.Map;

/** The MDX context value of a cube. */
public interface IMdxContext {

    /** The MDX default members: per hierarchy, the path of its default member. */
    Map<HierarchyIdentifier, List<String>> getDefaultMembers();

    List<ICalculatedMemberDescription> getCalculatedMembers();

    List<IKpiDescription> getKpis();
}
