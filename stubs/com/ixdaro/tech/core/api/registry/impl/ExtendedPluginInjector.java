/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.registry.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps beans to inject into the plugins of a given type and key: when the registry creates such a
 * plugin, it applies each bean through the plugin's matching setter.
 */
public final class ExtendedPluginInjector {

    private static final Map<Class<?>, Map<String, List<Object>>> BEANS = new ConcurrentHashMap<>();

    private ExtendedPluginInjector() {
    }

    /** Records the bean to inject into the plugins of this type and key. */
    public static void inject(Class<?> pluginType, String key, Object bean) {
        BEANS.computeIfAbsent(pluginType, type -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> new CopyOnWriteArrayList<>())
                .add(bean);
    }

    /** The beans injected so far for this plugin type and key, in injection order. */
    public static List<Object> getInjectedBeans(Class<?> pluginType, String key) {
        return List.copyOf(BEANS.getOrDefault(pluginType, Map.of()).getOrDefault(key, List.of()));
    }
}
