/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of an MDX element. */
public interface IMdxElementDescription {

    /** The MDX unique name, e.g. "[Measures].[name]". */
    String getUniqueName();
}
