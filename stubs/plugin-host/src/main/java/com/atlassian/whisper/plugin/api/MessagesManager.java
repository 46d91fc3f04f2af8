// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

import com.atlassian.sal.api.user.UserProfile;

import java.util.Set;

/**
 * The messages kept on this instance and the users, by the hashes of their names, they are for.
 */
public interface MessagesManager {

    void addMessage(Message message);

    void removeMessage(String messageId);

    void removeAllMessagesAndMappings();

    void addUserMessage(String userHash, String messageId);

    /**
     * The messages mapped to the user's hash and those that the enabled providers give the user.
     */
    Set<Message> getMessagesForUser(UserProfile user);

    void removeUserMessage(String userHash, String messageId);

    void removeUserMessages(String userHash);
}
