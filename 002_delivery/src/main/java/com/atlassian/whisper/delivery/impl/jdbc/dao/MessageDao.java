/*
 * Contract for storing messages and their signatures: upserting messages, reading all or by id,
 * deleting one or all, and attaching signatures read back grouped by message id.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data Access Object of the Message table
 */
public interface MessageDao {

    void addMessages(Collection<Message> messages);

    List<Message> getMessages();

    List<Message> getMessages(Collection<String> messageIds);

    void deleteMessage(String messageId);

    void deleteMessages();

    void signMessage(String messageId, String signature);

    Map<String, Set<String>> getSignaturesForMessages(Collection<String> messageIds);
}
