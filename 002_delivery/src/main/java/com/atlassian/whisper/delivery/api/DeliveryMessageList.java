/*
 * Result of a delivery read: the messages, their signatures keyed by message id, and one digest
 * covering both. The fields are final, but the list and map are stored and returned exactly as
 * passed, without copying.
 */
package com.atlassian.whisper.delivery.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeliveryMessageList {

    private final List<DeliveryMessage> messages;

    private final Map<String, Set<String>> signatures;

    private final String combinedDigest;

    public DeliveryMessageList(
            List<DeliveryMessage> messages,
            Map<String, Set<String>> signatures,
            String combinedDigest) {
        this.messages = messages;
        this.signatures = signatures;
        this.combinedDigest = combinedDigest;
    }

    public List<DeliveryMessage> getMessages() {
        return messages;
    }

    public Map<String, Set<String>> getSignatures() {
        return signatures;
    }

    public String getCombinedDigest() {
        return combinedDigest;
    }
}
