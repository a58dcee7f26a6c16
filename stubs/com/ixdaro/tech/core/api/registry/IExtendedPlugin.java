/*
 * Stand-in for the Atoti Server host API, written from its callers in this project.
 * The name is invented: the project's code never names this type.
 */
package com.ixdaro.tech.core.api.registry;

import java.util.Collection;

/**
 * The implementations of one plugin type, by key.
 *
 * @param <T> the plugin type
 */
public interface IExtendedPlugin<T> {

    /** The keys of the registered implementations. */
    Collection<String> keys();

    /** Registers an implementation under the key. */
    void add(String key, String description, Class<? extends T> implementation);

    /**
     * Creates the implementation registered under the key with its constructor of these arguments,
     * then injects into it the beans given to {@code ExtendedPluginInjector} for its type and key.
     */
    T create(String key, Object... arguments);
}
