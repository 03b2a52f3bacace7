/* Stand-in for the host framework's engine: holds the object registry of one web app. */
package uncertain.core;

import java.util.HashMap;
import java.util.Map;

import uncertain.ocm.IObjectRegistry;

public class UncertainEngine implements IObjectRegistry {

    private final Map<Class<?>, Object> instances = new HashMap<>();

    public void registerInstance(Class<?> type, Object instance) {
        instances.put(type, instance);
    }

    public Object getInstanceOfType(Class<?> type) {
        return instances.get(type);
    }

    public IObjectRegistry getObjectRegistry() {
        return this;
    }
}
