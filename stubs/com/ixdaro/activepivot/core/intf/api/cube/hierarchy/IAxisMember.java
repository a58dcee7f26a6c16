/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

/** A member of an axis hierarchy. */
public interface IAxisMember {

    int getLevelOrdinal();

    /** The path of the member, one element per level down to its own. */
    Object[] getObjectPath();
}
