/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import java.util.List;

/** A retrieval result whose rows can be iterated. */
public interface IIterableAggregatesRetrievalResult extends IAggregatesRetrievalResult {

    boolean isEmpty();

    /** The ids, in this result, of the given measures. */
    int[] getMeasureIds(List<String> measureNames);
}
