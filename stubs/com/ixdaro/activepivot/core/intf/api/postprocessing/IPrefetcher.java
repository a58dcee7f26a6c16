/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * Declares the aggregates a post-processor needs before it computes.
 *
 * @param <T> the type of what the prefetcher retrieves
 */
public interface IPrefetcher<T> {
}
