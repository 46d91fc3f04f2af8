// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.sal.api.features;

/**
 * Switches named features on and off for every user.
 */
public interface DarkFeatureManager {

    void enableFeatureForAllUsers(String featureKey);

    void disableFeatureForAllUsers(String featureKey);
}
