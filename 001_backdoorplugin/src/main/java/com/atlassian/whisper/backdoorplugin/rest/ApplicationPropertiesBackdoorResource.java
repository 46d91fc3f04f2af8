/*
 * Exposes a single GET endpoint, reachable without login, that reports the host application's home
 * directory as an absolute path inside a small JSON-serialisable bean.
 */
package com.atlassian.whisper.backdoorplugin.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("applicationproperties")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class ApplicationPropertiesBackdoorResource {

    private final ApplicationProperties applicationProperties;

    @Inject
    public ApplicationPropertiesBackdoorResource(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @GET
    public PropertiesRest getProperties() {
        // getAbsolutePath resolves a relative home directory against the process working directory
        // before it is returned.
        return new PropertiesRest(applicationProperties.getHomeDirectory().getAbsolutePath());
    }

    // As a non-static inner class, each instance is tied to an enclosing resource instance. The
    // no-argument constructor leaves homeDirectory null.
    public class PropertiesRest {

        public PropertiesRest(String homeDirectory) {
            this.homeDirectory = homeDirectory;
        }

        public PropertiesRest() {
            this(null);
        }

        public String homeDirectory;

        public String getHomeDirectory() {
            return homeDirectory;
        }

        public void setHomeDirectory(String homeDirectory) {
            this.homeDirectory = homeDirectory;
        }
    }
}
