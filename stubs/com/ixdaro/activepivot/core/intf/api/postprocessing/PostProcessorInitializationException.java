/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Thrown when a post-processor cannot be initialized. */
public class PostProcessorInitializationException extends IxdaRoException {

    public PostProcessorInitializationException(String message) {
        super(message);
    }
}
