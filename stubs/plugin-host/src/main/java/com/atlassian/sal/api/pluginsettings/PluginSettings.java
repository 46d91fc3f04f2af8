// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.sal.api.pluginsettings;

/**
 * Values kept by key; each call returns the value the key held before.
 */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
