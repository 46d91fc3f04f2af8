/*
 * Starts an UnboundID in-memory LDAP directory before the Spring context and passes its URL to the
 * application as targeting.ac.ldap.url. The application runs under the inmemory profile with
 * access control on and a modify group and a clear group configured. Users sit directly under
 * OU=people and under the nested OU=bots, each with a memberOf attribute. Requests go to the
 * messages endpoint through java.net.http with optional Basic credentials, and only status codes
 * are compared.
 */
package com.atlassian.whisper.delivery.rest;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Access control on, against an in-memory directory holding users under both DN patterns.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "targeting.ac.disable=false",
        "targeting.ac.ldap.modify-access-group=" + LdapAccessControlTest.MODIFY_GROUP,
        "targeting.ac.ldap.clear-access-group=" + LdapAccessControlTest.CLEAR_GROUP})
@ActiveProfiles("inmemory")
class LdapAccessControlTest {

    // These group DNs are set as application properties and must match the users' memberOf values.
    static final String MODIFY_GROUP = "CN=modify,OU=groups,DC=corp,DC=example";
    static final String CLEAR_GROUP = "CN=clear,OU=groups,DC=corp,DC=example";
    private static final String MESSAGES = "/api/targeting/messages";

    private static InMemoryDirectoryServer directory;

    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void directoryUrl(DynamicPropertyRegistry registry) throws Exception {
        // A null schema turns off schema checking, so person entries can carry memberOf; port 0
        // lets the server pick a free loopback port.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: DC=corp,DC=example", "objectClass: domain", "dc: corp");
        directory.add("dn: OU=people,DC=corp,DC=example", "objectClass: organizationalUnit", "ou: people");
        // robot sits one level deeper than the other users, which covers the second DN pattern.
        directory.add("dn: OU=bots,OU=people,DC=corp,DC=example", "objectClass: organizationalUnit", "ou: bots");
        addUser("CN=editor,OU=people,DC=corp,DC=example", MODIFY_GROUP);
        addUser("CN=robot,OU=bots,OU=people,DC=corp,DC=example", MODIFY_GROUP);
        addUser("CN=cleaner,OU=people,DC=corp,DC=example", CLEAR_GROUP);
        addUser("CN=stranger,OU=people,DC=corp,DC=example", "CN=other,OU=groups,DC=corp,DC=example");
        directory.startListening();
        // The supplier reads the listen port when Spring resolves the property, after
        // startListening has assigned it.
        registry.add("targeting.ac.ldap.url", () -> "ldap://localhost:" + directory.getListenPort());
    }

    private static void addUser(String dn, String group) throws Exception {
        // Every user has the password "secret" and belongs to exactly one group.
        directory.add("dn: " + dn, "objectClass: person", "userPassword: secret", "memberOf: " + group);
    }

    @AfterAll
    static void stopDirectory() {
        // Passing true also closes any open connections.
        directory.shutDown(true);
    }

    @Test
    void readsAreOpenAndChangesNeedValidCredentials() throws Exception {
        // GET needs no credentials; POST without credentials or with a wrong password answers 401.
        assertThat(send("GET", null, null)).isEqualTo(200);
        assertThat(send("POST", null, null)).isEqualTo(401);
        assertThat(send("POST", "editor", "wrong")).isEqualTo(401);
    }

    @Test
    void modifyGroupMembersCanAddMessages() throws Exception {
        // Both modify-group members can add messages, including the one under the nested unit.
        assertThat(send("POST", "editor", "secret")).isEqualTo(204);
        assertThat(send("POST", "robot", "secret")).isEqualTo(204);
    }

    @Test
    void clearGroupMembersCanDeleteButNotAdd() throws Exception {
        // Clear-group members can delete but get 403 when adding, and a user in neither group gets
        // 403: known to the directory but not allowed.
        assertThat(send("DELETE", "cleaner", "secret")).isEqualTo(204);
        assertThat(send("POST", "cleaner", "secret")).isEqualTo(403);
        assertThat(send("DELETE", "stranger", "secret")).isEqualTo(403);
    }

    // POST sends a one-message JSON array and other methods send no body; the Authorization header
    // is added only when a user is given, and the response body is discarded.
    private int send(String method, String user, String password) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + MESSAGES))
                .header("Content-Type", "application/json")
                .method(method, method.equals("POST")
                        ? HttpRequest.BodyPublishers.ofString("[{\"id\":\"m1\"}]")
                        : HttpRequest.BodyPublishers.noBody());
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
