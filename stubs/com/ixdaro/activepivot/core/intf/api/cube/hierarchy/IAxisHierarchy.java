/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import java.util.Iterator;

/** A hierarchy whose members are stored in the cube. */
public interface IAxisHierarchy extends IHierarchy {

    /**
     * The members matching the filter path: element i filters level i, null matching any member;
     * the length of the filter is the depth of the returned members.
     */
    Iterator<? extends IAxisMember> membersIterator(String[] filter);
}
