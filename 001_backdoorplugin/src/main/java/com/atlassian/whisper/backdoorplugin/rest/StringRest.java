package com.atlassian.whisper.backdoorplugin.rest;

/**
 * A JSON object holding one string value.
 */
public class StringRest {
    /**
     * Leaves the value null; the no-argument form lets the object be built from JSON.
     */
    public StringRest() {
        this(null);
    }

    public StringRest(String value) {
        this.value = value;
    }

    public String value;
}
