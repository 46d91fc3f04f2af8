// Stand-in for the event service client's response model, which is not to be had here: see the README.
package com.atlassian.spring.boot.starters.streamhub.swagger.model;

/**
 * The event service's answer to a posted event; a new response has no event id.
 */
public class PostEventRecordResponse {

    private String eventId;

    public PostEventRecordResponse eventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getEventId() {
        return eventId;
    }
}
