// Stand-in for the token library's header generator, which is not to be had here: see the README.
package com.atlassian.asap.api.client.http;

/**
 * Makes the authorization headers of outgoing calls; nothing here calls it.
 */
public interface AuthorizationHeaderGenerator {
}
