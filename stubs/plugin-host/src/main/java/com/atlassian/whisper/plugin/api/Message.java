// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

import java.util.Objects;

/**
 * A message shown to users: its id and its content.
 */
public class Message {

    private final String id;
    private final String content;

    public Message(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Message message = (Message) o;
        return Objects.equals(id, message.id) && Objects.equals(content, message.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, content);
    }
}
