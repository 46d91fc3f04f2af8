/*
 * Implements the delivery operations on top of three DAOs: MessageDao holds messages as JSON text
 * plus their signatures, UserMessageDao holds user-to-message assignments, and InstanceDao holds
 * per-instance last-modified times in epoch milliseconds. Each write is followed by a timestamp
 * update on the instances it affects. Messages are serialized with the injected ObjectMapper on
 * add and parsed back through a generic map and DeliveryMessage.fromMap on read.
 */
package com.atlassian.whisper.delivery.impl.jdbc;

import com.atlassian.whisper.delivery.api.DeliveryMessage;
import com.atlassian.whisper.delivery.api.DeliveryService;
import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.atlassian.whisper.delivery.api.DeliveryUserMessage;
import com.atlassian.whisper.delivery.impl.jdbc.dao.Instance;
import com.atlassian.whisper.delivery.impl.jdbc.dao.InstanceDao;
import com.atlassian.whisper.delivery.impl.jdbc.dao.Message;
import com.atlassian.whisper.delivery.impl.jdbc.dao.MessageDao;
import com.atlassian.whisper.delivery.impl.jdbc.dao.UserMessage;
import com.atlassian.whisper.delivery.impl.jdbc.dao.UserMessageDao;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation makes each public method transactional when called through the Spring
 * proxy, so a write and its timestamp update commit or roll back together.
 */
@Transactional
@Component
public class JdbcDeliveryService implements DeliveryService {

    private final MessageDao messageDao;
    private final UserMessageDao userMessageDao;
    private final InstanceDao instanceDao;
    private final ObjectMapper objectMapper;

    @Autowired
    public JdbcDeliveryService(
            MessageDao messageDao,
            UserMessageDao userMessageDao,
            InstanceDao instanceDao,
            ObjectMapper objectMapper) {
        this.messageDao = messageDao;
        this.userMessageDao = userMessageDao;
        this.instanceDao = instanceDao;
        this.objectMapper = objectMapper;
    }

    @Override
    public List<DeliveryMessage> getInstanceMessages(Set<String> instanceIds) {
        Set<String> instanceMessagesIds = userMessageDao.getMessagesIds(instanceIds);
        // With no assigned ids, returns early and skips the message query entirely.
        if (instanceMessagesIds.isEmpty()) {
            return ImmutableList.of();
        }

        return asDeliveryMessages(messageDao.getMessages(instanceMessagesIds));
    }

    @Override
    public List<DeliveryMessage> getMessages(List<String> messageIds) {
        return asDeliveryMessages(messageDao.getMessages(messageIds));
    }

    @Override
    public List<DeliveryMessage> getMessages() {
        return asDeliveryMessages(messageDao.getMessages());
    }

    private List<DeliveryMessage> asDeliveryMessages(List<Message> messages) {
        // One row whose content fails to parse makes the whole call throw a RuntimeException.
        return messages.stream()
                .map(Message::getContent)
                .map(this::deliveryMessageFromString)
                .collect(Collectors.toList());
    }

    @Override
    public List<DeliveryUserMessage> getInstanceUserMessages(Set<String> instanceIds) {
        return userMessageDao.getUserMessages(instanceIds).stream()
                .map(userMessage -> new DeliveryUserMessage(userMessage.getMessageId(), userMessage.getUserId()))
                .collect(Collectors.toList());
    }


    @Override
    public void addMessages(List<DeliveryMessage> deliveryMessages) {
        // Each message is serialized to JSON here, so a serialization failure aborts before
        // anything is stored.
        List<Message> messages = deliveryMessages.stream()
                .map(deliveryMessage -> new Message(deliveryMessage.getId(), deliveryMessageToString(deliveryMessage)))
                .collect(Collectors.toList());

        messageDao.addMessages(messages);
        Set<String> addedMessagesIds = deliveryMessages.stream()
                .map(DeliveryMessage::getId)
                .collect(Collectors.toSet());

        // InstanceDao resolves the instances from the message ids, and all of them receive the
        // same timestamp.
        instanceDao.updateLastModifiedByMessageIds(addedMessagesIds, System.currentTimeMillis());
    }

    @Override
    public void addDeliveryUsersForMessage(String messageId, List<DeliveryUser> deliveryUsers) {
        List<UserMessage> userMessages = deliveryUsers.stream()
                .map(deliveryUser -> new UserMessage(messageId, deliveryUser.getUserHash(), deliveryUser.getInstanceId()))
                .collect(Collectors.toList());

        userMessageDao.addUserMessages(userMessages);
        instanceDao.updateLastModifiedByInstanceIds(
                deliveryUsers.stream().map(DeliveryUser::getInstanceId).collect(Collectors.toSet()),
                System.currentTimeMillis()
        );
    }

    @Override
    public void deleteAllMessages() {
        // Instances are deleted as well, so the next getOrUpdateLastModified for any instance
        // starts over at the current time.
        messageDao.deleteMessages();
        userMessageDao.deleteUserMessages();
        instanceDao.deleteInstances();
    }

    @Override
    public void deleteMessage(String messageId) {
        // Throws IllegalStateException while any user still holds the message; no timestamp is
        // updated.
        Preconditions.checkState(userMessageDao.getUsers(messageId).isEmpty());
        messageDao.deleteMessage(messageId);
    }

    @Override
    public void clearInstanceUserMessages(String instanceId) {
        userMessageDao.deleteUserMessages(instanceId);
        instanceDao.updateLastModifiedByInstanceIds(ImmutableList.of(instanceId), System.currentTimeMillis());
    }

    @Override
    public Date getOrUpdateLastModified(String instanceId) {
        // An existing row returns its stored millis. Otherwise the current time is written and
        // returned: a first call at 1000 ms returns Date(1000), and later calls return the same
        // value until a write changes it.
        Instance instance = instanceDao.getInstance(instanceId);
        if (instance != null) {
            return new Date(instance.getLastModified());
        }

        long lastModified = System.currentTimeMillis();
        instanceDao.updateLastModifiedByInstanceIds(ImmutableList.of(instanceId), lastModified);

        return new Date(lastModified);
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
        // Only the instances whose users hold this message are stamped.
        messageDao.signMessage(messageId, signature);
        instanceDao.updateLastModifiedByMessageIds(ImmutableSet.of(messageId), System.currentTimeMillis());
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(List<DeliveryMessage> messages) {
        return messageDao.getSignaturesForMessages(messages.stream()
                .map(DeliveryMessage::getId)
                .collect(Collectors.toList()));
    }

    private DeliveryMessage deliveryMessageFromString(String content) {
        try {
            // The anonymous subclass keeps the Map<String, Object> type argument visible to
            // Jackson at runtime.
            TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
            Map<String, Object> jsonMap = objectMapper.readValue(content, typeRef);
            return DeliveryMessage.fromMap(jsonMap);
        } catch (IOException e) {
            // The checked IOException is wrapped, so the calling transaction sees an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private String deliveryMessageToString(DeliveryMessage deliveryMessage) {
        try {
            return objectMapper.writeValueAsString(deliveryMessage);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
