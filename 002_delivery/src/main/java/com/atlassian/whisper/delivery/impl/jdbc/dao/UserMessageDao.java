/*
 * Contract for the user_message links between messages, users and instances: batch insert, lookups
 * by instance ids or by a message id, and deleting all links or one instance's.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import com.atlassian.whisper.delivery.api.DeliveryUser;

import java.util.List;
import java.util.Set;

/**
 * Data Access Object of the UserMessage table
 */
public interface UserMessageDao {
    void addUserMessages(List<UserMessage> userMessages);

    List<UserMessage> getUserMessages(Set<String> instanceId);

    Set<String> getMessagesIds(Set<String> instanceIds);

    Set<String> getInstanceIds(String messageId);

    Set<DeliveryUser> getUsers(String messageId);

    void deleteUserMessages();

    void deleteUserMessages(String instanceId);
}
