// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
