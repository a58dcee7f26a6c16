/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.registry.impl;

import java.lang.reflect.Method;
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

    /** Applies the beans recorded for this type and key, in order, through the plugin's matching setters. */
    public static void injectInto(Class<?> pluginType, String key, Object plugin) {
        for (Object bean : BEANS.getOrDefault(pluginType, Map.of()).getOrDefault(key, List.of())) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(bean)) {
                    try {
                        method.invoke(plugin, bean);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot inject " + bean + " into " + key, e);
                    }
                }
            }
        }
    }
}
