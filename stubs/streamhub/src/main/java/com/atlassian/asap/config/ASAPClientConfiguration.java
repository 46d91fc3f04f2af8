// Stand-in for the token library's configuration, which is not to be had here: see the README.
package com.atlassian.asap.config;

import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class ASAPClientConfiguration {

    @Bean
    public ASAPConfigurationProperties asapConfigurationProperties() {
        return new ASAPConfigurationProperties();
    }

    @Bean
    public AuthorizationHeaderGenerator authorizationHeaderGenerator() {
        return new AuthorizationHeaderGenerator() {
        };
    }
}
