/*
 * Keeps an in-memory store of messages, keyed first by username and then by message id, and
 * exports it as a service that serves as a messages provider. Writers add or remove entries per
 * user, and the read methods work on the same nested concurrent maps, so reads and writes can run
 * on different threads without outside locking. Nothing is persisted, and clear drops every user's
 * messages at once.
 */
package com.atlassian.whisper.backdoorplugin.reference;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.whisper.plugin.api.Message;
import com.atlassian.whisper.plugin.api.MessagesProvider;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.inject.Named;

@Named
@ExportAsService
public class ReferenceMessagesManager implements MessagesProvider {

    /**
     * The outer key is the username and the inner key is the message id. An inner map can stay
     * present but empty after removals, which is why hasMessages checks for emptiness rather than
     * presence.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, Message>> messages = new ConcurrentHashMap<>();

    @Override
    public Set<Message> getMessagesForUser(UserProfile user) {
        Map<String, Message> userMessages = messages.get(user.getUsername());
        // Returns a snapshot copy, so later additions do not show up in the caller's set. An
        // unknown user gets an empty set.
        return userMessages != null ? ImmutableSet.copyOf(userMessages.values()) : ImmutableSet.of();
    }

    @Override
    public Set<Message> getMessages() {
        // Flattens every user's messages into one set. Duplicates across users collapse according
        // to Message equality.
        return messages.values().stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean hasMessages() {
        return messages.values().stream().anyMatch(userMessages -> !userMessages.isEmpty());
    }

    @Override
    public boolean hasMessages(UserProfile user) {
        Map<String, Message> userMessages = messages.get(user.getUsername());
        return userMessages != null && !userMessages.isEmpty();
    }

    public void addMessage(String username, Message message) {
        // compute runs atomically per username, so two concurrent first additions for the same
        // user share one inner map instead of one replacing the other.
        messages.compute(username, (key, userMessages) -> {
            if (userMessages == null) {
                userMessages = new ConcurrentHashMap<>();
            }
            // putIfAbsent keeps the first message stored under an id, so adding another message
            // with the same id for the same user is ignored.
            userMessages.putIfAbsent(message.getId(), message);
            return userMessages;
        });
    }

    public void removeMessage(String username, String messageId) {
        // Unknown users and unknown ids are ignored silently. The inner map stays in place even
        // when it becomes empty.
        Map<String, Message> userMessages = messages.get(username);
        if (userMessages != null) {
            userMessages.remove(messageId);
        }
    }

    public void clear() {
        messages.clear();
    }
}
