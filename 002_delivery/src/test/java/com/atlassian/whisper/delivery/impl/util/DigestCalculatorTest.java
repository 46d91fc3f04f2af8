/*
 * Checks the combined digests that the store uses. Each list digest ignores the order of entries
 * and of signatures, but changes with any content, signature or field. An empty input has a fixed
 * digest.
 */
package com.atlassian.whisper.delivery.impl.util;

import com.atlassian.whisper.delivery.impl.Message;
import com.atlassian.whisper.delivery.impl.UserMessage;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DigestCalculatorTest {

    private static final Message FIRST = new Message("m1", "{\"id\":\"m1\"}");
    private static final Message SECOND = new Message("m2", "{\"id\":\"m2\"}");

    @Test
    void messagesDigestIgnoresOrderButNotContentOrSignatures() {
        // Baseline: messages m1 and m2, with m1 signed "a" and "b".
        final String digest = DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(FIRST, SECOND),
                ImmutableMap.of("m1", ImmutableSet.of("a", "b")));

        // Reversing both the message list and the signature order gives the same digest.
        assertThat(DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(SECOND, FIRST),
                ImmutableMap.of("m1", ImmutableSet.of("b", "a")))).isEqualTo(digest);
        // Dropping signature "b" from m1 changes the digest.
        assertThat(DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(FIRST, SECOND),
                ImmutableMap.of("m1", ImmutableSet.of("a")))).isNotEqualTo(digest);
        // Changing only m2's content from its JSON to "{}" changes the digest.
        assertThat(DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(FIRST, new Message("m2", "{}")),
                ImmutableMap.of("m1", ImmutableSet.of("a", "b")))).isNotEqualTo(digest);
        // No messages and no signatures give exactly the digest of the empty string.
        assertThat(DigestCalculator.calculateMessagesCombinedDigest(ImmutableList.of(), ImmutableMap.of()))
                .isEqualTo(DigestCalculator.calculate(""));
    }

    @Test
    void userMessagesDigestIgnoresOrderButNotAnyValue() {
        final UserMessage first = new UserMessage("m1", "u1", "i1");
        final UserMessage second = new UserMessage("m2", "u1", "i1");
        // Baseline: m1 and m2 for user u1 on instance i1. Swapping the order keeps the digest;
        // changing one entry's user or instance changes it.
        final String digest = DigestCalculator.calculateUserMessagesCombinedDigest(ImmutableList.of(first, second));

        assertThat(DigestCalculator.calculateUserMessagesCombinedDigest(ImmutableList.of(second, first))).isEqualTo(digest);
        assertThat(DigestCalculator.calculateUserMessagesCombinedDigest(ImmutableList.of(first, new UserMessage("m2", "u2", "i1"))))
                .isNotEqualTo(digest);
        assertThat(DigestCalculator.calculateUserMessagesCombinedDigest(ImmutableList.of(first, new UserMessage("m2", "u1", "i2"))))
                .isNotEqualTo(digest);
    }
}
