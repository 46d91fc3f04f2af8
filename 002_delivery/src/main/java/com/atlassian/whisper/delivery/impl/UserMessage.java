/*
 * Assigns a message to one user, named by the hash of its name, on one instance. Equality and
 * hashing cover all three fields. getDigest folds in the same three fields, so two equal objects
 * always give the same digest.
 */
package com.atlassian.whisper.delivery.impl;

import com.atlassian.whisper.delivery.impl.util.DigestCalculator;

import java.util.Objects;

/**
 * A message assigned to a user, by the hash of its name, on one instance.
 */
public class UserMessage {

    private final String messageId;
    /**
     * Holds the user's name hash rather than a plain name.
     */
    private final String userId;
    private final String instanceId;

    public UserMessage(String messageId, String userId, String instanceId) {
        this.messageId = messageId;
        this.userId = userId;
        this.instanceId = instanceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Changes with any of the three values.
     */
    public String getDigest() {
        // Each field is digested separately, the three digests are joined with ":", and the result
        // is digested again, so a change to any single field changes the input and so the result.
        return DigestCalculator.calculate(DigestCalculator.calculate(messageId) + ":"
                + DigestCalculator.calculate(userId) + ":" + DigestCalculator.calculate(instanceId));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserMessage that = (UserMessage) o;
        return Objects.equals(messageId, that.messageId)
                && Objects.equals(userId, that.userId)
                && Objects.equals(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, userId, instanceId);
    }
}
