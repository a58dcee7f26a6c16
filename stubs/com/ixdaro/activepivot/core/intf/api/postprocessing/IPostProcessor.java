/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Properties;

/** A post-processor plugin: a measure computed from other measures. */
public interface IPostProcessor {

    /** Whether a post-processor is partitioned on range levels when its properties do not say. */
    boolean DEFAULT_PARTITIONING_ON_RANGE_LEVELS = false;

    /**
     * Reads the property "partitioningOnRangeLevels", falling back to
     * {@link #DEFAULT_PARTITIONING_ON_RANGE_LEVELS} when it is absent.
     */
    static boolean isPartitionedOnRangeLevelsFromProperties(Properties properties) {
        String value = properties.getProperty("partitioningOnRangeLevels");
        return value == null ? DEFAULT_PARTITIONING_ON_RANGE_LEVELS : Boolean.parseBoolean(value.trim());
    }

    void init(Properties properties) throws IxdaRoException;

    /** The plugin key of this post-processor. */
    String getType();
}
