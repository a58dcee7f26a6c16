/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;

/** Gives a post-processor access to retrieved aggregates and takes its contributions. */
public interface IAdvancedAggregatesRetriever {

    /** The filter of the query. */
    ICubeFilter getQueryFilter();

    /** The aggregates of the measures at the points of the locations, under the filter. */
    IIterableAggregatesRetrievalResult retrieveAggregates(Collection<ILocation> locations, String[] measures, ICubeFilter filter);

    /** Applies the procedure to each row of the result, for the given measures, and contributes the output. */
    void transformAndContribute(
            IIterableAggregatesRetrievalResult result, int[] measureIds, ITransformProcedure procedure);
}
