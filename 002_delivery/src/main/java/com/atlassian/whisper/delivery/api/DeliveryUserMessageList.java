/*
 * Result of a per-instance user-message read: the message-to-user links and a digest computed over
 * them, with the set kept as passed, not copied.
 */
package com.atlassian.whisper.delivery.api;

import java.util.Set;

public class DeliveryUserMessageList {

    private final Set<DeliveryUserMessage> userMessages;

    private final String combinedDigest;

    public DeliveryUserMessageList(Set<DeliveryUserMessage> userMessages, String combinedDigest) {
        this.userMessages = userMessages;
        this.combinedDigest = combinedDigest;
    }

    public Set<DeliveryUserMessage> getUserMessages() {
        return userMessages;
    }

    public String getCombinedDigest() {
        return combinedDigest;
    }
}
