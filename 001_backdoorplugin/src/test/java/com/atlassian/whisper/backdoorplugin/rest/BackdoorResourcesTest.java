/*
 * Tests the backdoor plug-in's REST resources by calling their Java methods directly, not over
 * HTTP. Each test gets a fresh plug-in host whose home is a temporary directory. Setup registers a
 * reference messages manager and adds a reference messages provider under the provider module key,
 * so the resources created afterwards from the host can reach both. Messages are compared as sets
 * of "id:content" strings, so listing order never counts. An after-each hook clears the delivery
 * endpoint system property, which some tests set JVM-wide.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.whisper.backdoorplugin.reference.ReferenceMessagesManager;
import com.atlassian.whisper.backdoorplugin.reference.ReferenceMessagesProvider;
import com.atlassian.whisper.backdoorplugin.rest.MessagesBackdoorResource.MessageRest;
import com.atlassian.whisper.backdoorplugin.rest.MessagesBackdoorResource.UserMessageRest;
import com.atlassian.whisper.plugin.api.HashCalculator;

import java.io.File;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.pluginhost.ExecutorFetchScheduler;
import stubs.pluginhost.InMemoryDarkFeatureManager;
import stubs.pluginhost.PluginHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in's resources, made by the stand-in host as the example makes them.
 */
class BackdoorResourcesTest {

    /**
     * JVM-wide system property that holds the delivery endpoint; tests set it and the after-each
     * hook removes it so the value does not leak into later tests.
     */
    private static final String ENDPOINT_PROPERTY = "atlassian.whisper.delivery.endpoint";

    /**
     * JUnit makes a new temporary directory for each test and passes it to the host as its home.
     */
    @TempDir
    File home;

    private PluginHost host;
    private MessagesBackdoorResource messages;

    /**
     * The manager is created, registered and the provider module added before the messages
     * resource is created, so that resource and the later ones find them in the host.
     */
    @BeforeEach
    void startPlugin() {
        final Properties settings = new Properties();
        settings.setProperty(PluginHost.HOME, home.getPath());
        host = new PluginHost(settings);
        final ReferenceMessagesManager manager = host.create(ReferenceMessagesManager.class);
        host.register(manager);
        host.addModule(MessagesProviderResource.PROVIDER_MODULE_KEY, host.create(ReferenceMessagesProvider.class));
        messages = host.create(MessagesBackdoorResource.class);
    }

    @AfterEach
    void clearEndpoint() {
        System.clearProperty(ENDPOINT_PROPERTY);
    }

    @Test
    void messagesAreMappedToUsersByNameOrHashAndRemoved() {
        messages.addMessage(new MessageRest("m1", "first"));
        messages.addMessage(new MessageRest("m2", "second"));
        messages.addUserMessage(new UserMessageRest("alice", null, "m1"));
        messages.addUserMessage(new UserMessageRest("alice", null, "m2"));
        // Bob is targeted only by the hash from the host's HashCalculator, with a null name, so
        // the later lookup by the name "bob" passes only if users are matched by the hash of their
        // name.
        messages.addUserMessage(new UserMessageRest(null, host.get(HashCalculator.class).calculateUserHash("bob"), "m2"));

        assertEquals(Set.of("m1:first", "m2:second"), userMessages("alice"));
        assertEquals(Set.of("m2:second"), userMessages("bob"));

        // Removing a single user message answers 204 No Content.
        assertEquals(204, messages.removeUserMessage("alice", "m1").getStatus());
        assertEquals(Set.of("m2:second"), userMessages("alice"));
        messages.removeUserMessages("alice");
        assertEquals(Set.of(), userMessages("alice"));

        // Deleting message m2 hides it from bob although bob's mapping was never removed;
        // re-adding m2 brings it back, so user mappings outlive the message they point to until
        // removeAllMessages clears everything.
        messages.removeMessage("m2");
        assertEquals(Set.of(), userMessages("bob"));

        messages.addMessage(new MessageRest("m2", "second"));
        assertEquals(Set.of("m2:second"), userMessages("bob"));
        messages.removeAllMessages();
        assertEquals(Set.of(), userMessages("bob"));
    }

    @Test
    void providerMessagesAreListedWhileTheModuleIsEnabled() {
        // Provider messages show only for the user they were added for, and only while the module
        // is enabled; enabling again restores them, so disabling does not discard them.
        final MessagesProviderResource provider = host.create(MessagesProviderResource.class);
        provider.addMessage("alice", new MessageRest("p1", "provided"));
        assertEquals(Set.of("p1:provided"), userMessages("alice"));
        assertEquals(Set.of(), userMessages("bob"));

        provider.disable();
        assertEquals(Set.of(), userMessages("alice"));
        provider.enable();
        assertEquals(Set.of("p1:provided"), userMessages("alice"));

        provider.removeMessage("alice", "p1");
        assertEquals(Set.of(), userMessages("alice"));
        provider.addMessage("alice", new MessageRest("p2", "provided"));
        // clear also drops p2, which was added just before.
        provider.clear();
        assertEquals(Set.of(), userMessages("alice"));
    }

