/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.core.intf.api.description;

import java.util.Map;

/** The description of an MDX calculated member. */
public interface ICalculatedMemberDescription extends IMdxElementDescription {

    /** The MDX expression of the member. */
    String getExpression();

    /** The other properties of the member, e.g. FORMAT_STRING. */
    Map<String, String> getAdditionalProperties();
}
