/*
 * Parses the "events" configuration object into one settings entry per SDK event name. An entry's
 * optional "name" renames the event and its optional "payload" maps output keys to value
 * templates. FlareSDKEventMap queries this class to decide whether an event is mapped and how.
 */
package com.qualetra.sdk.eventmapping;

import java.util.HashMap;
import java.util.Map;

public class FlareSDKEventMapping {

    /**
     * A null field means that part is not configured. The getters return the stored references,
     * not copies.
     */
    class FlareSDKEventSettings {
        private final String name;
        private final Map<String, String> payload;

        FlareSDKEventSettings(String name, Map<String, String> payload) {
            this.name = name;
            this.payload = payload;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        public boolean hasName() {
            return this.name != null;
        }

        public boolean hasPayload() {
            return this.payload != null;
        }

        /**
         * True when the entry exists but configures neither part; FlareSDKEventMap then forwards
         * the event unchanged.
         */
        public boolean isEmpty() {
            return this.name == null && this.payload == null;
        }
    }

    private final HashMap<String, FlareSDKEventSettings> eventMappingConfig;

    /**
     * A null config leaves the map empty, so every event reports as unmapped.
     */
    FlareSDKEventMapping(Map<String, Object> jsonEventConfig) {
        this.eventMappingConfig = new HashMap<>();

        if (jsonEventConfig != null) {
            for (String sdkEventName : jsonEventConfig.keySet()) {
                // every entry whose value is an object is added as event configuration,
                // using its optional name and payload
                if (jsonEventConfig.get(sdkEventName) instanceof Map) {
                    // A "name" that is not a String, or a "payload" that is not a Map, throws
                    // during the casts, and that event is left out entirely.
                    try {
                        Map<String, Object> eventSettings = (Map<String, Object>) jsonEventConfig.get(sdkEventName);
                        FlareSDKEventSettings currentEventSettings = new FlareSDKEventSettings(
                                (String) eventSettings.get("name"),
                                (Map<String, String>) eventSettings.get("payload")
                        );
                        eventMappingConfig.put(sdkEventName, currentEventSettings);
                    } catch (ClassCastException ignored) {} // ignore as the config is corrupted here
                }
            }
        }
    }

    public boolean isMappingEnabled(String sdkEventName) {
        return this.eventMappingConfig.containsKey(sdkEventName);
    }

    public FlareSDKEventSettings getEventSettings(String sdkEventName) {
        // An event skipped during parsing gives null here, the same as one never configured.
        return isMappingEnabled(sdkEventName) ? this.eventMappingConfig.get(sdkEventName) : null;
    }
}
