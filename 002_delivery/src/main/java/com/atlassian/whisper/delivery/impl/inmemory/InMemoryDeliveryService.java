/*
 * Keeps all delivery state in concurrent maps for the "inmemory" profile: messages by id,
 * per-instance maps from user hash to message ids, and per-message signature sets. addMessages,
 * addDeliveryUsersForMessage, clearInstanceUserMessages, signMessage and deleteAllMessages stamp a
 * shared Date on the affected instance ids in lastModified. getOrUpdateLastModified reads that map
 * and seeds it on the first request. The instances affected by a message are found by scanning the
 * user assignments, so a message must have users attached before changes to it move any instance's
 * timestamp.
 */
package com.atlassian.whisper.delivery.impl.inmemory;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.atlassian.whisper.delivery.api.DeliveryUserMessage;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("inmemory")
public class InMemoryDeliveryService implements DeliveryService {

    private static final Logger log = LoggerFactory.getLogger(DeliveryService.class);
    private final ConcurrentMap<String, DeliveryMessage> messageMap = new ConcurrentHashMap<>();
    /**
     * Instance id to (user hash to ids of the messages assigned to that user), filled by
     * addDeliveryUsersForMessage.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, Set<String>>> userMessages = new ConcurrentHashMap<>();
    /**
     * Message id to the signatures added through signMessage.
     */
    private final ConcurrentMap<String, Set<String>> signatureMap = new ConcurrentHashMap<>();
    /**
     * Instance id to the time of its last relevant change; getOrUpdateLastModified reads it.
     */
    private ConcurrentMap<String, Date> lastModified = new ConcurrentHashMap<>();

    @Override
    public Date getOrUpdateLastModified(String instanceId) {
        // The first call for an unknown instance stores the current time and returns it; later
        // calls return the stored Date until a write replaces it.
        return lastModified.computeIfAbsent(instanceId, hash -> new Date());
    }

    /**
     * Every id in one call receives the same Date object; an empty collection changes nothing.
     */
    private void updateLastModified(Collection<String> instanceIds) {
        Date currentDate = new Date();
        for(String instanceId : instanceIds) {
            lastModified.put(instanceId, currentDate);
        }
    }

    @Override
    public List<DeliveryMessage> getMessages() {
        // Returns a snapshot copy, so later writes do not change the returned list.
        return ImmutableList.copyOf(messageMap.values());
    }

    @Override
    public List<DeliveryMessage> getMessages(List<String> messageIds) {
        // Keeps the input order and size; an id with no stored message yields a null element.
        return messageIds.stream().map(messageMap::get).collect(Collectors.toList());
    }

