/*
 * Drives the application over HTTP under the inmemory profile with access control off. Targeting
 * endpoints load messages and their users. Delivery endpoints read them per instance hash and
 * answer with ETags that honour If-None-Match. Each test starts by deleting all messages through
 * the targeting endpoint, because the application context and its store stay up between tests.
 * Responses are read as raw maps, and list endpoints wrap their results under "items".
 */
package com.atlassian.whisper.delivery.rest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The service's endpoints over HTTP, on the in-memory store with access control off.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "targeting.ac.disable=true")
@ActiveProfiles("inmemory")
class InMemoryDeliveryTest
{
    @Autowired
    private TestRestTemplate rest;

    @BeforeEach
    void clear()
    {
        // Empties the store so that messages from an earlier test cannot show up here.
        rest.delete("/api/targeting/messages");
    }

    @Test
    void targetingAddsListsGetsAndDeletesMessages()
    {
        addMessage("m1", "first");
        addMessage("m2", "second");

        assertThat(items(rest.getForObject("/api/targeting/messages", Map.class)))
                .extracting(item -> (Object) ((Map<?, ?>) item).get("id"))
                .containsExactlyInAnyOrder("m1", "m2");
        // Getting by id returns exactly the JSON object that was posted, and an unknown id answers
        // 404.
        assertThat(rest.getForObject("/api/targeting/messages/m2", Map.class))
                .isEqualTo(Map.of("id", "m2", "title", "second"));
        assertThat(rest.getForEntity("/api/targeting/messages/unknown", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);

        rest.delete("/api/targeting/messages");
        assertThat(items(rest.getForObject("/api/targeting/messages", Map.class))).isEmpty();
    }

    @Test
    void messageUsersAndInstancesAreListedAndOneInstanceIsCleared()
    {
        addMessage("m1", "first");
        // Targets m1 at two users on two different instances.
        target("m1", "instance-a", "user-1");
        target("m1", "instance-b", "user-2");

        // messageusers lists the instance and user-hash pairs, while messageinstances lists only
        // the distinct instance ids.
        assertThat(items(rest.getForObject("/api/targeting/messageusers/m1", Map.class)))
                .containsExactlyInAnyOrder(
                        Map.of("instanceId", "instance-a", "userHash", "user-1"),
                        Map.of("instanceId", "instance-b", "userHash", "user-2"));
        assertThat(items(rest.getForObject("/api/targeting/messageinstances/m1", Map.class)))
                .containsExactlyInAnyOrder("instance-a", "instance-b");

        // Clearing instance-a removes only its targets: m1 stays targeted on instance-b, and
        // delivery for instance-a then returns nothing, because an instance receives only the
        // messages targeted at it.
        rest.delete("/api/targeting/usermessages?instancehash=instance-a");

        assertThat(items(rest.getForObject("/api/targeting/messageinstances/m1", Map.class)))
                .containsExactly("instance-b");
        assertThat(items(rest.getForObject("/api/delivery/messages?instancehash=instance-a", Map.class))).isEmpty();
    }

    @Test
    void deliveredMessagesCarrySignaturesAndAnETagThatChangesWhenSigned()
    {
        addMessage("m1", "first");
        target("m1", "instance-a", "user-1");
        final String url = "/api/delivery/messages?instancehash=instance-a";

        // The first fetch returns the message and a non-blank ETag; repeating it with that ETag in
        // If-None-Match answers 304.
        final ResponseEntity<Map> unsigned = rest.getForEntity(url, Map.class);
        assertThat(items(unsigned.getBody())).containsExactly(Map.of("id", "m1", "title", "first"));
        final String unsignedETag = unsigned.getHeaders().getETag();
        assertThat(unsignedETag).isNotBlank();
        assertThat(getIfNoneMatch(url, unsignedETag).getStatusCode()).isEqualTo(HttpStatus.NOT_MODIFIED);

        // Signing answers 204 and changes the ETag, so the same conditional GET now gets 200 and a
        // signatures map from each message id to its list of signatures.
        assertThat(post("/api/targeting/signature?messageId=m1&signature=sig-1", null)).isEqualTo(HttpStatus.NO_CONTENT);

        final ResponseEntity<Map> signed = getIfNoneMatch(url, unsignedETag);
        assertThat(signed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(signed.getBody().get("signatures")).isEqualTo(Map.of("m1", List.of("sig-1")));
        assertThat(signed.getHeaders().getETag()).isNotEqualTo(unsignedETag);
    }

    @Test
    void userMessagesAreGroupedByUserHashWithAnETag()
    {
        addMessage("m1", "first");
        addMessage("m2", "second");
        target("m1", "instance-a", "user-1");
        target("m2", "instance-a", "user-1");
        target("m2", "instance-a", "user-2");
        target("m2", "instance-b", "user-3");
        final String url = "/api/delivery/usermessages?instancehash=instance-a";

        // For instance-a, user-1 gets m1 and m2, user-2 gets m2, and user-3 on instance-b is left
        // out; message ids are compared as sets because their order is not fixed.
        final ResponseEntity<Map> userMessages = rest.getForEntity(url, Map.class);
        assertThat(items(userMessages.getBody())).hasSize(2).allSatisfy(item -> {
            final Map<?, ?> user = (Map<?, ?>) item;
            assertThat(user.get("userHash")).isIn("user-1", "user-2");
            assertThat(new HashSet<>((List<?>) user.get("messageIds")))
                    .isEqualTo(user.get("userHash").equals("user-1") ? Set.of("m1", "m2") : Set.of("m2"));
        });

        final String eTag = userMessages.getHeaders().getETag();
        assertThat(getIfNoneMatch(url, eTag).getStatusCode()).isEqualTo(HttpStatus.NOT_MODIFIED);
        // A new target on instance-a changes the ETag, so the old one no longer gives 304.
        target("m1", "instance-a", "user-2");
        assertThat(getIfNoneMatch(url, eTag).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void deepCheckAnswersOk()
    {
        // The deep check answers OK and leaves no messages behind.
        assertThat(rest.getForEntity("/api/deepcheck", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(items(rest.getForObject("/api/targeting/messages", Map.class))).isEmpty();
    }

    private void addMessage(String id, String title)
    {
        // Posts a one-element list, since the endpoint takes an array of messages; 204 is
        // expected.
        assertThat(post("/api/targeting/messages", List.of(Map.of("id", id, "title", title)))).isEqualTo(HttpStatus.NO_CONTENT);
    }

    private void target(String messageId, String instanceId, String userHash)
    {
        // Each item names a messageId and a list of deliveryUsers, each with an instanceId and a
        // userHash.
        assertThat(post("/api/targeting/messageusers", List.of(Map.of("messageId", messageId,
                "deliveryUsers", List.of(Map.of("instanceId", instanceId, "userHash", userHash))))))
                .isEqualTo(HttpStatus.NO_CONTENT);
    }

    /**
     * Posts the body as JSON and returns only the status code for the caller to assert.
     */
    private HttpStatus post(String url, Object body)
    {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), String.class).getStatusCode();
    }

    private ResponseEntity<Map> getIfNoneMatch(String url, String eTag)
    {
        final HttpHeaders headers = new HttpHeaders();
        // Sends the ETag exactly as the server returned it.
        headers.setIfNoneMatch(eTag);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    /**
     * Unchecked cast: list endpoints put their results under the "items" key.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> items(Map<?, ?> page)
    {
        return (List<Object>) page.get("items");
    }
}
