/*
 * When streamhub.client.generate-client is "true" or absent, this configuration enables ASAP
 * client security and the generated event client, and adds an auth interceptor for that client's
 * calls. Any other value turns it off. With "false" the no-op configuration takes over, while an
 * unrelated value such as "yes" enables neither.
 */
package com.atlassian.whisper.delivery.impl.streamhub;

import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;
import com.atlassian.asap.config.ASAPConfigurationProperties;
import com.atlassian.asap.config.EnableASAPClientSecurity;
import com.atlassian.asap.feign.ASAPFeignClientInterceptor;
import com.atlassian.spring.boot.starters.streamhub.config.EnableStreamHubClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "streamhub.client", name = "generate-client", havingValue = "true", matchIfMissing = true)
@EnableASAPClientSecurity
@EnableStreamHubClient
class RealStreamHubConfiguration
{
    //needed for streamhub apis
    @Bean
    @Qualifier("stream-hub")
    ASAPFeignClientInterceptor streamHubAsapInterceptor(@Autowired ASAPConfigurationProperties asapConfigurationProperties,
                                                       @Autowired AuthorizationHeaderGenerator authorizationHeaderGenerator) {
        // The interceptor is built from the shared ASAP settings and header generator, bound to
        // the fixed "streamhub-api" value.
        return new ASAPFeignClientInterceptor(asapConfigurationProperties, "streamhub-api", authorizationHeaderGenerator);
    }
}
