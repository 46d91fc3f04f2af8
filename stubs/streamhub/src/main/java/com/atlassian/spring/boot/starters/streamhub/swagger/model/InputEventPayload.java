// Stand-in for the event service client's event model, which is not to be had here: see the README.
package com.atlassian.spring.boot.starters.streamhub.swagger.model;

/**
 * One event to post: its type, schema, time and payload, set fluently.
 */
public class InputEventPayload {

    private String type;
    /**
     * Unlike the generated model, schemaAri and time have no getters.
     */
    private String schemaAri;
    private String time;
    private Object payload;

    public InputEventPayload type(String type) {
        this.type = type;
        return this;
    }

    public InputEventPayload schemaAri(String schemaAri) {
        this.schemaAri = schemaAri;
        return this;
    }

    public InputEventPayload time(String time) {
        this.time = time;
        return this;
    }

    public InputEventPayload payload(Object payload) {
        this.payload = payload;
        return this;
    }

    public String getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
