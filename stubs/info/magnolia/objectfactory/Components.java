// Stand-in for the host CMS's component provider: one shared instance per type, made on first use.
package info.magnolia.objectfactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Components {

    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    public static <T> T getComponent(Class<T> type) {
        return type.cast(components.computeIfAbsent(type, Components::newInstance));
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
