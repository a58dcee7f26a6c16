/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.measures.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/** Base of the post-processors that compute from prefetched aggregates, possibly with analysis levels. */
public abstract class AAdvancedPostProcessor implements IPostProcessor {

    /** The name of the post-processor. */
    protected final String name;
    /** What the post-processor was created with. */
    protected final IPostProcessorCreationContext creationContext;
    /** The cube of the post-processor. */
    protected final IActivePivot pivot;
    /** The measures of the cube. */
    protected final IMeasuresProvider measuresProvider;
    /** The names of the underlying measures. */
    protected String[] underlyingMeasures;
    /** The properties given to {@link #init(Properties)}. */
    protected Properties properties;
    /** The prefetchers of the post-processor. */
    protected List<IPrefetcher<?>> prefetchers;

    protected AAdvancedPostProcessor(String name, IPostProcessorCreationContext creationContext) {
        this.name = name;
        this.creationContext = creationContext;
        this.pivot = creationContext.getActivePivot();
        this.measuresProvider = creationContext.getMeasuresProvider();
    }

    @Override
    public void init(Properties properties) throws IxdaRoException {
        this.properties = properties;
        this.underlyingMeasures = initializeUnderlyingMeasures(properties).toArray(String[]::new);
        this.prefetchers = initializePrefetchers(properties);
    }

    public IActivePivot getActivePivot() {
        return pivot;
    }

    public IContext getContext() {
        return creationContext.getContext();
    }

    public IMeasuresProvider getMeasuresProvider() {
        return measuresProvider;
    }

    /** Sets the levels the retrieval of this post-processor is partitioned on. */
    public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
        throw new UnsupportedOperationException("the engine stand-in does not partition its retrievals");
    }

    /** Computes the result at the location, from the aggregates the retriever gives. */
    public abstract void compute(ILocation location, IAdvancedAggregatesRetriever retriever);

    /** The aggregates retrieved by the named prefetcher at the location, analysis levels included. */
    protected IIterableAggregatesRetrievalResult retrieveNamedPrefetchAggregatesWithAnalysisLevels(
            ILocation location, String prefetcherName, IAdvancedAggregatesRetriever retriever) {
        for (IPrefetcher<?> prefetcher : prefetchers) {
            if (prefetcher instanceof UnderlyingMeasuresPrefetcher named && named.name.equals(prefetcherName)) {
                return retriever.retrieveAggregates(named.computeLocations(location), named.underlyingMeasures.toArray(String[]::new),
                        named.computeFilter(retriever.getQueryFilter()));
            }
        }
        throw new IllegalArgumentException("No prefetcher " + prefetcherName);
    }

    /** The filter without its conditions on analysis hierarchies: the stand-in cubes have none. */
    protected ICubeFilter removeAnalysisLevelsFromFilter(ICubeFilter filter) {
        return filter;
    }

    /** Creates the prefetchers of the post-processor. */
    protected abstract List<IPrefetcher<?>> initializePrefetchers(Properties properties);

    /** Whether the post-processor can be computed with analysis levels. */
    protected abstract boolean supportsAnalysisLevels();

    /** The type of the values the post-processor writes, one of the {@code Types} constants. */
    protected abstract int computeOutputType(Properties properties);

    /**
     * Per analysis hierarchy index, the ordinal of the level down to which it is expanded; null when
     * no analysis level is expanded.
     */
    protected TIntIntMap registerAnalysisLevelsToExpand(Properties properties)
            throws PostProcessorInitializationException {
        return null;
    }

    /** The underlying measures named in the comma-separated property "underlyingMeasures"; a mutable list. */
    protected List<String> initializeUnderlyingMeasures(Properties properties)
            throws PostProcessorInitializationException {
        List<String> measures = new ArrayList<>();
        String value = properties.getProperty("underlyingMeasures");
        if (value != null) {
            Arrays.stream(value.split(","))
                    .map(String::trim)
                    .filter(measure -> !measure.isEmpty())
                    .forEach(measures::add);
        }
        return measures;
    }
}
