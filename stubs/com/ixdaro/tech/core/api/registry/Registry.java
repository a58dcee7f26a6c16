/* Stand-in for the Atoti Server host API, written from its callers in this project. */
package com.ixdaro.tech.core.api.registry;

import com.ixdaro.tech.core.api.registry.impl.ExtendedPluginInjector;

import java.lang.reflect.Constructor;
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
        return (IExtendedPlugin<T>) PLUGINS.computeIfAbsent(pluginType, type -> new ExtendedPlugin<>(pluginType));
    }

    private static final class ExtendedPlugin<T> implements IExtendedPlugin<T> {

        private final Class<T> pluginType;

        private ExtendedPlugin(Class<T> pluginType) {
            this.pluginType = pluginType;
        }

        private final Map<String, Implementation<T>> implementations = new ConcurrentHashMap<>();

        @Override
        public Collection<String> keys() {
            return Set.copyOf(implementations.keySet());
        }

        @Override
        public void add(String key, String description, Class<? extends T> implementation) {
            implementations.put(key, new Implementation<>(description, implementation));
        }

        @Override
        public T create(String key, Object... arguments) {
            Implementation<T> implementation = implementations.get(key);
            if (implementation == null) {
                throw new IllegalArgumentException("No " + pluginType.getSimpleName() + " plugin registered under " + key);
            }
            for (Constructor<?> constructor : implementation.implementationClass().getConstructors()) {
                if (constructor.getParameterCount() == arguments.length) {
                    try {
                        T plugin = pluginType.cast(constructor.newInstance(arguments));
                        ExtendedPluginInjector.injectInto(pluginType, key, plugin);
                        return plugin;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create the plugin " + key, e);
                    }
                }
            }
            throw new IllegalArgumentException("No constructor of " + arguments.length + " arguments for " + key);
        }
    }

    private record Implementation<T>(String description, Class<? extends T> implementationClass) {
    }
}
