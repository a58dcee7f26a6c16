/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.location;

/** Reads the point location of the row being transformed. */
public interface IPointLocationReader extends ILocation {
}
