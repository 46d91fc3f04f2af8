// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The features that are on, kept in memory.
 */
public class InMemoryDarkFeatureManager implements DarkFeatureManager {

    private final Set<String> enabledFeatures = ConcurrentHashMap.newKeySet();

    @Override
    public void enableFeatureForAllUsers(String featureKey) {
        enabledFeatures.add(featureKey);
    }

    @Override
    public void disableFeatureForAllUsers(String featureKey) {
        enabledFeatures.remove(featureKey);
    }

    public boolean isEnabled(String featureKey) {
        return enabledFeatures.contains(featureKey);
    }
}
