/*
 * Stores message content in the message table and signatures in message_signatures through
 * named-parameter JDBC. Writes upsert content by id and append signature rows. Reads return
 * Message objects or a map from id to signature set. Deletes clear both tables for the same ids,
 * so no orphan signatures remain. Queries over an id collection return empty results without
 * touching the database when the collection is empty.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

import com.atlassian.whisper.delivery.impl.Message;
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

@Component
public class JdbcMessageDao implements MessageDao {

    /**
     * Reads columns by position, 1 as message_id and 2 as content, so every SELECT that uses it
     * must list them in that order.
     */
    private final static RowMapper<Message> MESSAGE_ROW_MAPPER =
            (rs, rowNum) -> {
                String messageId = rs.getString(1);
                String content = rs.getString(2);
                return new Message(messageId, content);
            };

    private final NamedParameterJdbcOperations jdbcTemplate;

    @Autowired
    public JdbcMessageDao(NamedParameterJdbcOperations jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void addMessages(Collection<Message> messages) {
        // Upsert relies on PostgreSQL's ON CONFLICT syntax.
        final String sql = "INSERT INTO message AS m (message_id, content) VALUES (:messageId, :content) " +
                "ON CONFLICT (message_id) DO UPDATE SET content = :content WHERE m.message_id = :messageId";

        // Builds one parameter map per message. batchUpdate sends them as a single batch, and an
        // empty collection gives an empty array.
        Map<String, ?>[] batchValues = messages.stream()
                .map(message -> ImmutableMap.of("messageId", message.getMessageId(), "content", message.getContent()))
                .toArray(Map[]::new);

        jdbcTemplate.batchUpdate(sql, batchValues);
    }

    @Override
    public List<Message> getMessages() {
        String sql = "SELECT message_id, content FROM message";
        return jdbcTemplate.query(sql, MESSAGE_ROW_MAPPER);
    }

    @Override
    public List<Message> getMessages(Collection<String> messageIds) {
        // Skipping the query avoids an empty IN () list. For a non-empty collection, the template
        // expands it into one placeholder per id.
        if (messageIds.isEmpty()) {
            return ImmutableList.of();
        } else {
            String sql = "SELECT message_id, content FROM message WHERE message_id IN (:messageIds)";
            return jdbcTemplate.query(sql, Collections.singletonMap("messageIds", messageIds), MESSAGE_ROW_MAPPER);
        }
    }

    @Override
    public void deleteMessage(String messageId) {
        // Signatures are removed with the message, but user_message rows are left alone; the
        // service checks those before calling this.
        jdbcTemplate.update("DELETE FROM message WHERE message_id = :messageId", ImmutableMap.of("messageId",  messageId));
        jdbcTemplate.update("DELETE FROM message_signatures WHERE message_id = :messageId", ImmutableMap.of("messageId",  messageId));
    }

    @Override
    public void deleteMessages() {
        jdbcTemplate.update("DELETE FROM message", ImmutableMap.of());
        jdbcTemplate.update("DELETE FROM message_signatures", ImmutableMap.of());
    }

    @Override
    public void signMessage(String messageId, String signature) {
        // Plain insert with no conflict clause. A message can have several signatures, and they
        // are read back as a set.
        jdbcTemplate.update("INSERT INTO message_signatures (message_id, signature) VALUES(:messageId, :signature)",
                ImmutableMap.of("messageId", messageId, "signature", signature));
    }

    @Override
    public Map<String, Set<String>> getSignaturesForMessages(Collection<String> messageIds) {
        if (messageIds.isEmpty()) {
            return ImmutableMap.of();
        } else {
            String sql = "SELECT message_id, signature FROM message_signatures WHERE message_id IN (:messageIds)";
            return jdbcTemplate.query(sql, Collections.singletonMap("messageIds", messageIds), rs -> {
                // Groups rows by id, so (m1,a),(m1,b),(m2,c) gives {m1=[a,b], m2=[c]}. Ids with no
                // rows get no key.
                Map<String, Set<String>> signatureMap = Maps.newHashMap();
                while (rs.next()) {
                    signatureMap.putIfAbsent(rs.getString("message_id"), Sets.newHashSet());
                    signatureMap.get(rs.getString("message_id")).add(rs.getString("signature"));
                }
                return signatureMap;
            });
        }
    }
}
