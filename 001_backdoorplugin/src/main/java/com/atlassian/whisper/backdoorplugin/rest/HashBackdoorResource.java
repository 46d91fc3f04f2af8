/*
 * Exposes the hash calculator through two GET endpoints, reachable without login. One returns the
 * hash for a given username and the other the hash for the whole instance, each wrapped in a
 * StringRest for JSON output.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.whisper.plugin.api.HashCalculator;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("hash")
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class HashBackdoorResource {

    private final HashCalculator hashCalculator;

    @Inject
    public HashBackdoorResource(@ComponentImport HashCalculator hashCalculator) {
        this.hashCalculator = hashCalculator;
    }

    @GET
    @Path("user/{userName}")
    public StringRest userHash(@PathParam("userName") String userName) {
        // The username from the path is passed on as is. It is the same input that
        // MessagesBackdoorResource hashes when no explicit hash is supplied.
        String userHash = hashCalculator.calculateUserHash(userName);
        return new StringRest(userHash);
    }

    @GET
    @Path("instance")
    public StringRest instanceHash() {
        String instanceHash = hashCalculator.calculateInstanceHash();
        return new StringRest(instanceHash);
    }

}
