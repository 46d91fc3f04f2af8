/*
 * Serves the instance-facing delivery endpoints: messages targeted at a set of instances together
 * with their signatures, and message ids grouped per user. Instance ids come from the query
 * parameters through InstanceID.getInstanceIds. Responses carry a weak ETag built from the
 * combined digest the delivery service returns, so a client sending a matching If-None-Match gets
 * a 304 without a body. Every messages request, changed or not, also posts a usage event through
 * the injected SendAnEventApi, which may be the no-op client.
 */
package com.atlassian.whisper.delivery.rest;

import com.atlassian.spring.boot.starters.streamhub.swagger.api.SendAnEventApi;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.InputEventPayload;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.PostEventRecordResponse;
import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryMessageList;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUserMessage;
import com.atlassian.whisper.delivery.api.DeliveryUserMessageList;
import com.atlassian.whisper.delivery.api.StreamHubPayload;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/delivery")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class DeliveryResource
{
    private static final Logger log = LoggerFactory.getLogger(DeliveryResource.class);

    private final DeliveryService deliveryService;
    private final SendAnEventApi streamHubApi;


    @Autowired
    public DeliveryResource(DeliveryService deliveryService, SendAnEventApi streamHubApi)
    {
        this.deliveryService = deliveryService;
        this.streamHubApi = streamHubApi;
    }

    @GET
    @Path("messages")
    public Response getMessages(@Context Request request, @Context UriInfo uriInfo)
    {
        final MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        final Set<String> instanceIds = InstanceID.getInstanceIds(queryParams);

        log.info("get messages for: {}", instanceIds);
        final DeliveryMessageList messageList = deliveryService.getInstanceMessages(instanceIds);
        final List<DeliveryMessage> messages = messageList.getMessages();
        final Map<String, Set<String>> signatures = messageList.getSignatures();

        // evaluatePreconditions returns a builder only when the request's conditional headers
        // match this weak tag. It returns null when the full response must be sent.
        Response.ResponseBuilder responseBuilder = checkEntityTag(request, new EntityTag(messageList.getCombinedDigest(), true));
        if (responseBuilder != null)
        {
            log.info("delivery not modified for: {}", instanceIds);
            // An unchanged delivery is still recorded as an event, with an empty message id list.
            produceToStreamHub(queryParams,Collections.emptyList());
            return responseBuilder.build();
        }

        final List<String> msgIds = messages.stream()
                .map(DeliveryMessage::getId)
                .collect(Collectors.toList());

        produceToStreamHub(queryParams, msgIds);

        log.info("got {} messages for: {}, messages are: {}", messages.size(), instanceIds, msgIds);
        log.info("got {} signatures", signatures.values().stream().mapToInt(s -> s.size()).sum());
        // The body pairs the messages with their signature map. The same digest goes back as the
        // ETag for the client's next conditional request.
        return Response.ok(new PageRest(messages, signatures))
                .header("ETag", getEntityTag(messageList.getCombinedDigest()))
                .build();
    }

    /**
     * Builds the event from the request's identifying query parameters and the delivered ids, then
     * posts it synchronously, so an exception from the post propagates out of the endpoint. The
     * payload and envelope timestamps come from separate Instant.now calls and can differ
     * slightly.
     */
    private void produceToStreamHub(MultivaluedMap<String, String> queryParams, List<String> msgIds)
    {
        StreamHubPayload streamHubPayload = new StreamHubPayload(Instant.now().toString(),
                toSpaceSeparatedString(queryParams, InstanceID.SEN),
                toSpaceSeparatedString(queryParams, InstanceID.INSTANCE_HASH),
                msgIds,
                toSpaceSeparatedString(queryParams, InstanceID.VERSION),
                toSpaceSeparatedString(queryParams, InstanceID.PLATFORM),
                toSpaceSeparatedString(queryParams, InstanceID.SERVER_ID)
                );
        // The event type and schema strings are fixed; only the timestamp and the payload vary per
        // call.
        InputEventPayload inputEventPayload = new InputEventPayload()
                .type("avi:whisper-delivery:get:messages")
                .schemaAri("ari:cloud:platform-services::atlassian-whisper/delivery")
                .time(Instant.now().toString()).payload(streamHubPayload);
        final PostEventRecordResponse postEventRecordResponse = streamHubApi.postEventRecord(inputEventPayload);
        // The event id is only logged; nothing else reads the response.
        log.info("event id: " + postEventRecordResponse.getEventId());
    }

    /**
     * Repeated values for one parameter are flattened into one space-separated string, so values
     * "a" and "b" give "a b". An absent parameter gives the empty string.
     */
    private String toSpaceSeparatedString(MultivaluedMap<String, String> queryParams, InstanceID fieldToExtract)
    {
        final List<String> tokens = queryParams.getOrDefault(fieldToExtract.getQueryParam(), Collections.emptyList());
        return String.join(" ", tokens);
    }

    @GET
    @Path("usermessages")
    public Response getUserMessages(@Context Request request, @Context UriInfo uriInfo)
    {
        // Unlike the messages endpoint, this one posts no event.
        final Set<String> instanceIds = InstanceID.getInstanceIds(uriInfo.getQueryParameters());

        log.info("get user messages for instanceIds {}", instanceIds);
        final DeliveryUserMessageList instanceUserMessagesList = deliveryService.getInstanceUserMessages(instanceIds);
        Set<DeliveryUserMessage> instanceUserMessages = instanceUserMessagesList.getUserMessages();

        // The tag is built the same way as the response header below, so a client echoing that
        // header back gets a 304.
        Response.ResponseBuilder responseBuilder = checkEntityTag(request, getEntityTag(instanceUserMessagesList.getCombinedDigest()));
        if (responseBuilder != null)
        {
            log.info("delivery not modified for instanceIds {}", instanceIds);
            return responseBuilder.build();
        }

        // User messages are grouped by user hash into one entry per user, each listing its message
        // ids. Grouping uses a HashMap over a set, so the order of users and ids is not guaranteed
        // here.
        List<DeliveryUserMessagesRest> restUserMessages = instanceUserMessages.stream()
                .collect(Collectors.groupingBy(dum -> dum.userHash))
                .entrySet().stream()
                .map(userMessagesEntry -> {
                    final List<String> messageIds = userMessagesEntry.getValue().stream()
                            .map(DeliveryUserMessage::getMessageId)
                            .collect(Collectors.toList());
                    return new DeliveryUserMessagesRest(userMessagesEntry.getKey(), messageIds);
                })
                .collect(Collectors.toList());

        log.info("got {} user messages for instanceIds {}", restUserMessages.size(), instanceIds);
        // No signatures are sent; the single-argument PageRest leaves that field null.
        return Response.ok(new PageRest(restUserMessages))
                .header("ETag", getEntityTag(instanceUserMessagesList.getCombinedDigest()))
                .build();
    }

    private Response.ResponseBuilder checkEntityTag(@Context Request request, EntityTag etag)
    {
        return request.evaluatePreconditions(etag);
    }

    private EntityTag getEntityTag(String etag)
    {
        return new EntityTag(etag, true);
    }
}