    @Test
    void userPropertiesAreKeptPerUserAndNotWithoutOne() {
        final PropertiesBackdoorResource properties = host.create(PropertiesBackdoorResource.class);
        properties.setString("alice", "colour", "green");

        assertEquals("green", properties.getString("alice", "colour"));
        assertNull(properties.getString("bob", "colour"));
        properties.clear("alice");
        assertNull(properties.getString("alice", "colour"));

        // With a null user the call still answers 204, but nothing is stored, as the null read
        // below shows.
        assertEquals(204, properties.setString(null, "colour", "red").getStatus());
        assertNull(properties.getString(null, "colour"));
    }

    @Test
    void fetchIsSwitchedScheduledPointedAndReset() {
        final FetchBackdoorResource fetch = host.create(FetchBackdoorResource.class);
        final InMemoryDarkFeatureManager darkFeatures = host.get(InMemoryDarkFeatureManager.class);
        final ExecutorFetchScheduler scheduler = host.get(ExecutorFetchScheduler.class);
        final PluginSettings settings = host.get(PluginSettings.class);

        // disable switches the "whisper.disabled" dark feature on and enable switches it off, so
        // the feature's meaning is the reverse of the method names.
        fetch.disable();
        assertTrue(darkFeatures.isEnabled("whisper.disabled"));
        fetch.enable();
        assertFalse(darkFeatures.isEnabled("whisper.disabled"));

        fetch.enableJob();
        assertTrue(scheduler.isScheduled());
        fetch.disableJob();
        assertFalse(scheduler.isScheduled());

        // With no endpoint set, the fetch URL is null and a forced fetch answers 500.
        assertNull(fetch.getFetchUrl().value);
        assertEquals(500, fetch.execute().getStatus());
        fetch.setFetchUrl("http://localhost:1/api/delivery");
        assertEquals("http://localhost:1/api/delivery", fetch.getFetchUrl().value);
        // A null URL removes the system property instead of leaving an empty value.
        fetch.setFetchUrl(null);
        assertNull(System.getProperty(ENDPOINT_PROPERTY));

        // resetCache removes the stored ETags kept under ETAG_PREFIX plus ":messages" and
        // ":usermessages".
        settings.put(FetchBackdoorResource.ETAG_PREFIX + ":messages", "W/\"1\"");
        settings.put(FetchBackdoorResource.ETAG_PREFIX + ":usermessages", "W/\"2\"");
        fetch.resetCache();
        assertNull(settings.get(FetchBackdoorResource.ETAG_PREFIX + ":messages"));
        assertNull(settings.get(FetchBackdoorResource.ETAG_PREFIX + ":usermessages"));
    }

    @Test
    void hashesDifferPerUserAndStayForTheInstance() {
        // Hashes must be repeatable for the same input, differ between users, and differ from the
        // instance hash.
        final HashBackdoorResource hashes = host.create(HashBackdoorResource.class);

        assertEquals(hashes.instanceHash().value, hashes.instanceHash().value);
        assertEquals(hashes.userHash("alice").value, hashes.userHash("alice").value);
        assertNotEquals(hashes.userHash("alice").value, hashes.userHash("bob").value);
        assertNotEquals(hashes.instanceHash().value, hashes.userHash("alice").value);
    }

    @Test
    void systemPropertiesAreSetAndRead() {
        // The endpoint property is used as the key here, so the after-each hook also cleans this
        // write up.
        final SystemPropertiesBackdoorResource systemProperties = host.create(SystemPropertiesBackdoorResource.class);
        systemProperties.setProperty(ENDPOINT_PROPERTY, "http://localhost:2/api/delivery");

        assertEquals("http://localhost:2/api/delivery", systemProperties.getProperty(ENDPOINT_PROPERTY).value);
    }

    @Test
    void homeDirectoryIsTheHostSetting() {
        // The reported home directory is the absolute path of the temporary directory given as
        // PluginHost.HOME.
        assertEquals(home.getAbsolutePath(),
                host.create(ApplicationPropertiesBackdoorResource.class).getProperties().getHomeDirectory());
    }

    /**
     * Turns each listed message into "id:content" and collects them into a set, so comparisons
     * ignore order and duplicates.
     */
    private Set<String> userMessages(String userName) {
        return messages.getUserMessages(userName).stream()
                .map(message -> message.id + ":" + message.content)
                .collect(Collectors.toSet());
    }
}
