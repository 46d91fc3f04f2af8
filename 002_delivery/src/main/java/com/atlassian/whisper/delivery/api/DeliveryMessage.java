package com.atlassian.whisper.delivery.api;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message as the JSON object it was given; only its "id" is read here, and it is written back
 * as the same object.
 */
public class DeliveryMessage {

    private final Map<String, Object> properties;

    private DeliveryMessage(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static DeliveryMessage fromMap(Map<String, Object> map) {
        // Copies the map in key order and wraps it read-only, so later changes to the caller's map
        // do not reach the message.
        return new DeliveryMessage(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
    }

    public String getId() {
        // A non-string id is turned into text, and a missing id gives null.
        final Object id = properties.get("id");
        return id != null ? id.toString() : null;
    }

    @JsonValue
    public Map<String, Object> getProperties() {
        return properties;
    }
}
