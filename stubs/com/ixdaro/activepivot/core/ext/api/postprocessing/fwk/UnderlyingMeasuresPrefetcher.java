/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.measures.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;

import java.util.Collection;
import java.util.List;

/** Prefetches the underlying measures of a post-processor. */
public class UnderlyingMeasuresPrefetcher implements IPrefetcher<Object> {

    /** The name of the prefetcher, by which the post-processor retrieves its aggregates. */
    protected final String name;
    /** The measures of the cube. */
    protected final IMeasuresProvider measuresProvider;
    /** The names of the measures to prefetch, read at each prefetch. */
    protected final Collection<String> underlyingMeasures;

    public UnderlyingMeasuresPrefetcher(
            String name, IMeasuresProvider measuresProvider, Collection<String> underlyingMeasures) {
        this.name = name;
        this.measuresProvider = measuresProvider;
        this.underlyingMeasures = underlyingMeasures;
    }

    /** The locations to prefetch for the query location: the query location itself. */
    protected Collection<ILocation> computeLocations(ILocation location) {
        return List.of(location);
    }

    /** The filter to prefetch under, for the query filter: the query filter itself. */
    protected ICubeFilter computeFilter(ICubeFilter queryFilter) {
        return queryFilter;
    }
}
