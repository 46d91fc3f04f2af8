/*
 * Keeps delivery messages, user-message links and signatures in three concurrent maps for the
 * in-memory profile. Messages are stored as Message objects holding the string form from
 * DeliveryMessageUtils and converted back on read; every message read goes through
 * getDeliveryMessageList, which attaches signatures and a combined digest from DigestCalculator.
 * Links are grouped per instance, and deleteMessage refuses while any link still names the
 * message, so links must be cleared first.
 */
package com.atlassian.whisper.delivery.impl.database.inmemory;

import com.atlassian.whisper.delivery.Profiles;
import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryMessageList;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.atlassian.whisper.delivery.api.DeliveryUserMessage;
import com.atlassian.whisper.delivery.api.DeliveryUserMessageList;
import com.atlassian.whisper.delivery.impl.Message;
import com.atlassian.whisper.delivery.impl.UserMessage;
import com.atlassian.whisper.delivery.impl.util.DeliveryMessageUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import static com.atlassian.whisper.delivery.impl.util.DigestCalculator.calculateMessagesCombinedDigest;
import static com.atlassian.whisper.delivery.impl.util.DigestCalculator.calculateUserMessagesCombinedDigest;
import static com.google.common.collect.Sets.newConcurrentHashSet;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

@Component
@Profile(Profiles.INMEMORY)
public class InMemoryDeliveryService implements DeliveryService {
    /**
     * Stored messages keyed by message id; addMessages replaces an entry whose id is already
     * present.
     */
    private final ConcurrentMap<String, Message> messageMap = new ConcurrentHashMap<>();

    /**
     * User-message links keyed by instance id; each value is a concurrent set, so links added to
     * one instance at the same time all land in it.
     */
    private final ConcurrentMap<String, Set<UserMessage>> userMessages = new ConcurrentHashMap<>();

    /**
     * Signatures keyed by message id; signMessage does not look at messageMap, so an entry can
     * exist for an id with no stored message.
     */
    private final ConcurrentMap<String, Set<String>> signatureMap = new ConcurrentHashMap<>();

    private final DeliveryMessageUtils deliveryMessageUtils;

    @Autowired
    public InMemoryDeliveryService(DeliveryMessageUtils deliveryMessageUtils) {
        this.deliveryMessageUtils = deliveryMessageUtils;
    }

    @Override
    public DeliveryMessageList getMessages() {
        Collection<Message> messages = messageMap.values();
        return getDeliveryMessageList(messages);
    }

    /**
     * Converts each Message back with DeliveryMessageUtils, gathers the signature sets of only
     * those ids that have any, and digests messages and signatures together. Empty input gives an
     * empty list and an empty signature map.
     */
    private DeliveryMessageList getDeliveryMessageList(Collection<Message> messages) {
        List<DeliveryMessage> deliveryMessages = messages.stream()
                .map(deliveryMessageUtils::deliveryMessageFromMessage)
                .collect(toList());

        Map<String, Set<String>> matchingSignatures = messages
                .stream()
                .map(Message::getMessageId)
                .distinct()
                .filter(id -> signatureMap.get(id) != null)
                .collect(toMap(
                        identity(),
                        signatureMap::get));
        return new DeliveryMessageList(
                deliveryMessages,
                matchingSignatures,
                calculateMessagesCombinedDigest(messages, matchingSignatures));
    }

    @Override
    public DeliveryMessageList getMessages(List<String> messageIds) {
        // Unknown ids are dropped and repeated ids collapse, so ["a", "a", "x"] with only "a"
        // stored yields one message.
        Set<Message> messages = messageIds
                .stream()
                .map(messageMap::get)
                .filter(Objects::nonNull)
                .collect(toSet());
        return getDeliveryMessageList(messages);
    }

    @Override
    public DeliveryMessageList getInstanceMessages(Set<String> instanceIds) {
        // Union over instances: a message linked to two of the requested instances appears once.
        Set<Message> messages = instanceIds.stream()
                .map(this::getInstanceMessages)
                .flatMap(List::stream)
                .collect(toSet());
        return getDeliveryMessageList(messages);
    }

    private List<Message> getInstanceMessages(String instanceId) {
        // An unknown instance reads as an empty set; links whose message id has no stored message
        // are skipped, since addDeliveryUsersForMessage accepts any id.
        return userMessages
                .getOrDefault(instanceId, newConcurrentHashSet())
                .stream()
                .map(UserMessage::getMessageId)
                .distinct()
                .map(messageMap::get)
                .filter(Objects::nonNull)
                .collect(toList());
    }

