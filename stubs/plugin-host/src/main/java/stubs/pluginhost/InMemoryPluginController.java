// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.plugin.PluginController;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The plug-in modules that the host has, by complete key; each is enabled until disabled.
 */
public class InMemoryPluginController implements PluginController {

    private final Map<String, Object> modules = new ConcurrentHashMap<>();
    private final Set<String> disabledModules = ConcurrentHashMap.newKeySet();

    public void addModule(String completeKey, Object module) {
        modules.put(completeKey, module);
    }

    @Override
    public void enablePluginModule(String completeKey) {
        disabledModules.remove(completeKey);
    }

    @Override
    public void disablePluginModule(String completeKey) {
        disabledModules.add(completeKey);
    }

    public <T> List<T> getEnabledModules(Class<T> type) {
        return modules.entrySet().stream()
                .filter(module -> !disabledModules.contains(module.getKey()) && type.isInstance(module.getValue()))
                .map(module -> type.cast(module.getValue()))
                .collect(Collectors.toList());
    }
}
