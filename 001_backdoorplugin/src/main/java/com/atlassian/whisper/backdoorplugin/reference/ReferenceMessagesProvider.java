/*
 * Implements the messages provider contract by forwarding each query unchanged to the injected
 * ReferenceMessagesManager. The messages seen through this provider are therefore exactly those
 * added through that manager's write methods.
 */
package com.atlassian.whisper.backdoorplugin.reference;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.whisper.plugin.api.Message;
import com.atlassian.whisper.plugin.api.MessagesProvider;

import java.util.Set;

import javax.inject.Inject;

public class ReferenceMessagesProvider implements MessagesProvider {

    /**
     * This class only reads from the shared store; writes go through the manager directly.
     */
    private final ReferenceMessagesManager manager;

    @Inject
    public ReferenceMessagesProvider(ReferenceMessagesManager manager) {
        this.manager = manager;
    }

    @Override
    public Set<Message> getMessagesForUser(UserProfile user) {
        return manager.getMessagesForUser(user);
    }

    @Override
    public Set<Message> getMessages() {
        return manager.getMessages();
    }

    @Override
    public boolean hasMessages() {
        return manager.hasMessages();
    }

    @Override
    public boolean hasMessages(UserProfile user) {
        return manager.hasMessages(user);
    }
}
