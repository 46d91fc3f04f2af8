/*
 * Spring configuration active only under the "inmemory" profile: it scans this package for
 * components and registers a DataSource bean built from FakeDataSource, so the in-memory delivery
 * service runs with no database.
 */
package com.atlassian.whisper.delivery.impl.inmemory;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(basePackageClasses=InMemoryConfig.class)
@Profile("inmemory")
public class InMemoryConfig {

    /** Supplies a stand-in data source so Spring skips data source auto-configuration */
    @Bean
    DataSource fakeDataSourceToSkipAutoConfiguration() {
        return new FakeDataSource();
    }


}
