/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

/** Turns the underlying values of one row into one result cell. */
public interface ITransformProcedure {

    void doTransform(
            IPointLocationReader pointReader, int rowId, IRecordReader underlyingValues, IWritableCell resultCell);

    /** The type of the written values, one of the {@code Types} constants. */
    int getTransformedType();
}
