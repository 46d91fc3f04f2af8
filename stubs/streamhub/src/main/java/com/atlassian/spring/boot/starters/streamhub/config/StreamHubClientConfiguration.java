// Stand-in for the event service client's configuration, which is not to be had here: see the README.
package com.atlassian.spring.boot.starters.streamhub.config;

import com.atlassian.spring.boot.starters.streamhub.swagger.api.SendAnEventApi;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.PostEventRecordResponse;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * There is no event service here: each event is logged and answered with a new random id.
 */
@Configuration
class StreamHubClientConfiguration {

    private static final Logger log = LoggerFactory.getLogger(StreamHubClientConfiguration.class);

    @Bean
    public SendAnEventApi streamHubClient() {
        return inputEventPayload -> {
            log.info("event {}: {}", inputEventPayload.getType(), inputEventPayload.getPayload());
            return new PostEventRecordResponse().eventId(UUID.randomUUID().toString());
        };
    }
}
