// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map of global settings, kept in memory.
 */
public class InMemoryPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> settings = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return settings.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Unlike SAL, keeps values of any type.
        return settings.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return settings.remove(key);
    }
}
