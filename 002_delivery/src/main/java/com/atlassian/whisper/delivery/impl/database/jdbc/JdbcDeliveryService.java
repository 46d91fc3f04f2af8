/*
 * Implements the delivery service on two DAOs. One stores message content as strings along with
 * their signatures, and the other links messages to users and instances. DeliveryMessageUtils
 * serializes incoming DeliveryMessage objects to strings for storage and parses them back on read,
 * so both directions must use the same format. Reads bundle parsed messages, their signature map
 * and a DigestCalculator digest into one result. Lookups by instance first resolve message ids in
 * the link table and then load those messages.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc;

import com.atlassian.whisper.delivery.Profiles;
import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryMessageList;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.atlassian.whisper.delivery.api.DeliveryUserMessage;
import com.atlassian.whisper.delivery.api.DeliveryUserMessageList;
import com.atlassian.whisper.delivery.impl.Message;
import com.atlassian.whisper.delivery.impl.UserMessage;
import com.atlassian.whisper.delivery.impl.database.jdbc.dao.MessageDao;
import com.atlassian.whisper.delivery.impl.database.jdbc.dao.UserMessageDao;
import com.atlassian.whisper.delivery.impl.util.DeliveryMessageUtils;
import com.atlassian.whisper.delivery.impl.util.DigestCalculator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Puts every public method in a Spring transaction when it is called through the bean, so
 * multi-step methods such as deleteAllMessages, or the check-then-delete in deleteMessage, commit
 * or roll back together.
 */
@Transactional
@Component
@Profile(Profiles.JDBC)
public class JdbcDeliveryService implements DeliveryService {

    private final MessageDao messageDao;
    private final UserMessageDao userMessageDao;
    private final DeliveryMessageUtils deliveryMessageUtils;

    @Autowired
    public JdbcDeliveryService(MessageDao messageDao, UserMessageDao userMessageDao,
                               DeliveryMessageUtils deliveryMessageUtils) {
        this.messageDao = messageDao;
        this.userMessageDao = userMessageDao;
        this.deliveryMessageUtils = deliveryMessageUtils;
    }

    @Override
    public DeliveryMessageList getInstanceMessages(Set<String> instanceIds) {
        // An empty instance set is passed straight to the DAO, which answers it with no ids.
        Set<String> messagesIds = userMessageDao.getMessagesIds(instanceIds);
        return getMessages(messagesIds.stream().collect(Collectors.toList()));
    }

    @Override
    public DeliveryMessageList getMessages(List<String> messagesIds) {
        // Returns without any DAO call but still computes a digest over empty inputs, so the
        // result has the same shape as a non-empty one.
        if (messagesIds.isEmpty()) {
            return new DeliveryMessageList(ImmutableList.of(), ImmutableMap.of(),
                    DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(), ImmutableMap.of()));
        }
        // Messages and signatures come from separate queries. Ids with no stored row are simply
        // absent from the list, and ids with no signature are absent from the map.
        List<Message> messages = messageDao.getMessages(messagesIds);
        Map<String, Set<String>> signatures = messageDao.getSignaturesForMessages(messagesIds);
        return new DeliveryMessageList(asDeliveryMessages(messages), signatures,
                DigestCalculator.calculateMessagesCombinedDigest(messages, signatures));
    }

    @Override
    public DeliveryMessageList getMessages() {
        // Loads every stored message, then fetches signatures for exactly those ids. With no
        // messages, the signature call returns an empty map without querying.
        List<Message> messages = messageDao.getMessages();
        List<String> messagesIds = messages.stream().map(Message::getMessageId).collect(Collectors.toList());
        Map<String, Set<String>> signatures = messageDao.getSignaturesForMessages(messagesIds);
        return new DeliveryMessageList(asDeliveryMessages(messages), signatures,
                DigestCalculator.calculateMessagesCombinedDigest(messages, signatures));
    }

    /**
     * Parses each stored content string back into a DeliveryMessage, reversing the serialization
     * done in addMessages.
     */
    private List<DeliveryMessage> asDeliveryMessages(List<Message> messages) {
        return messages.stream().map(Message::getContent).map(deliveryMessageUtils::deliveryMessageFromString).collect(Collectors.toList());
    }

    @Override
    public DeliveryUserMessageList getInstanceUserMessages(Set<String> instanceIds) {
        List<UserMessage> userMessages = userMessageDao.getUserMessages(instanceIds);
        // Rows are reduced to message and user ids in a set, while the digest below is computed
        // from the full DAO rows, including instance ids.
        Set<DeliveryUserMessage> deliveryUserMessages = userMessages.stream().map(
                userMessage -> new DeliveryUserMessage(userMessage.getMessageId(), userMessage.getUserId()))
                .collect(Collectors.toSet());
        return new DeliveryUserMessageList(deliveryUserMessages, DigestCalculator.calculateUserMessagesCombinedDigest(userMessages));
    }

    @Override
    public void addMessages(List<DeliveryMessage> deliveryMessages) {
        // Each message is stored under its own id with its serialized form as content. Because the
        // DAO upserts, re-adding an id replaces its content.
        List<Message> messages = deliveryMessages.stream().map(
                deliveryMessage -> {
                    String content = deliveryMessageUtils.deliveryMessageToString(deliveryMessage);
                    return new Message(deliveryMessage.getId(), content);
                }).collect(Collectors.toList());
        messageDao.addMessages(messages);
    }

    @Override
    public void addDeliveryUsersForMessage(String messageId, List<DeliveryUser> deliveryUsers) {
        // Each user becomes a row tying messageId to the user's hash and instance. The DAO skips
        // rows that already exist.
        List<UserMessage> userMessages = deliveryUsers.stream().map(
                deliveryUser -> new UserMessage(messageId, deliveryUser.getUserHash(), deliveryUser.getInstanceId()))
                .collect(Collectors.toList());
        userMessageDao.addUserMessages(userMessages);
    }

    @Override
    public void deleteAllMessages() {
        messageDao.deleteMessages();
        userMessageDao.deleteUserMessages();
    }

    @Override
    public void deleteMessage(String messageId) {
        // Throws IllegalStateException while any user is still linked to the message, so links
        // must be cleared first, for example with clearInstanceUserMessages for each id from
        // getInstanceIdsForMessage.
        Preconditions.checkState(userMessageDao.getUsers(messageId).isEmpty());
        messageDao.deleteMessage(messageId);
    }

    @Override
    public void clearInstanceUserMessages(String instanceId) {
        userMessageDao.deleteUserMessages(instanceId);
    }

    @Override
    public Set<String> getInstanceIdsForMessage(String messageId) {
        return userMessageDao.getInstanceIds(messageId);
    }

    @Override
    public Set<DeliveryUser> getDeliveryUsersForMessage(String messageId) {
        return userMessageDao.getUsers(messageId);
    }

    @Override
    public void signMessage(String messageId, String signature) {
        messageDao.signMessage(messageId, signature);
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(List<DeliveryMessage> messages) {
        // Only the ids of the given messages are used. Messages without signatures have no key in
        // the returned map.
        return messageDao.getSignaturesForMessages(messages.stream().map(DeliveryMessage::getId).collect(Collectors.toList()));
    }
}
