// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

public interface MessageFetchService {

    /**
     * Fetches this instance's messages and user messages from the delivery service.
     *
     * @return whether both were fetched
     */
    boolean fetch();
}
