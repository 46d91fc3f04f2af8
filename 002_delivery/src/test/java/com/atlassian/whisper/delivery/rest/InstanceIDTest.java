/*
 * Checks how delivery query parameters become instance ids.
 */
package com.atlassian.whisper.delivery.rest;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class InstanceIDTest {

    @Test
    void onlyTheInstanceHashIsReadWithoutAPrefix() {
        final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        queryParams.add("instancehash", "abc");
        queryParams.add("server", "abc");
        queryParams.add("sen", "s1");
        queryParams.add("sen", "s2");
        queryParams.add("platform", "server");
        queryParams.add("version", "8.0");
        queryParams.add("whisperVersion", "1.2");
        queryParams.add("unknown", "ignored");

        // instancehash is used as given; server, sen, platform, version and whisperVersion get the
        // prefixes sv:, sn:, pl:, pv: and wv:, with each sen value taken separately. Unknown
        // parameters are dropped, and "abc" and "sv:abc" stay distinct.
        assertThat(InstanceID.getInstanceIds(queryParams))
                .containsExactlyInAnyOrder("abc", "sv:abc", "sn:s1", "sn:s2", "pl:server", "pv:8.0", "wv:1.2");
        assertThat(InstanceID.getInstanceIds(new MultivaluedHashMap<>())).isEmpty();
    }
}
