/*
 * One event of the gateway's events request, filled once by the constructor. It has no getters, so
 * its fields reach the request only through JSON serialization, under their own names such as
 * sessionId, event and properties.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One event in the gateway's events request.
 */
public class TrackingEvent {
    private String type;
    private String sessionId;
    private String appVersion;
    private Map<String, Object> event;
    private Map<String, Object> properties;

    public TrackingEvent(String type, String sessionId, String appVersion, Map<String, Object> event, Map<String, Object> properties) {
        this.type = type;
        this.sessionId = sessionId;
        this.appVersion = appVersion;
        this.event = event;
        this.properties = properties;
    }
}
