// Stand-in for the sibling plug-in, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.whisper.plugin.api.HashCalculator;
import com.atlassian.whisper.plugin.api.Message;
import com.atlassian.whisper.plugin.api.MessageFetchService;
import com.atlassian.whisper.plugin.api.MessagesManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads this instance's messages and user messages from the delivery service at the URL in the
 * system property {@value #ENDPOINT_PROPERTY}, sending the ETag of the last answer so that an
 * unchanged list comes back as 304.
 */
public class HttpMessageFetchService implements MessageFetchService {

    public static final String ENDPOINT_PROPERTY = "atlassian.whisper.delivery.endpoint";
    static final String ETAG_PREFIX = "com.atlassian.whisper.plugin:ETag";
    static final String DISABLED_FEATURE = "whisper.disabled";

    private static final Logger log = Logger.getLogger(HttpMessageFetchService.class.getName());

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HashCalculator hashCalculator;
    private final MessagesManager messagesManager;
    private final PluginSettings pluginSettings;
    private final InMemoryDarkFeatureManager darkFeatureManager;

    public HttpMessageFetchService(HashCalculator hashCalculator, MessagesManager messagesManager,
                                   PluginSettings pluginSettings, InMemoryDarkFeatureManager darkFeatureManager) {
        this.hashCalculator = hashCalculator;
        this.messagesManager = messagesManager;
        this.pluginSettings = pluginSettings;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public boolean fetch() {
        final String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null || darkFeatureManager.isEnabled(DISABLED_FEATURE)) {
            return false;
        }
        try {
            fetch(endpoint, "messages",
                    message -> messagesManager.addMessage(new Message(message.path("id").asText(), message.toString())));
            fetch(endpoint, "usermessages", userMessages -> userMessages.path("messageIds").forEach(
                    messageId -> messagesManager.addUserMessage(userMessages.path("userHash").asText(), messageId.asText())));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            log.log(Level.WARNING, "fetch from " + endpoint + " failed", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void fetch(String endpoint, String resource, Consumer<JsonNode> store) throws IOException, InterruptedException {
        final String eTagKey = ETAG_PREFIX + ":" + resource;
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint.replaceAll("/+$", "") + "/" + resource
                + "?instancehash=" + URLEncoder.encode(hashCalculator.calculateInstanceHash(), StandardCharsets.UTF_8)));
        final Object eTag = pluginSettings.get(eTagKey);
        if (eTag != null) {
            request.header("If-None-Match", eTag.toString());
        }
        final HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 304) {
            return;
        }
        if (response.statusCode() != 200) {
            throw new IOException(resource + " answered " + response.statusCode());
        }
        objectMapper.readTree(response.body()).path("items").forEach(store);
        response.headers().firstValue("ETag").ifPresent(newETag -> pluginSettings.put(eTagKey, newETag));
    }
}
