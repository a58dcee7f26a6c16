/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.activepivot.server.intf.api.entitlements;

import com.ixdaro.tech.contentserver.storage.api.IContentService;

/** The content service of the server, holding entitlements, calculated members, etc. */
public interface IActivePivotContentService {

    /** This service, with the privileges of the root user. */
    IActivePivotContentService withRootPrivileges();

    IContentService getContentService();
}
