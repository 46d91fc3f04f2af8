/*
 * Holds a stored message's id and JSON text. Equality covers only those two fields, while
 * getDigest also folds in a set of signatures. Signing a message therefore changes its digest but
 * never its equality.
 */
package com.atlassian.whisper.delivery.impl;

import com.atlassian.whisper.delivery.impl.util.DigestCalculator;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A stored message: its id and its content as JSON text.
 */
public class Message {

    private final String messageId;
    private final String content;

    public Message(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    /**
     * Changes with the id, the content and the signatures; the signatures' order does not count.
     */
    public String getDigest(Set<String> signatures) {
        // Each signature is sorted and then digested before the results are joined with commas, so
        // {a, b} and {b, a} give the same string. An empty set gives an empty tail, so an unsigned
        // message still has a digest.
        final String sortedSignatures = signatures.stream()
                .sorted()
                .map(DigestCalculator::calculate)
                .collect(Collectors.joining(","));
        // The id and the content are digested separately, then the joined string is digested once
        // more.
        return DigestCalculator.calculate(DigestCalculator.calculate(messageId) + ":"
                + DigestCalculator.calculate(content) + ":" + sortedSignatures);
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
        return Objects.equals(messageId, message.messageId) && Objects.equals(content, message.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId, content);
    }
}
