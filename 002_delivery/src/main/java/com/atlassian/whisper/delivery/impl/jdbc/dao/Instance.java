/*
 * Immutable value pairing an instance id with its last-modified time, built from the instance
 * table by JdbcInstanceDao.getInstance; toString prints both fields.
 */
package com.atlassian.whisper.delivery.impl.jdbc.dao;

public class Instance {
    private final String instanceId;
    private final long lastModified;

    public Instance(String instanceId, long lastModified) {
        this.instanceId = instanceId;
        this.lastModified = lastModified;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "Instance{" +
                "instanceId='" + instanceId + '\'' +
                ", lastModified=" + lastModified +
                '}';
    }
}
