/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.tech.contentserver.storage.api;

/** Reads the entries of the content server. */
public interface IContentService {

    /** The entry at the path, or null when there is none. */
    IContentEntry get(String path);
}
