// Stand-in for the sibling plug-in, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.whisper.plugin.api.HashCalculator;
import com.atlassian.whisper.plugin.api.Message;
import com.atlassian.whisper.plugin.api.MessagesManager;
import com.atlassian.whisper.plugin.api.MessagesProvider;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages by id and message ids by user hash, kept in memory.
 */
public class InMemoryMessagesManager implements MessagesManager {

    private final Map<String, Message> messages = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> messageIdsByUserHash = new ConcurrentHashMap<>();
    private final HashCalculator hashCalculator;
    private final InMemoryPluginController pluginController;

    public InMemoryMessagesManager(HashCalculator hashCalculator, InMemoryPluginController pluginController) {
        this.hashCalculator = hashCalculator;
        this.pluginController = pluginController;
    }

    @Override
    public void addMessage(Message message) {
        messages.put(message.getId(), message);
    }

    @Override
    public void removeMessage(String messageId) {
        messages.remove(messageId);
    }

    @Override
    public void removeAllMessagesAndMappings() {
        messages.clear();
        messageIdsByUserHash.clear();
    }

    @Override
    public void addUserMessage(String userHash, String messageId) {
        messageIdsByUserHash.computeIfAbsent(userHash, k -> ConcurrentHashMap.newKeySet()).add(messageId);
    }

    @Override
    public Set<Message> getMessagesForUser(UserProfile user) {
        if (user == null) {
            return ImmutableSet.of();
        }
        final ImmutableSet.Builder<Message> userMessages = ImmutableSet.builder();
        messageIdsByUserHash.getOrDefault(hashCalculator.calculateUserHash(user.getUsername()), Set.of()).stream()
                .map(messages::get)
                .filter(Objects::nonNull)
                .forEach(userMessages::add);
        pluginController.getEnabledModules(MessagesProvider.class)
                .forEach(provider -> userMessages.addAll(provider.getMessagesForUser(user)));
        return userMessages.build();
    }

    @Override
    public void removeUserMessage(String userHash, String messageId) {
        final Set<String> messageIds = messageIdsByUserHash.get(userHash);
        if (messageIds != null) {
            messageIds.remove(messageId);
        }
    }

    @Override
    public void removeUserMessages(String userHash) {
        messageIdsByUserHash.remove(userHash);
    }
}
