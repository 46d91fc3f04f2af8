// Stand-in for the token library's configuration, which is not to be had here: see the README.
package com.atlassian.asap.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers the token library's settings and header generator as beans.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(ASAPClientConfiguration.class)
public @interface EnableASAPClientSecurity {
}
