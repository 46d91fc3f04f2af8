/*
 * Spring configuration for the "jdbc" profile; it scans this package for components and supplies
 * the ObjectMapper that JdbcDeliveryService uses to store messages as JSON text.
 */
package com.atlassian.whisper.delivery.impl.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(basePackageClasses = JdbcConfig.class)
@Profile("jdbc")
public class JdbcConfig {

    @Bean
    public ObjectMapper jsonMapper() {
        return new ObjectMapper();
    }
}
