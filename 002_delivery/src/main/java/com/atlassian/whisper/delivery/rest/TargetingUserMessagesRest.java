/*
 * Pairs a message id with the delivery users it targets, and the constructor stores the given list
 * itself, so later changes to the caller's list show through here.
 */
package com.atlassian.whisper.delivery.rest;

import com.atlassian.whisper.delivery.api.DeliveryUser;

import java.util.List;

/**
 * Representation wrapper for a message id and a list of users.
 */
public class TargetingUserMessagesRest {

    public final String messageId;
    public final List<DeliveryUser> deliveryUsers;

    public TargetingUserMessagesRest(final String messageId, final List<DeliveryUser> deliveryUsers) {
        this.messageId = messageId;
        this.deliveryUsers = deliveryUsers;
    }

    /**
     * Builds an instance whose message id and user list are both null.
     */
    public TargetingUserMessagesRest() {
        this(null, null);
    }

    public String getMessageId() {
        return messageId;
    }

    public List<DeliveryUser> getDeliveryUsers() {
        return deliveryUsers;
    }

    @Override
    public String toString() {
        // A null field is rendered as the text "null".
        return "TargetingUserMessagesRest{" +
                "messageId='" + messageId + '\'' +
                ", deliveryUsers=" + deliveryUsers +
                '}';
    }
}
