/*
 * Reads, writes and clears per-user properties through the UserPropertyManager, naming each user
 * in the query string. Every method first turns the name into a UserKey through the user manager,
 * then passes it on with the key and value. Responses are plain text.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.whisper.plugin.api.UserPropertyManager;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("properties")
@Produces({MediaType.TEXT_PLAIN})
@AnonymousAllowed
public class PropertiesBackdoorResource {

    private final UserPropertyManager userPropertyManager;
    private final UserManager userManager;

    @Inject
    public PropertiesBackdoorResource(@ComponentImport UserPropertyManager userPropertyManager,
                                      @ComponentImport UserManager userManager) {
        this.userPropertyManager = userPropertyManager;
        this.userManager = userManager;
    }

    @GET
    public String getString(@QueryParam("username") String userName, @QueryParam("key") String key) {
        // The stored value is returned as the plain-text body, and the key is passed on exactly as
        // received.
        return userPropertyManager.getValue(getUserKey(userName), key);
    }

    @PUT
    public Response setString(@QueryParam("username") String userName, @QueryParam("key") String key, @QueryParam("value") String value) {
        // Key and value both come from the query string, so each call sets one key at a time.
        userPropertyManager.setValue(getUserKey(userName), key, value);
        return noContent();
    }

    @DELETE
    public Response clear(@QueryParam("username") String userName) {
        // Takes no key, unlike getString and setString; only the user is identified.
        userPropertyManager.clear(getUserKey(userName));
        return noContent();
    }

    private Response noContent() {
        return Response.noContent().build();
    }

    @Nullable
    private UserKey getUserKey(@QueryParam("username") String userName) {
        // A name the user manager cannot resolve gives a null profile. The resulting null key is
        // handed to the property manager as is.
        UserProfile userProfile = userManager.getUserProfile(userName);
        return userProfile != null ? userProfile.getUserKey() : null;
    }
}
