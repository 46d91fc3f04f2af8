/*
 * Lets tests manage messages and their per-user mappings through REST calls that forward to the
 * shared MessagesManager. A message is first added by id and content, then linked to a user hash
 * through usermessage. Removals by user name recompute that hash with the hash calculator, while
 * reading looks the user up by profile. The nested beans carry the JSON bodies in both directions.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.whisper.plugin.api.HashCalculator;
import com.atlassian.whisper.plugin.api.Message;
import com.atlassian.whisper.plugin.api.MessagesManager;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Path("messages")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class MessagesBackdoorResource {

    private final UserManager userManager;
    private final MessagesManager messagesManager;
    private final HashCalculator hashCalculator;

    @Inject
    public MessagesBackdoorResource(@ComponentImport UserManager userManager,
                                    @ComponentImport MessagesManager messagesManager,
                                    @ComponentImport HashCalculator hashCalculator) {
        this.userManager = userManager;
        this.messagesManager = messagesManager;
        this.hashCalculator = hashCalculator;
    }

    @POST
    @Path("message")
    public Response addMessage(MessageRest messageRest) {
        // Only id and content are read from the body, and this call creates no user mapping;
        // addUserMessage links a user to a message id separately.
        messagesManager.addMessage(new Message(messageRest.id, messageRest.content));
        return noContent();
    }

    @DELETE
    @Path("message/{messageId}")
    public Response removeMessage(@PathParam("messageId") String messageId) {
        messagesManager.removeMessage(messageId);
        return noContent();
    }

    @DELETE
    @Path("message")
    public Response removeAllMessages() {
        messagesManager.removeAllMessagesAndMappings();
        return noContent();
    }


    @POST
    @Path("usermessage")
    public Response addUserMessage(UserMessageRest userMessageRest) {
        // An explicit userHash wins, and the hash is derived from userName only when userHash is
        // null. For example, a body of {"userName":"alice","messageId":"m1"} is mapped under
        // calculateUserHash("alice"). If both fields are null, the calculator receives null.
        String userHash = userMessageRest.userHash == null
                ? hashCalculator.calculateUserHash(userMessageRest.userName)
                : userMessageRest.userHash;
        messagesManager.addUserMessage(userHash, userMessageRest.messageId);
        return noContent();
    }

    @GET
    @Path("usermessage/{userName}")
    public Collection<MessageRest> getUserMessages(@PathParam("userName") String userName) {
        // Unlike the delete endpoints, this one looks the user up by profile rather than hashing
        // the name. Whatever the user manager returns for an unknown name is passed on unchecked.
        Collection<Message> messages = messagesManager.getMessagesForUser(userManager.getUserProfile(userName));
        // Each Message becomes a MessageRest holding only id and content, in the order the
        // manager's collection iterates.
        return messages.stream().map(MessageRest::new).collect(Collectors.toList());
    }

    @DELETE
    @Path("usermessage/{userName}/{messageId}")
    public Response removeUserMessage(@PathParam("userName") String userName, @PathParam("messageId") String messageId) {
        messagesManager.removeUserMessage(hashCalculator.calculateUserHash(userName), messageId);
        return noContent();
    }

    @DELETE
    @Path("usermessage/{userName}")
    public Response removeUserMessages(@PathParam("userName") String userName) {
        messagesManager.removeUserMessages(hashCalculator.calculateUserHash(userName));
        return noContent();
    }

    private Response noContent() {
        return Response.noContent().build();
    }

    // Public fields and a no-argument constructor let the JSON mapper build it from request
    // bodies. The Message constructor is used for responses.
    public static class MessageRest {
        public MessageRest() {
            this(null, null);
        }

        public MessageRest(String id, String content) {
            this.id = id;
            this.content = content;
        }

        public MessageRest(Message message) {
            this.id = message.getId();
            this.content = message.getContent();
        }


        public String id;
        public String content;
    }

    public static class UserMessageRest {
        public UserMessageRest() {
            this(null, null, null);
        }

        public UserMessageRest(String userName, String userHash, String messageId) {
            this.userName = userName;
            this.userHash = userHash;
            this.messageId = messageId;
        }

        /**
         * NON_NULL inclusion drops userName from serialised output when it is null, so a body that
         * carries only a hash is written without it.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public String userName;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public String userHash;

        public String messageId;

    }
}
