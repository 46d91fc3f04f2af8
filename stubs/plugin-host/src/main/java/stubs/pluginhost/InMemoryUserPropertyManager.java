// Stand-in for the sibling plug-in, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.whisper.plugin.api.UserPropertyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values per user key, kept in memory; with no key nothing is read or kept.
 */
public class InMemoryUserPropertyManager implements UserPropertyManager {

    private final Map<UserKey, Map<String, String>> properties = new ConcurrentHashMap<>();

    @Override
    public String getValue(UserKey userKey, String key) {
        return userKey != null ? properties.getOrDefault(userKey, Map.of()).get(key) : null;
    }

    @Override
    public void setValue(UserKey userKey, String key, String value) {
        if (userKey != null) {
            properties.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    @Override
    public void clear(UserKey userKey) {
        if (userKey != null) {
            properties.remove(userKey);
        }
    }
}
