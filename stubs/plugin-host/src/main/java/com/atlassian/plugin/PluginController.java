// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.plugin;

/**
 * Turns the host's plug-in modules on and off by their complete keys.
 */
public interface PluginController {

    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
}
