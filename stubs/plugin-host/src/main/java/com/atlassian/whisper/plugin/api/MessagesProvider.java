// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

import com.atlassian.sal.api.user.UserProfile;

import java.util.Set;

/**
 * A plug-in module that adds messages of its own to those shown to users.
 */
public interface MessagesProvider {

    Set<Message> getMessagesForUser(UserProfile user);

    Set<Message> getMessages();

    boolean hasMessages();

    boolean hasMessages(UserProfile user);
}
