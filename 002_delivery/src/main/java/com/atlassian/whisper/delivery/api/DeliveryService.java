/*
 * Contract for storing delivery messages, linking them to users on instances, and recording
 * signatures per message. Reads by message id or instance id return lists that carry a combined
 * digest alongside the data; writes add, link, sign, clear or delete entries.
 */
package com.atlassian.whisper.delivery.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DeliveryService {

    DeliveryMessageList getMessages();

    DeliveryMessageList getMessages(List<String> messageIds);

    DeliveryMessageList getInstanceMessages(Set<String> instanceIds);

    DeliveryUserMessageList getInstanceUserMessages(Set<String> instanceIds);

    Set<String> getInstanceIdsForMessage(String messageId);

    Set<DeliveryUser> getDeliveryUsersForMessage(String messageId);

    void addMessages(List<DeliveryMessage> deliveryMessages);

    void addDeliveryUsersForMessage(String messageId, List<DeliveryUser> deliveryUsers);

    void deleteAllMessages();

    void deleteMessage(String messageId);

    void clearInstanceUserMessages(String instanceId);

    void signMessage(String messageId, String signature);

    Map<String, Set<String>> getSignaturesForMessages(List<DeliveryMessage> messages);
}
