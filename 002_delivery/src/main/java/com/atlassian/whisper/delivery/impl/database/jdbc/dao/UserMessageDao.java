package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.atlassian.whisper.delivery.impl.UserMessage;

import java.util.List;
import java.util.Set;

/**
 * Links users and instances to messages through the user_message table.
 */
public interface UserMessageDao {

    /**
     * Associate batch of this users with their messages.
     */
    void addUserMessages(List<UserMessage> userMessages);

    /**
     * Return all user messages for a set of instances.
     */
    List<UserMessage> getUserMessages(Set<String> instances);

    /**
     * Return messages ids for a set of instances.
     */
    Set<String> getMessagesIds(Set<String> instances);

    /**
     * Return all instances for a message
     */
    Set<String> getInstanceIds(String messageId);

    /**
     * Return all users for a message
     */
    Set<DeliveryUser> getUsers(String messageId);

    /**
     * Delete all user messages
     */
    void deleteUserMessages();

    /**
     * Delete all user messages for a specific instance
     */
    void deleteUserMessages(String instanceId);

}
