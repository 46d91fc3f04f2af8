/*
 * Holds one user's delivered message ids for JSON output, keyed by the user hash. The no-argument
 * constructor leaves both fields null, and the list is stored as given.
 */
package com.atlassian.whisper.delivery.rest;

import java.util.List;

public class DeliveryUserMessagesRest
{
    public final String userHash;
    public final List<String> messageIds;

    public DeliveryUserMessagesRest(String userHash, List<String> messageIds)
    {
        this.userHash = userHash;
        this.messageIds = messageIds;
    }

    public DeliveryUserMessagesRest()
    {
        this(null, null);
    }

    public String getUserHash()
    {
        return userHash;
    }

    public List<String> getMessageIds()
    {
        return messageIds;
    }

    @Override
    public String toString()
    {
        return "DeliveryUserMessagesRest{" +
                "userHash='" + userHash + '\'' +
                ", messageIds=" + messageIds +
                '}';
    }
}
