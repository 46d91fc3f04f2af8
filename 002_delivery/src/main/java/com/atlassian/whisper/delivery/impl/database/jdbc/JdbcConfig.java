/*
 * Spring configuration, active only under the profile named by Profiles.JDBC, that scans this
 * package and the one holding DeliveryMessageUtils for components and supplies a Jackson
 * ObjectMapper bean.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc;

import com.atlassian.whisper.delivery.Profiles;
import com.atlassian.whisper.delivery.impl.util.DeliveryMessageUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(basePackageClasses = {JdbcConfig.class, DeliveryMessageUtils.class})
@Profile(Profiles.JDBC)
public class JdbcConfig {

    // Default settings, with no modules registered.
    @Bean
    public ObjectMapper jsonMapper() {
        return new ObjectMapper();
    }
}
