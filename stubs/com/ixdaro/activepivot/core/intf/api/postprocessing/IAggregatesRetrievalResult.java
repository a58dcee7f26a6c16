/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

/** The result of an aggregates retrieval. */
public interface IAggregatesRetrievalResult {
}
