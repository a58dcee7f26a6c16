/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

/** Gives a post-processor access to retrieved aggregates and takes its contributions. */
public interface IAdvancedAggregatesRetriever {

    /** Applies the procedure to each row of the result, for the given measures, and contributes the output. */
    void transformAndContribute(
            IIterableAggregatesRetrievalResult result, int[] measureIds, ITransformProcedure procedure);
}
