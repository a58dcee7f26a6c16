/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

/** A filter on the members of the cube's hierarchies. */
public interface ICubeFilter {

    /** A builder prefilled with this filter. */
    ICubeFilterBuilder edit();
}