    @Override
    public List<DeliveryMessage> getInstanceMessages(Set<String> instanceIds) {
        // A message reached through several instances appears once, by DeliveryMessage equality.
        return instanceIds.stream()
                .map(this::getInstanceMessages)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    private List<DeliveryMessage> getInstanceMessages(String instanceId) {
        // getOrDefault does not insert, so querying an unknown instance leaves userMessages
        // unchanged and yields an empty list.
        Collection<Set<String>> userMessageIds = userMessages.getOrDefault(instanceId, Maps.newConcurrentMap()).values();

        // A message id held by several users is looked up once; ids with no stored message are
        // dropped by the null filter. For example, users {u1:[m1,m2], u2:[m1]} with only m1 stored
        // give [m1].
        return userMessageIds.stream()
                .flatMap(Collection::stream)
                .distinct()
                .map(messageMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    @Override
    public List<DeliveryUserMessage> getInstanceUserMessages(Set<String> instanceIds) {
        return instanceIds.stream()
                .map(this::getInstanceUserMessages)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    private List<DeliveryUserMessage> getInstanceUserMessages(String instanceId) {
        // Emits one pair per user and message. For example, u1 holding {m1,m2} yields (m1,u1) and
        // (m1,u2)… rather (m1,u1) and (m2,u1).
        return userMessages.getOrDefault(instanceId, Maps.newConcurrentMap()).entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(messageId -> new DeliveryUserMessage(messageId, entry.getKey())))
                .collect(Collectors.toList());
    }

    @Override
    public void addMessages(List<DeliveryMessage> deliveryMessages) {
        // toMap throws IllegalStateException if one call contains the same id twice, before
        // anything is stored; ids already present are replaced.
        messageMap.putAll(deliveryMessages.stream().collect(Collectors.toMap(DeliveryMessage::getId, Function.identity())));
        Set<String> changedMessageIds = deliveryMessages.stream().map(DeliveryMessage::getId).collect(Collectors.toSet());
        // Only instances that already have users holding these ids get a new timestamp; a
        // brand-new message with no users moves no timestamp.
        updateLastModified(getInstanceIdsForMessages(changedMessageIds));
    }

    @Override
    public Set<DeliveryUser> getDeliveryUsersForMessage(String messageId) {
        return userMessages.entrySet().stream()
                .flatMap(instanceUserMessageEntry -> {
                    String instanceId = instanceUserMessageEntry.getKey();
                    ConcurrentMap<String, Set<String>> instanceUserMessageMap = instanceUserMessageEntry.getValue();
                    return instanceUserMessageMap
                            .entrySet()
                            .stream()
                            .filter(entry -> entry.getValue().contains(messageId))
                            .map(entry -> new DeliveryUser(instanceId, entry.getKey()));
                })
                .collect(Collectors.toSet());
    }

    @Override
    public Set<String> getInstanceIdsForMessage(String messageId) {
        return getInstanceIdsForMessages(ImmutableSet.of(messageId));
    }

    private Set<String> getInstanceIdsForMessages(Set<String> changedMessageIds) {
        return userMessages.entrySet().stream()
                .flatMap(instanceUserMessageEntry -> {
                    String instanceId = instanceUserMessageEntry.getKey();
                    ConcurrentMap<String, Set<String>> instanceUserMessageMap = instanceUserMessageEntry.getValue();

                    boolean containsMessage = instanceUserMessageMap
                            .values()
                            .stream()
                            .flatMap(Collection::stream)
                            .anyMatch(changedMessageIds::contains);

                    // anyMatch stops at the first assigned id found in the change set.
                    return containsMessage ? Stream.of(instanceId) : Stream.empty();
                })
                .collect(Collectors.toSet());
    }

    @Override
    public void addDeliveryUsersForMessage(String messageId, List<DeliveryUser> deliveryUsers) {
        for(DeliveryUser deliveryUser : deliveryUsers) {
            // Creates the instance map and the user's set on demand; the set ignores a message id
            // that is already present.
            getUserMessagesForInstance(deliveryUser.getInstanceId())
                    .computeIfAbsent(deliveryUser.getUserHash(), key -> new CopyOnWriteArraySet<>())
                    .add(messageId);
        }
        // Only the instances named by the given users are stamped; an empty list stamps none.
        updateLastModified(deliveryUsers.stream().map(DeliveryUser::getInstanceId).collect(Collectors.toSet()));
    }

    private ConcurrentMap<String, Set<String>> getUserMessagesForInstance(String instanceId) {
        return userMessages.computeIfAbsent(instanceId, key -> Maps.newConcurrentMap());
    }

    @Override
    public void deleteAllMessages() {
        messageMap.clear();
        userMessages.clear();
        signatureMap.clear();
        // Keys are copied before updating; every known instance stays in lastModified with a fresh
        // time rather than being removed.
        updateLastModified(ImmutableList.copyOf(lastModified.keySet()));
    }

    @Override
    public void deleteMessage(String messageId) {
        // Throws IllegalStateException while any user on any instance still holds the message, so
        // clearInstanceUserMessages must come first. This method updates no timestamp.
        Preconditions.checkState(!userMessages.values().stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .anyMatch(messageIds -> messageIds.contains(messageId)));
        messageMap.remove(messageId);
        signatureMap.remove(messageId);
    }

    @Override
    public void clearInstanceUserMessages(String instanceId) {
        // getUserMessagesForInstance creates the entry if absent, so clearing an unknown instance
        // registers it with an empty map.
        getUserMessagesForInstance(instanceId).clear();
        updateLastModified(ImmutableList.of(instanceId));
    }

    @Override
    public void signMessage(String messageId, String signature) {
        // computeIfAbsent keeps a concurrently created set instead of replacing it, and hands it back
        // even if the entry is removed concurrently.
        signatureMap.computeIfAbsent(messageId, k -> Sets.newConcurrentHashSet()).add(signature);
        // Stamps every instance known in lastModified, not only those whose users hold the
        // message.
        updateLastModified(ImmutableList.copyOf(lastModified.keySet()));
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(List<DeliveryMessage> messages) {
        // If the same message appears twice in the list, Sets::union merges the values instead of
        // toMap throwing; unsigned messages map to an empty set.
        return messages.stream().collect(Collectors.toMap(
                DeliveryMessage::getId,
                message -> signatureMap.getOrDefault(message.getId(), Sets.newHashSet()),
                Sets::union
        ));
    }
}
