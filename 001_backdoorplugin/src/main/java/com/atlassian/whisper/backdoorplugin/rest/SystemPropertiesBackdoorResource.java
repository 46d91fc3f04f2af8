/*
 * Each call goes straight to java.lang.System, so a value set here is visible to every component
 * in the same JVM, including the delivery endpoint that FetchBackdoorResource reads.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Used to read and set system properties using REST interface.
 */
@Path("systemproperties")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class SystemPropertiesBackdoorResource {

    @GET
    public StringRest getProperty(@QueryParam("propertyName") String propertyName) {
        // An unset property comes back as a StringRest holding null.
        return new StringRest(System.getProperty(propertyName));
    }

    @PUT
    public Response setProperty(@QueryParam("propertyName") String propertyName, @QueryParam("propertyValue") String propertyValue) {
        // System.setProperty throws NullPointerException for a null name or value and
        // IllegalArgumentException for an empty name, so a missing query parameter fails the
        // request.
        System.setProperty(propertyName, propertyValue);
        return Response.noContent().build();
    }
}
