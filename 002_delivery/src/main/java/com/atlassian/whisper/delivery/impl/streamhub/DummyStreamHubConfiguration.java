/*
 * Registers a no-op SendAnEventApi bean only when the property streamhub.client.generate-client is
 * exactly "false". Because matchIfMissing is false, an absent property leaves this configuration
 * off and the real client configuration on.
 */
package com.atlassian.whisper.delivery.impl.streamhub;

import com.atlassian.spring.boot.starters.streamhub.swagger.api.SendAnEventApi;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.InputEventPayload;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.PostEventRecordResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "streamhub.client", name = "generate-client", havingValue = "false", matchIfMissing = false)
class DummyStreamHubConfiguration
{
    private static final Logger log = LoggerFactory.getLogger(DummyStreamHubConfiguration.class);

    @Bean
    public SendAnEventApi dummyStreamHubClient() {
        return new SendAnEventApi() {
            @Override
            public PostEventRecordResponse postEventRecord(InputEventPayload inputEventPayload) {
                log.info("This fake client does not produce to Streamhub. Follow README.md for instructions on setting up SH.");
                // Nothing is sent anywhere. Each call logs and returns a freshly built, empty
                // response object, so callers that read fields from the response still get an
                // object to read.
                return new PostEventRecordResponse();
            }
        };
    }
}
