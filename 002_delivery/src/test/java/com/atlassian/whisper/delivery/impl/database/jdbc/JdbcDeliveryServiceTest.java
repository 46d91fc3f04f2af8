/*
 * Runs the whole application under the jdbc profile on a random port with access control off.
 * Tests use the service bean for behaviour, a JdbcTemplate for raw row counts in the message,
 * message_signatures and user_message tables, and a TestRestTemplate for HTTP calls. Every test
 * begins by deleting all messages through the service. Together they check replacement on re-add,
 * ignored duplicate targets, the delete guard on targeted messages, signatures limited to an
 * instance's messages, empty delivery lists and a deep check that leaves no rows.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryMessageList;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The store on PostgreSQL, as the service joins it under the jdbc profile.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "targeting.ac.disable=true")
@ActiveProfiles("jdbc")
class JdbcDeliveryServiceTest {

    @Autowired
    private DeliveryService deliveryService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TestRestTemplate rest;

    /**
     * Starts each test with no messages, using the service's own delete-all.
     */
    @BeforeEach
    void clear() {
        deliveryService.deleteAllMessages();
    }

    @Test
    void addingAgainUnderTheSameIdReplacesTheContent() {
        // Adding again under id m1 replaces the row: exactly one message remains, and it has the
        // second title.
        deliveryService.addMessages(ImmutableList.of(message("m1", "first")));
        deliveryService.addMessages(ImmutableList.of(message("m1", "second")));

        assertThat(deliveryService.getMessages().getMessages())
                .extracting(DeliveryMessage::getProperties)
                .containsExactly(ImmutableMap.of("id", "m1", "title", "second"));
    }

    @Test
    void addingTheSameUserTwiceKeepsOneRow() {
        deliveryService.addMessages(ImmutableList.of(message("m1", "first")));
        deliveryService.addDeliveryUsersForMessage("m1", ImmutableList.of(new DeliveryUser("i1", "u1")));
        // u1 is sent a second time; a count of two rows shows the repeat is skipped rather than
        // inserted again or failing.
        deliveryService.addDeliveryUsersForMessage("m1", ImmutableList.of(new DeliveryUser("i1", "u1"), new DeliveryUser("i1", "u2")));

        assertThat(count("user_message")).isEqualTo(2);
        assertThat(deliveryService.getDeliveryUsersForMessage("m1"))
                .containsExactlyInAnyOrder(new DeliveryUser("i1", "u1"), new DeliveryUser("i1", "u2"));
    }

    @Test
    void aTargetedMessageIsDeletedOnlyOnceItsInstanceIsCleared() {
        deliveryService.addMessages(ImmutableList.of(message("m1", "first")));
        deliveryService.addDeliveryUsersForMessage("m1", ImmutableList.of(new DeliveryUser("i1", "u1")));

        // A message still targeted at users cannot be deleted: the service throws
        // IllegalStateException and the row stays until instance i1's user messages are cleared.
        assertThatThrownBy(() -> deliveryService.deleteMessage("m1")).isInstanceOf(IllegalStateException.class);
        assertThat(count("message")).isEqualTo(1);

        deliveryService.clearInstanceUserMessages("i1");
        deliveryService.deleteMessage("m1");
        assertThat(count("message")).isZero();
    }

    @Test
    void signaturesComeWithTheInstanceMessagesAndChangeTheDigest() {
        deliveryService.addMessages(ImmutableList.of(message("m1", "first"), message("m2", "second")));
        deliveryService.addDeliveryUsersForMessage("m1", ImmutableList.of(new DeliveryUser("i1", "u1")));
        // The digest taken before signing is kept to show that signing changes it.
        final String unsignedDigest = deliveryService.getInstanceMessages(ImmutableSet.of("i1")).getCombinedDigest();

        deliveryService.signMessage("m1", "sig-1");
        deliveryService.signMessage("m2", "sig-2");

        final DeliveryMessageList signed = deliveryService.getInstanceMessages(ImmutableSet.of("i1"));
        // Only m1's signature comes back, because only m1 is targeted at i1; m2 is signed but not
        // delivered there.
        assertThat(signed.getSignatures()).isEqualTo(ImmutableMap.of("m1", ImmutableSet.of("sig-1")));
        assertThat(signed.getCombinedDigest()).isNotEqualTo(unsignedDigest);
    }

    @Test
    void aDeliveryForNoInstanceAnswersEmptyLists() {
        // With no instancehash parameter, both delivery endpoints answer an empty "items" array.
        assertThat(rest.getForObject("/api/delivery/messages", String.class)).contains("\"items\":[]");
        assertThat(rest.getForObject("/api/delivery/usermessages", String.class)).contains("\"items\":[]");
    }

    @Test
    void deepCheckAnswersOkAndLeavesNothingBehind() {
        assertThat(rest.getForEntity("/api/deepcheck", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);

        // After the deep check answers OK, none of the three tables holds a row.
        assertThat(count("message") + count("message_signatures") + count("user_message")).isZero();
    }

    /**
     * Concatenates the table name into SQL; it is only ever called with fixed table names here.
     */
    private int count(String table) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
    }

    private static DeliveryMessage message(String id, String title) {
        return DeliveryMessage.fromMap(ImmutableMap.of("id", id, "title", title));
    }
}
