// Stand-in for the host product's API, which is not to be had here: see the README.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a resource that callers may use without logging in.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AnonymousAllowed {
}
