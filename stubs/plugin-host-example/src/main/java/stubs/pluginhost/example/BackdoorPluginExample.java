// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost.example;

import com.atlassian.whisper.backdoorplugin.reference.ReferenceMessagesManager;
import com.atlassian.whisper.backdoorplugin.reference.ReferenceMessagesProvider;
import com.atlassian.whisper.backdoorplugin.rest.ApplicationPropertiesBackdoorResource;
import com.atlassian.whisper.backdoorplugin.rest.FetchBackdoorResource;
import com.atlassian.whisper.backdoorplugin.rest.HashBackdoorResource;
import com.atlassian.whisper.backdoorplugin.rest.MessagesBackdoorResource;
import com.atlassian.whisper.backdoorplugin.rest.MessagesProviderResource;
import com.atlassian.whisper.backdoorplugin.rest.PropertiesBackdoorResource;
import com.atlassian.whisper.backdoorplugin.rest.SystemPropertiesBackdoorResource;

import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import stubs.pluginhost.PluginHost;

/**
 * Does the host's part for the backdoor plug-in: makes the stand-in services, the plug-in's
 * reference messages and its provider module, and serves the plug-in's resources at
 * http://localhost:PORT/rest/backdoor/ (PORT from the system property pluginhost.port, 2990 by
 * default; the other settings are PluginHost's, also system properties).
 */
public class BackdoorPluginExample {

    /**
     * The complete key that the plug-in's descriptor gives its provider module.
     */
    private static final String PROVIDER_MODULE_KEY = "com.atlassian.whisper.atlassian-whisper-backdoor-plugin:reference-messages-provider";

    public static void main(String[] args) {
        final Properties settings = System.getProperties();
        final PluginHost host = new PluginHost(settings);
        final ReferenceMessagesManager manager = host.create(ReferenceMessagesManager.class);
        host.register(manager);
        host.addModule(PROVIDER_MODULE_KEY, host.create(ReferenceMessagesProvider.class));

        final ResourceConfig config = new ResourceConfig().register(JacksonFeature.class);
        List.of(ApplicationPropertiesBackdoorResource.class, FetchBackdoorResource.class, HashBackdoorResource.class,
                MessagesBackdoorResource.class, MessagesProviderResource.class, PropertiesBackdoorResource.class,
                SystemPropertiesBackdoorResource.class)
                .forEach(resource -> config.register(host.create(resource)));

        final URI uri = URI.create("http://localhost:" + settings.getProperty("pluginhost.port", "2990") + "/rest/backdoor/");
        JdkHttpServerFactory.createHttpServer(uri, config);
        System.out.println("serving the backdoor plug-in at " + uri);
    }
}
