// Stand-in for the host CMS's module registry: the host registers each module instance under its name.
package info.magnolia.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleRegistry {

    private final Map<String, Object> modules = new ConcurrentHashMap<>();

    public void registerModuleInstance(String name, Object moduleInstance) {
        modules.put(name, moduleInstance);
    }

    public Object getModuleInstance(String name) {
        return modules.get(name);
    }
}
