/*
 * Pairs a message id with a user's name hash. Equality and hashing use both public final fields,
 * so the same assignment given twice collapses to one element in a hash-based set.
 */
package com.atlassian.whisper.delivery.api;

import java.util.Objects;

/**
 * One message assigned to one user, by the hash of its name.
 */
public class DeliveryUserMessage {

    public final String messageId;
    public final String userHash;

    public DeliveryUserMessage(String messageId, String userHash) {
        this.messageId = messageId;
        this.userHash = userHash;
    }

    /**
     * Only the message id has a getter; callers read the user hash through its public field.
     */
    public String getMessageId() {
        return messageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeliveryUserMessage that = (DeliveryUserMessage) o;
        return Objects.equals(messageId, that.messageId) && Objects.equals(userHash, that.userHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, userHash);
    }
}
