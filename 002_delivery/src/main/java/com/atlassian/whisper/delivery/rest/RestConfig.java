package com.atlassian.whisper.delivery.rest;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package so the REST resources are registered as beans, and serves them with Jersey
 * under /api.
 */
@Configuration
@ComponentScan(basePackageClasses = RestConfig.class)
@ApplicationPath("/api")
public class RestConfig extends ResourceConfig
{
    public RestConfig()
    {
        register(DeliveryResource.class);
        register(TargetingResource.class);
        register(DeepCheckResource.class);
    }
}
