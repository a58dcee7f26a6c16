/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

/** Evaluates one result cell from the underlying values at a location. */
public interface IEvaluator {

    void evaluate(ILocation location, IRecordReader underlyingValues, IWritableCell resultCell);
}
