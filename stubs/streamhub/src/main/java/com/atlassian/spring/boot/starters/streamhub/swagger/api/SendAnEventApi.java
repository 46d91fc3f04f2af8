// Stand-in for the event service client's API, which is not to be had here: see the README.
package com.atlassian.spring.boot.starters.streamhub.swagger.api;

import com.atlassian.spring.boot.starters.streamhub.swagger.model.InputEventPayload;
import com.atlassian.spring.boot.starters.streamhub.swagger.model.PostEventRecordResponse;

/**
 * Posts one event record to the event service.
 */
public interface SendAnEventApi {

    PostEventRecordResponse postEventRecord(InputEventPayload inputEventPayload);
}
