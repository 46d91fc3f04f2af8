/*
 * Computes SHA-1 hex digests, including an order-independent combined digest over a group of
 * messages or user messages. The per-item hashes are sorted, joined with "|" and hashed again, so
 * the same items give the same value in any order.
 */
package com.atlassian.whisper.delivery.impl.util;

import com.atlassian.whisper.delivery.impl.Message;
import com.atlassian.whisper.delivery.impl.UserMessage;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestCalculator {

    private static final String EMPTY_STRING_DIGEST = DigestUtils.sha1Hex("");

    public static String calculate(String content) {
        return DigestUtils.sha1Hex(content);
    }

    public static String calculateMessagesCombinedDigest(Collection<Message> messages, Map<String, Set<String>> signatures) {
        // A message with no entry in the signatures map is digested with an empty set.
        final List<String> messagesHashes = messages.stream()
                .map(message -> message.getDigest(signatures.getOrDefault(message.getMessageId(), ImmutableSet.of())))
                .sorted()
                .collect(Collectors.toList());
        return calculateCombinedDigest(messagesHashes);
    }

    public static String calculateUserMessagesCombinedDigest(Collection<UserMessage> userMessages) {
        final List<String> userMessagesHashes = userMessages
                .stream()
                .map(UserMessage::getDigest)
                .sorted()
                .collect(Collectors.toList());
        return DigestCalculator.calculateCombinedDigest(userMessagesHashes);
    }

    private static String calculateCombinedDigest(List<String> digests) {
        // An empty collection returns the SHA-1 of the empty string, computed once at class load.
        if (digests.isEmpty()) {
            return EMPTY_STRING_DIGEST;
        }
        // For example, item hashes "b" and "a" sort and join to "a|b" before this final hash.
        return DigestUtils.sha1Hex(digests.stream().collect(Collectors.joining("|")));
    }
}
