/*
 * Storage contract for message content and its signatures, with messages keyed by id;
 * JdbcMessageDao implements it over JDBC.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

import com.atlassian.whisper.delivery.impl.Message;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MessageDao {

    void addMessages(Collection<Message> messages);

    List<Message> getMessages();

    List<Message> getMessages(Collection<String> messageIds);

    void deleteMessage(String messageId);

    void deleteMessages();

    void signMessage(String messageId, String signature);

    /**
     * The result maps each message id to its set of signatures.
     */
    Map<String, Set<String>> getSignaturesForMessages(Collection<String> messageIds);

}
