/*
 * Immutable value holding the fields of one StreamHubPayload: a time string, sen, instance,
 * product, product version, server id and a list of message strings. Values are stored exactly as
 * given with no null checks, and the list is kept by reference, so later changes made by the
 * caller show through getMessages.
 */
package com.atlassian.whisper.delivery.api;

import java.util.List;

/**
 * This is a POJO for a {@code StreamHubPayload}.
 */
public class StreamHubPayload {
    private final String timeString;
    private final String sen;
    private final String instance;
    private final List<String> messages;
    private final String productVersion;
    private final String product;
    private final String serverId;

    public StreamHubPayload(String timeString, String sen, String instance, List<String> messages,  String productVersion, String product, String serverId) {
        this.timeString = timeString;
        this.sen = sen;
        this.instance = instance;
        this.messages = messages;
        this.productVersion = productVersion;
        this.product = product;
        this.serverId = serverId;
    }

    public String getTimeString() {
        return timeString;
    }

    public String getSen() {
        return sen;
    }

    public String getInstance() {
        return instance;
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Every string field is wrapped in single quotes, so an empty value shows as '' rather than
     * vanishing; the message list is printed with the list's own toString.
     */
    @Override
    public String toString() {
        return "StreamHubPayload{"
                + "timeString='" + timeString + '\''
                + ", sen='" + sen + '\''
                + ", instance='" + instance + '\''
                + ", messages=" + messages
                + ", productVersion='" + productVersion + '\''
                + ", product='" + product + '\''
                + ", serverId='" + serverId + '\''
                + '}';
    }
}
