/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.registry;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of plugins: one {@link IExtendedPlugin} per plugin type. */
public final class Registry {

    private static final Map<Class<?>, IExtendedPlugin<?>> PLUGINS = new ConcurrentHashMap<>();

    private Registry() {
    }

    /** The plugin of the given type, created empty on first use. */
    @SuppressWarnings("unchecked")
    public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<T> pluginType) {
        return (IExtendedPlugin<T>) PLUGINS.computeIfAbsent(pluginType, type -> new ExtendedPlugin<T>());
    }

    private static final class ExtendedPlugin<T> implements IExtendedPlugin<T> {

        private final Map<String, Implementation<T>> implementations = new ConcurrentHashMap<>();

        @Override
        public Collection<String> keys() {
            return Set.copyOf(implementations.keySet());
        }

        @Override
        public void add(String key, String description, Class<? extends T> implementation) {
            implementations.put(key, new Implementation<>(description, implementation));
        }
    }

    private record Implementation<T>(String description, Class<? extends T> implementationClass) {
    }
}
