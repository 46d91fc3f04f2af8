/*
 * Gives REST endpoints that drive the message fetching machinery: trigger one fetch, switch the
 * feature on or off through a dark feature flag, schedule or unschedule the periodic job, read or
 * replace the delivery endpoint system property, and drop stored ETags. Each action delegates to
 * an injected service or to JVM-wide state, so its effect applies to every user and lasts until it
 * is reversed.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.whisper.plugin.api.FetchScheduler;
import com.atlassian.whisper.plugin.api.MessageFetchService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("fetch")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class FetchBackdoorResource {

    private final MessageFetchService fetchService;
    private final FetchScheduler fetchScheduler;
    private final DarkFeatureManager darkFeatureManager;
    private final PluginSettings pluginSettings;

    // Prefix of the global plugin-settings keys that hold ETags. resetCache appends ":messages"
    // and ":usermessages" to it.
    public static final String ETAG_PREFIX = "com.atlassian.whisper.plugin:ETag";

    @Inject
    public FetchBackdoorResource(@ComponentImport MessageFetchService fetchService,
                                 @ComponentImport FetchScheduler fetchScheduler,
                                 @ComponentImport DarkFeatureManager darkFeatureManager,
                                 @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.fetchService = fetchService;
        this.fetchScheduler = fetchScheduler;
        this.darkFeatureManager = darkFeatureManager;
        // The global settings object is created once here and reused by resetCache.
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    @POST
    public Response execute() {
        // A successful fetch answers 204 No Content. A false result from the fetch service becomes
        // a 500 with no body.
        if (fetchService.fetch()) {
            return Response.noContent().build();
        }
        return Response.serverError().build();
    }

    @POST
    @Path("enable")
    public Response enable() {
        // The flag is inverted: switching "whisper.disabled" on for everyone turns the feature
        // off, so enabling the feature means disabling that flag.
        darkFeatureManager.disableFeatureForAllUsers("whisper.disabled");
        return Response.noContent().build();
    }

    @POST
    @Path("disable")
    public Response disable() {
        darkFeatureManager.enableFeatureForAllUsers("whisper.disabled");
        return Response.noContent().build();
    }


    @POST
    @Path("enableJob")
    public Response enableJob() {
        fetchScheduler.schedule();
        return Response.noContent().build();
    }

    @POST
    @Path("disableJob")
    public Response disableJob() {
        fetchScheduler.unschedule();
        return Response.noContent().build();
    }

    @GET
    @Path("url")
    public StringRest getFetchUrl() {
        // Reads the JVM-wide property. The response holds null when the property is unset.
        String url =  System.getProperty("atlassian.whisper.delivery.endpoint");
        return new StringRest(url);
    }

    @PUT
    @Path("url")
    public void setFetchUrl(@QueryParam("url") String url) {
        // A request without the url query parameter removes the property instead of setting it,
        // which returns it to the unset state.
        if (url == null) {
            System.clearProperty("atlassian.whisper.delivery.endpoint");
        } else {
            System.setProperty("atlassian.whisper.delivery.endpoint", url);
        }
    }

    @POST
    @Path("resetCache")
    public Response resetCache() {
        // Remove the stored ETags.
        pluginSettings.remove(String.format("%s:messages", ETAG_PREFIX));
        // The first key resolves to com.atlassian.whisper.plugin:ETag:messages, and this one to
        // com.atlassian.whisper.plugin:ETag:usermessages.
        pluginSettings.remove(String.format("%s:usermessages", ETAG_PREFIX));
        return Response.noContent().build();
    }

}
