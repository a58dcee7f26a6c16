/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.contentserver.storage.api;

import java.util.List;

/** An entry (file or folder) of the content server. */
public interface IContentEntry {

    /** The roles that own the entry. */
    List<String> getOwners();
}
