/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.measures.IMeasuresProvider;

/** What a post-processor is created with: the cube it belongs to. */
public interface IPostProcessorCreationContext {

    IActivePivot getActivePivot();

    IContext getContext();

    IMeasuresProvider getMeasuresProvider();
}
