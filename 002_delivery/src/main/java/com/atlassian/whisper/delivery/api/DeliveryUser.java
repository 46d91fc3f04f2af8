/*
 * Names a user by the hash of its name on one instance. Jackson builds it from a JSON object with
 * "instanceId" and "userHash" fields through the annotated constructor. Equality and hashing both
 * use the two fields, so stores and sets treat the same pair as one user.
 */
package com.atlassian.whisper.delivery.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A user, by the hash of its name, on one instance.
 */
public class DeliveryUser {

    private final String instanceId;
    private final String userHash;

    @JsonCreator
    public DeliveryUser(@JsonProperty("instanceId") String instanceId, @JsonProperty("userHash") String userHash) {
        this.instanceId = instanceId;
        this.userHash = userHash;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getUserHash() {
        return userHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeliveryUser that = (DeliveryUser) o;
        // Objects.equals makes the comparison null-safe, so two users with a null field still
        // compare equal; hashCode uses the same two fields, which keeps it consistent with equals.
        return Objects.equals(instanceId, that.instanceId) && Objects.equals(userHash, that.userHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceId, userHash);
    }

    @Override
    public String toString() {
        return "DeliveryUser{"
                + "instanceId='" + instanceId + '\''
                + ", userHash='" + userHash + '\''
                + '}';
    }
}
