/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.server.intf.api.webservices;

import java.util.List;

/** The service that changes the MDX configuration of the cubes. */
public interface IConfigurationService {

    /** Removes the calculated member, given by its unique name, from the cube. */
    void removeCalculatedMember(String cubeName, String memberUniqueName);

    /** Runs an MDX definition statement (e.g. CREATE MEMBER), giving the new element these owners and readers. */
    void executeMdxDefinitionStatement(String mdx, List<String> owners, List<String> readers);
}
