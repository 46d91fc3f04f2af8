/*
 * Reads and writes the user_message table, which links a message id to a user id and an instance
 * id. Rows are inserted in one batch that skips conflicting rows. They are read back per set of
 * instance ids or per message, and deleted per instance or entirely. The set-returning queries
 * stream rows through CollectorResultSetExtractor into Collectors.toSet. Methods taking a set of
 * instance ids return an empty result without querying when that set is empty.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import com.atlassian.whisper.delivery.api.DeliveryUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.stereotype.Component;

/**
 * JDBC implementation of {@link UserMessageDao}
 */
@Component
public class JdbcUserMessageDao implements UserMessageDao {

    private final NamedParameterJdbcOperations jdbcTemplate;

    @Autowired
    public JdbcUserMessageDao(final NamedParameterJdbcOperations jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void addUserMessages(final List<UserMessage> userMessages) {
        // ON CONFLICT DO NOTHING without a target skips any row that breaks a unique constraint,
        // so re-adding an existing link is ignored instead of failing the whole batch.
        final String sql = "INSERT INTO user_message (message_id, user_id, instance_id) " +
                "VALUES (:messageId, :userId, :instanceId) " +
                "ON CONFLICT DO NOTHING";

        // One parameter map per UserMessage; two entries yield a two-element batch.
        final Map<String, ?>[] batchValues = userMessages.stream()
                .map(userMessage -> ImmutableMap.<String, Object>of(
                        "messageId", userMessage.getMessageId(),
                        "userId", userMessage.getUserId(),
                        "instanceId", userMessage.getInstanceId()))
                .toArray(Map[]::new);

        jdbcTemplate.batchUpdate(sql, batchValues);
    }

    @Override
    public List<UserMessage> getUserMessages(Set<String> instanceIds) {
        if (instanceIds.isEmpty()) {
            return ImmutableList.of();
        }
        // Each matching row becomes one UserMessage, so a message id appears once per user and
        // instance it is linked to.
        final String sql = "SELECT message_id, user_id, instance_id FROM user_message WHERE instance_id IN (:instanceIds)";

        return jdbcTemplate.query(sql,
                ImmutableMap.of("instanceIds",instanceIds),
                (rs, rowNum) -> {
                    String messageId = rs.getString(1);
                    String userId = rs.getString(2);
                    String dbInstanceId = rs.getString(3);
                    return new UserMessage(messageId, userId, dbInstanceId);
                });
    }

    @Override
    public Set<String> getMessagesIds(Set<String> instanceIds) {
        if (instanceIds.isEmpty()) {
            return ImmutableSet.of();
        }
        // DISTINCT and the Set collector both drop duplicate message ids.
        final String sql = "SELECT DISTINCT message_id FROM user_message WHERE instance_id IN (:instanceIds)";
        Map<String, Object> params = ImmutableMap.of("instanceIds", instanceIds);
        // Reads the only selected column, message_id.
        RowMapper<String> rowMapper = (rs, rowNum) -> rs.getString(1);

        // The extractor passes every row through rowMapper and collects the strings with
        // Collectors.toSet; the early return above gives an immutable set instead.
        return  jdbcTemplate.query(sql, params, CollectorResultSetExtractor.extract(rowMapper, Collectors.toSet()));
     }

    @Override
    public Set<String> getInstanceIds(String messageId) {
        // A single id always binds one value, so no empty check is needed; an unknown id yields an
        // empty set.
        final String sql = "SELECT DISTINCT instance_id FROM user_message WHERE message_id = :message_id";
        Map<String, Object> params = ImmutableMap.of("message_id", messageId);
        RowMapper<String> rowMapper = (rs, rowNum) -> rs.getString(1);

        return jdbcTemplate.query(sql, params, CollectorResultSetExtractor.extract(rowMapper, Collectors.toSet()));
    }

    @Override
    public Set<DeliveryUser> getUsers(String messageId) {
        // DISTINCT applies to the pair, so a user linked to the message on two instances yields
        // two rows, one per instance.
        final String sql = "SELECT DISTINCT instance_id, user_id FROM user_message WHERE message_id = :message_id";
        Map<String, Object> params = ImmutableMap.of("message_id", messageId);
        // Column order matters: instance_id goes first and user_id second into the DeliveryUser
        // constructor.
        RowMapper<DeliveryUser> rowMapper = (rs, rowNum) -> new DeliveryUser(rs.getString(1), rs.getString(2));

        return jdbcTemplate.query(sql, params, CollectorResultSetExtractor.extract(rowMapper, Collectors.toSet()));
    }

    @Override
    public void deleteUserMessages() {
        final String sql = "DELETE FROM user_message";
        Map<String, Object> params = ImmutableMap.of();

        jdbcTemplate.update(sql, params);
    }

    @Override
    public void deleteUserMessages(String instanceId) {
        // Removes only this instance's links; message and instance rows are left as they are.
        final String sql = "DELETE FROM user_message WHERE instance_id = :instanceId";
        Map<String, Object> params = ImmutableMap.of("instanceId", instanceId);

        jdbcTemplate.update(sql, params);
    }
}
