/*
 * Persists messages and their signatures in two tables, message and message_signatures, through
 * the named-parameter JDBC template. Messages are upserted by id, read either all at once or by an
 * id list, and deleted together with their signatures. Signatures are inserted one per call and
 * read back grouped into a set per message id. Lookups by an id list return an empty result
 * without querying when the list is empty.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.stereotype.Component;

/**
 * JDBC implementation of {@link MessageDao}
 */
@Component
public class JdbcMessageDao implements MessageDao {

    /**
     * Shared by both getMessages variants; it relies on each SELECT listing message_id before
     * content.
     */
    private static final RowMapper<Message> MESSAGE_ROW_MAPPER = (rs, rowNum) -> {
        final String messageId = rs.getString(1);
        final String content = rs.getString(2);
        return new Message(messageId, content);
    };

    private final NamedParameterJdbcOperations jdbcTemplate;

    @Autowired
    public JdbcMessageDao(final NamedParameterJdbcOperations jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void addMessages(final Collection<Message> messages) {
        // Upsert keyed on message_id: adding a message whose id exists replaces its content
        // instead of failing the batch.
        final String sql = "INSERT INTO message AS m (message_id, content) " +
                "VALUES (:messageId, :content) " +
                "ON CONFLICT (message_id) DO UPDATE SET content = :content WHERE m.message_id = :messageId";

        final Map<String, ?>[] batchValues = messages.stream()
                .map(message -> ImmutableMap.<String, Object>of("messageId", message.getMessageId(),
                        "content", message.getContent()))
                .toArray(Map[]::new);

        jdbcTemplate.batchUpdate(sql, batchValues);
    }

    @Override
    public List<Message> getMessages() {
        final String sql = "SELECT message_id, content FROM message";

        return jdbcTemplate.query(sql, MESSAGE_ROW_MAPPER);

    }

    @Override
    public List<Message> getMessages(final Collection<String> messageIds) {
        // Returns an empty immutable list without touching the database, so the query below never
        // receives an empty IN list.
        if (messageIds.isEmpty()) {
            return ImmutableList.of();
        }

        final String sql = "SELECT message_id, content FROM message WHERE message_id IN (:messageIds)";
        return jdbcTemplate.query(sql, Collections.singletonMap("messageIds", messageIds), MESSAGE_ROW_MAPPER);
    }

    @Override
    public void deleteMessage(final String messageId) {
        // Message row and signatures go in two separate updates; this method opens no transaction
        // of its own.
        jdbcTemplate.update("DELETE FROM message WHERE message_id = :messageId",
                ImmutableMap.of("messageId", messageId));
        jdbcTemplate.update("DELETE FROM message_signatures WHERE message_id = :messageId",
                ImmutableMap.of("messageId", messageId));
    }

    @Override
    public void deleteMessages() {
        jdbcTemplate.update("DELETE FROM message", ImmutableMap.of());
        jdbcTemplate.update("DELETE FROM message_signatures", ImmutableMap.of());
    }

    @Override
    public void signMessage(final String messageId, final String signature) {
        // Plain INSERT with no conflict clause, unlike addMessages; each call adds exactly one
        // signature row.
        jdbcTemplate.update("INSERT INTO message_signatures " +
                        "(message_id, signature) " +
                        "VALUES(:messageId, :signature)",
                ImmutableMap.of("messageId", messageId, "signature", signature));
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(final Collection<String> messageIds) {
        if (messageIds.isEmpty()) {
            return ImmutableMap.of();
        }

        final String sql = "SELECT message_id, signature FROM message_signatures WHERE message_id IN (:messageIds)";
        // The extractor groups rows per message: rows (m1,s1), (m1,s2), (m2,s3) give {m1=[s1,s2],
        // m2=[s3]}. Ids with no signatures are absent from the map, and a repeated signature
        // collapses into one set entry.
        return jdbcTemplate.query(sql, Collections.singletonMap("messageIds", messageIds),
                rs -> {
                    final Map<String, Set<String>> signatureMap = Maps.newHashMap();
                    while (rs.next()) {
                        // putIfAbsent creates the set only on the first row for an id, so the get
                        // on the next line always finds a set to add to.
                        signatureMap.putIfAbsent(rs.getString("message_id"), Sets.newHashSet());
                        signatureMap.get(rs.getString("message_id")).add(rs.getString("signature"));
                    }
                    return signatureMap;
                });
    }
}
