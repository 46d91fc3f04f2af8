// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.ApplicationProperties;

import java.io.File;

public class SimpleApplicationProperties implements ApplicationProperties {

    private final File homeDirectory;

    public SimpleApplicationProperties(File homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    @Override
    public File getHomeDirectory() {
        return homeDirectory;
    }
}
