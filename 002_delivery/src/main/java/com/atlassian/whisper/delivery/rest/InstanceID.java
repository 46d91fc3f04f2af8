package com.atlassian.whisper.delivery.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A collection of ids referring to the ID of an instance.
 *
 * <p>
 *     Every instance id has an optional <em>prefix</em>, applied by {@link #encode(String)}, and
 *     a <em>query param</em> it is read from.
 * </p>
 */
public enum InstanceID {
    /**
     * INSTANCE_HASH has no prefix, so its values pass through unchanged; every other ID is written
     * as "prefix:value", e.g. a server query value "abc" becomes "sv:abc".
     */
    INSTANCE_HASH(null, "instancehash"),
    SERVER_ID("sv", "server"),
    SEN("sn", "sen"),
    PLATFORM("pl", "platform"),
    VERSION("pv", "version"),
    WHISPER_VERSION("wv", "whisperVersion");

    private final String prefix; // when null, the value is used exactly as provided
    private final String queryParam; // the query param that matches this ID

    InstanceID(final String prefix, final String queryParam) {
        this.prefix = prefix;
        this.queryParam = queryParam;
    }

    public String getQueryParam() {
        return queryParam;
    }

    public String encode(final String value) {
        // A null value still gets a prefix and becomes the text "null", e.g. "sv:null" for
        // SERVER_ID.
        return prefix != null ? String.format("%s:%s", prefix, value) : value;
    }

    /**
     * Returns all the instance ids that are present in the query params
     * @param queryParams a multimap of query params
     * @return all the instance ids that are present in the query params
     */
    public static Set<String> getInstanceIds(final MultivaluedMap<String, String> queryParams) {

        // Every value of a repeated query param is kept, and identical encoded strings collapse
        // into one entry; absent params add nothing, so no matching params give an empty set.
        return ImmutableSet.copyOf(Arrays.stream(values())
                .filter(instanceID -> queryParams.containsKey(instanceID.getQueryParam()))
                .flatMap(instanceID -> queryParams.get(instanceID.getQueryParam()).stream()
                        .map(instanceID::encode))
                .collect(Collectors.toSet()));
    }

}
