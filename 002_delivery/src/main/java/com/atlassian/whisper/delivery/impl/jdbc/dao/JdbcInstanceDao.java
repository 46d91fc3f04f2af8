/*
 * Stores instance rows through Spring's named-parameter JDBC template. A lookup by id returns null
 * when no row matches. Timestamps are written either as an upsert per instance id or as one UPDATE
 * that finds instances through their user_message rows. deleteInstances empties the whole table.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.stereotype.Component;

/**
 * JDBC implementation of {@link InstanceDao}
 */
@Component
public class JdbcInstanceDao implements InstanceDao {
    private final NamedParameterJdbcOperations jdbcTemplate;

    @Autowired
    public JdbcInstanceDao(final NamedParameterJdbcOperations jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @Nullable
    public Instance getInstance(final String instanceId) {
        final String sql = "SELECT instance_id, last_modified FROM instance WHERE instance_id = :instanceId";
        final Map<String, ?> paramMap = ImmutableMap.of("instanceId", instanceId);
        List<Instance> instances = jdbcTemplate.query(sql, paramMap,
                (rs, rowNum) -> {
                    String rowInstanceId = rs.getString(1);
                    long lastModified = rs.getLong(2);
                    return new Instance(rowInstanceId,  lastModified);
                });

        // instance_id is the conflict target of the upsert below, so it carries a unique
        // constraint and at most one row comes back; an empty list gives null, hence @Nullable.
        return instances.isEmpty() ? null : instances.get(0);
    }

    @Override
    public void updateLastModifiedByInstanceIds(final Collection<String> instanceIds, final long lastModified) {
        // Upsert: an unknown id is inserted and an existing one only has last_modified
        // overwritten, so repeating a call with the same ids is harmless; e.g. ids [a, b] with
        // time 100 leave both rows at 100.
        final String sql = "INSERT INTO instance AS i (instance_id, last_modified) " +
                "VALUES (:instanceId, :lastModified) " +
                "ON CONFLICT (instance_id) DO UPDATE SET last_modified = :lastModified " +
                "WHERE i.instance_id = :instanceId";

        // One parameter map per id, all sharing the same time value, sent to the database as a
        // single batch.
        final Map<String, ?>[] batchValues = instanceIds.stream()
                .map(instanceId -> ImmutableMap.<String, Object>of("instanceId", instanceId,
                        "lastModified", lastModified))
                .toArray(Map[]::new);

        jdbcTemplate.batchUpdate(sql, batchValues);
    }

    @Override
    public void updateLastModifiedByMessageIds(final Collection<String> messageIds, final long lastModified) {
        // Only instances that already have a user_message row for one of the given messages
        // change; no instance row is ever created here, unlike the upsert above.
        final String sql = "UPDATE instance SET last_modified = :lastModified " +
                "WHERE instance_id IN (SELECT instance_id FROM user_message WHERE message_id IN (:messageIds)) ";
        // The template expands the messageIds collection into one placeholder per id inside the IN
        // list.
        final Map<String, ?> paramsMap = ImmutableMap.of(
                "messageIds", messageIds,
                "lastModified", lastModified);

        jdbcTemplate.update(sql, paramsMap);
    }

    @Override
    public void deleteInstances() {
        jdbcTemplate.update("DELETE FROM instance", ImmutableMap.of());
    }
}
