/*
 * Immutable value pairing an instance id with a long last-modified value. toString renders both
 * fields.
 */
package com.atlassian.whisper.delivery.impl.database.jdbc.dao;

public class Instance {
    private final String instanceId;
    /**
     * Primitive, so unlike instanceId it can never be null.
     */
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
