/*
 * Contract for reading one instance row, updating last-modified times by instance or message ids,
 * and clearing all instances.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

import java.util.Collection;

public interface InstanceDao {

    Instance getInstance(String instanceId);

    void updateLastModifiedByInstanceIds(Collection<String> instanceIds, long time);

    void updateLastModifiedByMessageIds(Collection<String> messageIds, long time);

    void deleteInstances();
}
