/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import java.util.List;

/** Writes the results of a post-processor. */
public interface IPostProcessedRetrievalResultWriter {

    void contribute(IIterableAggregatesRetrievalResult result);

    void contributeAll(List<IAggregatesRetrievalResult> results);
}
