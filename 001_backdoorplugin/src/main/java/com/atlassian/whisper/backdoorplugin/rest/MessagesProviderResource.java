/*
 * Drives the reference messages provider over REST. Messages are added or removed per username in
 * the in-memory ReferenceMessagesManager, the whole store can be cleared, and the provider's
 * plugin module can be switched on or off through the plugin controller. Because the manager is
 * injected directly, this resource writes into the same store that ReferenceMessagesProvider
 * reads.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.whisper.backdoorplugin.reference.ReferenceMessagesManager;
import com.atlassian.whisper.plugin.api.Message;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("provider")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class MessagesProviderResource {

    // Full module key: the plugin key, then the module key after the colon. It identifies the
    // reference provider module that enable and disable toggle.
    static final String PROVIDER_MODULE_KEY = "com.atlassian.whisper.atlassian-whisper-backdoor-plugin:reference-messages-provider";

    final ReferenceMessagesManager manager;
    final PluginController pluginController;

    @Inject
    public MessagesProviderResource(ReferenceMessagesManager manager,
                                    @ComponentImport PluginController pluginController) {
        this.manager = manager;
        this.pluginController = pluginController;
    }

    @POST
    @Path("message")
    public Response addMessage(@QueryParam("username") String username, MessagesBackdoorResource.MessageRest messageRest) {
        // The username comes from the query string, and the body uses the same MessageRest shape
        // as MessagesBackdoorResource. A missing username reaches the manager as null, and the
        // ConcurrentHashMap there throws NullPointerException for a null key.
        manager.addMessage(username, new Message(messageRest.id, messageRest.content));
        return noContent();
    }

    @DELETE
    @Path("message/{messageId}")
    public Response removeMessage(@QueryParam("username") String username, @PathParam("messageId") String messageId) {
        manager.removeMessage(username, messageId);
        return noContent();
    }

    @DELETE
    @Path("message")
    public Response clear() {
        manager.clear();
        return noContent();
    }

    @GET
    @Path("enable")
    public Response enable() {
        // Enabling or disabling only toggles the module; the messages already held by the manager
        // are kept either way.
        pluginController.enablePluginModule(PROVIDER_MODULE_KEY);
        return noContent();
    }

    @GET
    @Path("disable")
    public Response disable() {
        pluginController.disablePluginModule(PROVIDER_MODULE_KEY);
        return noContent();
    }

    private Response noContent() {
        return Response.noContent().build();
    }
}
