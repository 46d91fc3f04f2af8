// Stand-in for the host product, which is not to be had here: see the README.
package stubs.pluginhost;

import com.google.common.collect.MutableClassToInstanceMap;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Properties;

/**
 * Does the host's part for one plug-in: makes the host's and the sibling plug-in's services from
 * the settings, hands them to the plug-in's classes through their constructors, and keeps the
 * plug-in's modules.
 *
 * <p>Settings: {@value #HOME} (the home directory), {@value #SERVER_ID} (what the instance hash is
 * made from) and {@value #FETCH_PERIOD} (seconds between scheduled fetches).</p>
 */
public class PluginHost {

    public static final String HOME = "pluginhost.home";
    public static final String SERVER_ID = "pluginhost.server-id";
    public static final String FETCH_PERIOD = "pluginhost.fetch-period-seconds";

    private final MutableClassToInstanceMap<Object> services = MutableClassToInstanceMap.create();
    private final InMemoryPluginController pluginController = new InMemoryPluginController();

    public PluginHost(Properties settings) {
        final InMemoryPluginSettings pluginSettings = new InMemoryPluginSettings();
        final InMemoryDarkFeatureManager darkFeatureManager = new InMemoryDarkFeatureManager();
        final DigestHashCalculator hashCalculator = new DigestHashCalculator(settings.getProperty(SERVER_ID, "stand-in-server"));
        final InMemoryMessagesManager messagesManager = new InMemoryMessagesManager(hashCalculator, pluginController);
        final HttpMessageFetchService fetchService = new HttpMessageFetchService(hashCalculator, messagesManager,
                pluginSettings, darkFeatureManager);
        register(new SimpleApplicationProperties(new File(settings.getProperty(HOME,
                new File(System.getProperty("java.io.tmpdir"), "plugin-host-home").getPath()))));
        register(pluginController);
        register(pluginSettings);
        register(darkFeatureManager);
        register(new SimpleUserManager());
        register(hashCalculator);
        register(messagesManager);
        register(fetchService);
        register(new ExecutorFetchScheduler(fetchService, Long.parseLong(settings.getProperty(FETCH_PERIOD, "60"))));
        register(new InMemoryUserPropertyManager());
    }

    /**
     * Offers the object to the classes made later, under its own class and its interfaces.
     */
    public void register(Object service) {
        services.put(service.getClass(), service);
        Arrays.stream(service.getClass().getInterfaces()).forEach(type -> services.put(type, service));
    }

    /**
     * Makes a plug-in class through its one public constructor, each argument a service of the
     * argument's type.
     */
    public <T> T create(Class<T> type) {
        final Constructor<?> constructor = type.getConstructors()[0];
        final Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                .map(argumentType -> get(argumentType))
                .toArray();
        try {
            return type.cast(constructor.newInstance(arguments));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + type.getName(), e);
        }
    }

    public <T> T get(Class<T> type) {
        final T service = services.getInstance(type);
        if (service == null) {
            throw new IllegalStateException("the host has no " + type.getName());
        }
        return service;
    }

    public void addModule(String completeKey, Object module) {
        pluginController.addModule(completeKey, module);
    }
}
