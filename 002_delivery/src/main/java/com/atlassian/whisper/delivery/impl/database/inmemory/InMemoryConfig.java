/*
 * Spring configuration active only under the in-memory profile: it scans this package and the one
 * holding DeliveryMessageUtils for components, registers a FakeDataSource as the DataSource bean,
 * and supplies a plain ObjectMapper for JSON.
 */
package com.atlassian.whisper.delivery.impl.database.inmemory;

import com.atlassian.whisper.delivery.Profiles;
import com.atlassian.whisper.delivery.impl.util.DeliveryMessageUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(basePackageClasses = {InMemoryConfig.class, DeliveryMessageUtils.class})
@Profile(Profiles.INMEMORY)
public class InMemoryConfig {
    @Bean
    DataSource fakeDataSourceToSkipAutoConfiguration() {
        return new FakeDataSource();
    }

    @Bean
    public ObjectMapper jsonMapper() {
        return new ObjectMapper();
    }
}
