/*
 * Provides JSON endpoints for managing delivery data. They read one or all messages, list the
 * users or instances a message targets, add and delete messages, add targeted users, clear
 * per-instance user messages and sign messages. Each handler logs the caller's principal name, or
 * "<anonymous>" when there is none, then delegates to the delivery service. Successful GET
 * responses allow any origin, and the void write methods answer 204 No Content.
 */
package com.atlassian.whisper.delivery.rest;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.google.common.collect.ImmutableList;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/targeting")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Component
public class TargetingResource
{
    private static final Logger log = LoggerFactory.getLogger(TargetingResource.class);

    /**
     * This header is sent with the value "*" on successful GET responses only.
     */
    private static final String ACCESS_CONTROL_ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";

    private final DeliveryService deliveryService;

    @Autowired
    public TargetingResource(DeliveryService deliveryService)
    {
        this.deliveryService = deliveryService;
    }

    @GET
    @Path("messages/{messageId}")
    public Response getMessage(@Context SecurityContext securityContext,
                               @PathParam("messageId") String messageId)
    {
        log.info("[{}] get message {}", getPrincipalName(securityContext), messageId);

        // The lookup uses a one-id list. Any result count other than exactly one, including an
        // unknown id, gives a 404 without the CORS header.
        final List<DeliveryMessage> messages = deliveryService.getMessages(ImmutableList.of(messageId)).getMessages();
        if (messages.size() == 1)
        {
            return Response.ok(messages.get(0))
                    .header(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, "*")
                    .build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path("messages")
    public Response getMessages(@Context SecurityContext securityContext)
    {
        log.info("[{}] get all messages", getPrincipalName(securityContext));

        // All messages are returned in a single page with no signatures.
        return Response.ok(new PageRest(deliveryService.getMessages().getMessages()))
                .header(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, "*")
                .build();
    }

    @GET
    @Path("messageusers/{messageId}")
    public Response getMessageUsers(@Context SecurityContext securityContext,
                               @PathParam("messageId") String messageId)
    {
        log.info("[{}] get all users for message", getPrincipalName(securityContext));

        // The users are wrapped as the service returns them, with no signature map.
        return Response.ok(new PageRest(deliveryService.getDeliveryUsersForMessage(messageId)))
                .header(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, "*")
                .build();
    }

    @GET
    @Path("messageinstances/{messageId}")
    public Response getMessageInstances(@Context SecurityContext securityContext,
                                        @PathParam("messageId") String messageId)
    {
        log.info("[{}] get all users for message", getPrincipalName(securityContext));

        // Returns the instance ids the service links to this message.
        return Response.ok(new PageRest(deliveryService.getInstanceIdsForMessage(messageId)))
                .header(ACCESS_CONTROL_ALLOW_ORIGIN_HEADER, "*")
                .build();
    }

    @POST
    @Path("messages")
    public void addMessages(@Context SecurityContext securityContext,
                            List<Map<String, Object>> jsonMessages)
    {
        log.info("[{}] add messages: {}", getPrincipalName(securityContext), jsonMessages);

        // Each posted JSON object becomes a DeliveryMessage through fromMap, and then all of them
        // are added in one service call.
        final List<DeliveryMessage> deliveryMessages = jsonMessages
                                                                .stream()
                                                                .map(DeliveryMessage::fromMap)
                                                                .collect(Collectors.toList());

        deliveryService.addMessages(deliveryMessages);
    }

    @DELETE
    @Path("messages")
    public void clearMessages(@Context SecurityContext securityContext)
    {
        log.info("[{}] delete ALL messages", getPrincipalName(securityContext));
        // Deletes every message; there is no filter or confirmation parameter.
        deliveryService.deleteAllMessages();
    }

    @POST
    @Path("messageusers")
    public void addMessageDeliveryUsers(@Context SecurityContext securityContext,
                                        List<TargetingUserMessagesRest> messageUserUpdates)
    {
        // Updates are applied one message at a time in request order. An exception stops the loop,
        // so later updates in the list are never attempted.
        for (TargetingUserMessagesRest messageUserUpdate: messageUserUpdates)
        {
            // Each update is logged with its message id and user list before it is applied.
            log.info("[{}] add delivery users for message {}: {}", getPrincipalName(securityContext), messageUserUpdate.getMessageId(), messageUserUpdate.getDeliveryUsers());
            deliveryService.addDeliveryUsersForMessage(messageUserUpdate.getMessageId(), messageUserUpdate.getDeliveryUsers());
        }
    }

    @DELETE
    @Path("usermessages")
    public void clearUserMessages(@Context SecurityContext securityContext, @Context UriInfo uriInfo)
    {
        // Instance ids are read from the query string the same way as in the delivery endpoints;
        // an empty set clears nothing.
        final Set<String> instanceIds = InstanceID.getInstanceIds(uriInfo.getQueryParameters());
        for (String instanceId : instanceIds)
        {
            log.info("[{}] delete user messages for {}", getPrincipalName(securityContext), instanceId);
            deliveryService.clearInstanceUserMessages(instanceId);
        }
    }

    @POST
    @Path("signature")
    public void signMessage(@Context SecurityContext securityContext, @QueryParam("messageId") String messageId, @QueryParam("signature") String signature)
    {
        // The message id and signature come from query parameters, not the body. A missing
        // parameter arrives as null and is passed on unchanged.
        log.info("[{}] sign message {} with signature {}", getPrincipalName(securityContext), messageId, signature);
        deliveryService.signMessage(messageId, signature);
    }

    private String getPrincipalName(SecurityContext securityContext)
    {
        return Optional.ofNullable(securityContext.getUserPrincipal())
                .map(Principal::getName)
                .orElse("<anonymous>");
    }
}
