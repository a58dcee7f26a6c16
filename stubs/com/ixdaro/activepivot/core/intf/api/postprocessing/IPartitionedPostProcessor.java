/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;
import java.util.List;

/** A post-processor whose retrieval is split into partitions, then reduced. */
public interface IPartitionedPostProcessor extends IPostProcessor {

    void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels);

    void reduce(
            ILocation location,
            List<IAggregatesRetrievalResult> partialResults,
            IPostProcessedRetrievalResultWriter writer);
}
