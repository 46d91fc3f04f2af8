// Stand-in for the event service client's configuration, which is not to be had here: see the README.
package com.atlassian.spring.boot.starters.streamhub.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers a {@code SendAnEventApi} bean that logs each event instead of sending it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(StreamHubClientConfiguration.class)
public @interface EnableStreamHubClient {
}
