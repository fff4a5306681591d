/*
 * Translates an SDK event name and payload into the name and payload to send, using the per-event
 * settings parsed by FlareSDKEventMapping. getMappedEvent rejects unconfigured events with
 * UnmappedEventException. It passes through events whose settings are empty. Otherwise it
 * substitutes the configured name and builds a new payload by filling each configured value
 * template from the original payload.
 */
package com.qualetra.sdk.eventmapping;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlareSDKEventMap {

    private final FlareSDKEventMapping mappingConfig;

    public FlareSDKEventMap(Map<String, Object> jsonConfig) {
        this.mappingConfig = new FlareSDKEventMapping(jsonConfig);
    }

    private String applyPayloadEventMapping(String valueFormat, Map<String, Object> payload) {
        // Each %key% tag is replaced with the matching payload value. Example:
        // "lvl_%level%_%mode%" with payload {level=3} gives "lvl_3_". A missing key, a null value,
        // or a null payload all turn the tag into an empty string.
        Pattern regexTagPattern = Pattern.compile("%([^%]*)%");
        Matcher tagMatcher = regexTagPattern.matcher(valueFormat);
        StringBuffer replacementBuffer = new StringBuffer();

        while (tagMatcher.find()) {
            Object payloadValue = null;
            if (payload != null) {
                payloadValue = payload.get(tagMatcher.group(1));
            }
            // quoteReplacement keeps '$' and '\' in payload values literal instead of treating
            // them as group references.
            tagMatcher.appendReplacement(replacementBuffer, payloadValue == null ? "" : Matcher.quoteReplacement(payloadValue.toString()));
        }
        // Text after the last tag is copied unchanged; a format with no tags comes back as it was.
        tagMatcher.appendTail(replacementBuffer);

        return replacementBuffer.toString();
    }

    public FlareSDKMappedEvent getMappedEvent(String eventName, Map<String, Object> payload) throws UnmappedEventException {
        // if the event isn't mapped in config, it will not be processed at all
        if (!mappingConfig.isMappingEnabled(eventName)) {
            throw new UnmappedEventException(String.format("Event %s is not configured", eventName));
        }

        FlareSDKEventMapping.FlareSDKEventSettings mappingSettings = mappingConfig.getEventSettings(eventName);
        if (mappingSettings == null) {
            throw new UnmappedEventException(String.format("Event %s is not configured", eventName));
        }

        // The same payload object is returned, not a copy.
        if (mappingSettings.isEmpty()) {
            // if the mapping exists but is empty, return the whole message as is
            return new FlareSDKMappedEvent(eventName, payload);
        }

        String mappedEventName = eventName;
        // Only the configured keys reach the output, and every value becomes a String. Example:
        // the mapping {"af_level": "%level%"} with payload {level=5, extra=1} gives {"af_level":
        // "5"}.
        Map<String,Object> eventPayload = new HashMap<>();

        // map event name if needed
        if (mappingSettings.hasName()) {
            mappedEventName = mappingSettings.getName();
        }

        // map payload if needed
        if (mappingSettings.hasPayload()) {
            Map<String, String> payloadMapping = mappingSettings.getPayload();

            // take needed keys from provided payload using FlareSDK mappings
            for (String key : payloadMapping.keySet()) {
                String valueFormat = payloadMapping.get(key);
                String value = applyPayloadEventMapping(valueFormat, payload);
                eventPayload.put(key, value);
            }
        }
        else {
            // no payload mapping is needed, return original
            eventPayload = payload;
        }

        // Without a payload mapping, eventPayload is the caller's map itself, and it can be null.
        return new FlareSDKMappedEvent(mappedEventName, eventPayload);
    }
}
