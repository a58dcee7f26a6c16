/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Map;

/** The manager of the server's catalogs and cubes. */
public interface IActivePivotManager {

    String getName();

    /** The version of the server, e.g. "6.2.0". */
    String getActivePivotVersion();

    /** The catalogs, by name. */
    Map<String, ICatalog> getCatalogs();

    /** The cubes, by name. */
    Map<String, ? extends IActivePivot> getActivePivots();
}
