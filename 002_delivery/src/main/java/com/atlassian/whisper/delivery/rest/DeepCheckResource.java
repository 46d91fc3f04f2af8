/*
 * Exposes a GET health check that exercises the delivery store end to end. It writes a test
 * message, reads it back, targets it at a test instance and user, signs it and verifies the
 * signature, then removes the test data. Any failure gives a 500 response whose plain-text body is
 * the full stack trace; success gives an empty 200. Checks are serialized by synchronizing on the
 * resource instance.
 */
package com.atlassian.whisper.delivery.rest;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.logstash.logback.encoder.org.apache.commons.lang.exception.ExceptionUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/deepcheck")
@Produces(MediaType.TEXT_PLAIN)
@Component
public class DeepCheckResource
{
    /**
     * The random suffix is chosen once per class load, so every check in one process reuses the
     * same id; the finally block removes it each time, and checks run one at a time.
     */
    private static final String TEST_MESSAGE_ID = String.format("%s-%s", "deepcheck-test-message", UUID.randomUUID().toString());
    private static final String TEST_INSTANCE_ID = "test-instance-id";
    private static final String TEST_USER_HASH = "test-user-hash";
    private static final String TEST_SIGNATURE = "signature";
    private final DeliveryService deliveryService;

    @Autowired
    public DeepCheckResource(DeliveryService deliveryService)
    {
        this.deliveryService = deliveryService;
    }

    @GET
    public synchronized Response deepCheck()
    {
        try
        {
            checkDB();
        }
        catch (Exception ex)
        {
            return Response.serverError()
                    .entity(ExceptionUtils.getFullStackTrace(ex))
                    .build();
        }
        return Response.ok().build();
    }

    private void checkDB()
    {
        try
        {
            deliveryService.addMessages(ImmutableList.of(DeliveryMessage.fromMap(ImmutableMap.of("id", TEST_MESSAGE_ID))));
            // The id is unique, so exactly one match is expected; zero means the write or the read
            // failed.
            final List<DeliveryMessage> messages = deliveryService.getMessages(ImmutableList.of(TEST_MESSAGE_ID)).getMessages();
            if (messages.size() != 1)
            {
                throw new RuntimeException("DB problem: test message not found");
            }

            deliveryService.addDeliveryUsersForMessage(TEST_MESSAGE_ID, ImmutableList.of(new DeliveryUser(TEST_INSTANCE_ID, TEST_USER_HASH)));
            // Reading by the fixed instance id checks that the user-to-message link was stored;
            // exactly one message must come back.
            final List<DeliveryMessage> instanceMessages = deliveryService.getInstanceMessages(ImmutableSet.of(TEST_INSTANCE_ID)).getMessages();
            if (instanceMessages.size() != 1)
            {
                throw new RuntimeException("DB problem: instance message not found");
            }

            deliveryService.signMessage(TEST_MESSAGE_ID, TEST_SIGNATURE);
            // The signature lookup is keyed by message id. If the map has no entry for the test
            // id, the size call below throws, and the catch block reports that as a DB problem.
            final Set<String> signatures = deliveryService.getSignaturesForMessages(instanceMessages).get(TEST_MESSAGE_ID);
            if (signatures.size() != 1)
            {
                throw new RuntimeException("DB problem: message signatures not found");
            }

            if (!signatures.iterator().next().equals(TEST_SIGNATURE))
            {
                throw new RuntimeException("DB problem: invalid message signature");
            }
        }
        catch (Exception ex)
        {
            // Every failure inside the try, including the explicit checks above, is rewrapped with
            // one common message, so the specific reason sits in the cause chain of the stack
            // trace.
            throw new RuntimeException("DB problem: error adding/getting messages", ex);
        }
        finally
        {
            // Cleanup runs on success and failure alike. Instance user links are cleared before
            // the message is deleted. An exception here replaces any exception thrown from the try
            // or catch.
            deliveryService.clearInstanceUserMessages(TEST_INSTANCE_ID);
            deliveryService.deleteMessage(TEST_MESSAGE_ID);
        }
    }
}
