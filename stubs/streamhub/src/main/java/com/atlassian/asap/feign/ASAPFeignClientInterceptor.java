// Stand-in for the token library's client interceptor, which is not to be had here: see the README.
package com.atlassian.asap.feign;

import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;
import com.atlassian.asap.config.ASAPConfigurationProperties;

/**
 * Would sign each call of a client for the audience; no client here makes calls.
 */
public class ASAPFeignClientInterceptor {

    private final ASAPConfigurationProperties properties;
    private final String audience;
    private final AuthorizationHeaderGenerator authorizationHeaderGenerator;

    public ASAPFeignClientInterceptor(ASAPConfigurationProperties properties, String audience,
                                      AuthorizationHeaderGenerator authorizationHeaderGenerator) {
        this.properties = properties;
        this.audience = audience;
        this.authorizationHeaderGenerator = authorizationHeaderGenerator;
    }
}