    @Override
    public DeliveryUserMessageList getInstanceUserMessages(Set<String> instanceIds) {
        // This local set shadows the userMessages field; both the DTOs and the digest are built
        // from it.
        Set<UserMessage> userMessages = instanceIds.stream()
                .map(this::getInstanceUserMessages)
                .flatMap(Set::stream)
                .collect(toSet());
        Set<DeliveryUserMessage> deliveryUserMessages = userMessages.stream()
                .map(userMessage -> new DeliveryUserMessage(userMessage.getMessageId(), userMessage.getUserId()))
                .collect(toSet());
        return new DeliveryUserMessageList(
                deliveryUserMessages,
                calculateUserMessagesCombinedDigest(userMessages));
    }

    private Set<UserMessage> getInstanceUserMessages(String instanceId) {
        // For a known instance this returns the live stored set, not a copy.
        return userMessages.getOrDefault(instanceId, newConcurrentHashSet());
    }

    @Override
    public void addMessages(List<DeliveryMessage> deliveryMessages) {
        // Collectors.toMap throws IllegalStateException if the list repeats an id, and then
        // nothing is stored; otherwise each message is turned into its string form before being
        // put.
        messageMap.putAll(deliveryMessages
                .stream()
                .collect(toMap(
                        DeliveryMessage::getId,
                        deliveryMessage -> new Message(
                                deliveryMessage.getId(),
                                deliveryMessageUtils.deliveryMessageToString(deliveryMessage)))));
    }

    @Override
    public Set<DeliveryUser> getDeliveryUsersForMessage(String messageId) {
        // Scans every instance's links, so the cost grows with all stored links; each matching
        // link gives one DeliveryUser.
        return userMessages.values().stream()
                .flatMap(Set::stream)
                .filter(userMessage -> userMessage.getMessageId().equals(messageId))
                .map(userMessage -> new DeliveryUser(userMessage.getInstanceId(), userMessage.getUserId()))
                .collect(toSet());
    }

    @Override
    public Set<String> getInstanceIdsForMessage(String messageId) {
        return getInstanceIdsForMessages(ImmutableSet.of(messageId));
    }

    private Set<String> getInstanceIdsForMessages(Set<String> changedMessageIds) {
        // Linear scan over all links, keeping the instance id of each link that points at any of
        // the given message ids.
        return userMessages.values().stream()
                .flatMap(Set::stream)
                .filter(userMessage -> changedMessageIds.contains(userMessage.getMessageId()))
                .map(UserMessage::getInstanceId)
                .collect(toSet());
    }

    @Override
    public void addDeliveryUsersForMessage(String messageId, List<DeliveryUser> deliveryUsers) {
        deliveryUsers.forEach(deliveryUser -> {
            // computeIfAbsent creates an instance's set atomically on its first link, so
            // concurrent callers add to the same set.
            Set<UserMessage> userMessages = this.userMessages.computeIfAbsent(deliveryUser.getInstanceId(), k -> newConcurrentHashSet());
            userMessages.add(new UserMessage(messageId, deliveryUser.getUserHash(), deliveryUser.getInstanceId()));
        });
    }

    @Override
    public void deleteAllMessages() {
        // Empties messages, links and signatures, leaving the same maps as a newly built service.
        messageMap.clear();
        userMessages.clear();
        signatureMap.clear();
    }

    @Override
    public void deleteMessage(String messageId) {
        // a message may only be deleted once no user message refers to it
        Preconditions.checkState(userMessages.values()
                .stream()
                .map(userMessages -> userMessages
                        .stream()
                        .map(UserMessage::getMessageId)
                        .collect(toSet()))
                .flatMap(Set::stream)
                .noneMatch(referencedMessageId -> referencedMessageId.equals(messageId)));
        // Reached only when Guava's checkState passed; the message's signatures go with it, and an
        // unknown id removes nothing.
        messageMap.remove(messageId);
        signatureMap.remove(messageId);
    }

    @Override
    public void clearInstanceUserMessages(String instanceId) {
        // Replaces rather than removes the entry, so the instance afterwards maps to an empty set;
        // an unknown instance gets a new empty entry.
        userMessages.put(instanceId, newConcurrentHashSet());
    }

    @Override
    public void signMessage(String messageId, String signature) {
        // computeIfAbsent hands back the stored set, so a concurrent signer does not lose its
        // signature to a second new set, nor a concurrent delete leave no set to add to.
        signatureMap.computeIfAbsent(messageId, k -> newConcurrentHashSet()).add(signature);
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(List<DeliveryMessage> messages) {
        // Messages without signatures map to a new empty HashSet, while stored ids get the live
        // set. A repeated id is merged with Sets.union, so two messages with id "a" give one entry
        // holding the signatures of "a".
        return messages.stream()
                .collect(toMap(
                        DeliveryMessage::getId,
                        message -> signatureMap.getOrDefault(message.getId(), Sets.newHashSet()),
                        Sets::union));
    }
}
