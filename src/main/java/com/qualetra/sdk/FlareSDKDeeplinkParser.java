/*
 * Pulls user attributes out of an incoming deeplink by matching a regex for userattr[key]=value
 * pairs, first against the URL-decoded uri and then, if present, against the Base64-decoded
 * fg_payload query parameter. One eagerly created instance is shared through getInstance, while
 * the pattern lives in a static field that initInstance can replace. The payload is parsed after
 * the uri, so a key found in both ends up with the payload's value.
 */
package com.qualetra.sdk;

import android.net.Uri;
import android.util.Base64;

import com.qualetra.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FlareSDKDeeplinkParser {
    private static final FlareSDKDeeplinkParser instance = new FlareSDKDeeplinkParser();
    private static final String LOG_TAG = "FlareSDKDeeplinkParser";
    private static final String DEFAULT_PAYLOAD_PARAMETER = "fg_payload";

    /**
     * Regex whose group 1 is the attribute name and group 2 its value, the order
     * FlareSDKUtil.addToMap relies on; being static, replacing it affects the shared instance.
     */
    private static String userAttributesPattern;

    private FlareSDKDeeplinkParser() {
        userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
    }

    /**
     * Returns the Base64 fg_payload parameter decoded as UTF-8 text, or null when the uri is null,
     * the parameter is absent or not Base64, or the lookup throws.
     */
    private String decodeDeeplinkPayload(Uri deeplinkUri) {
        String payload = null;
        if (deeplinkUri != null) {
            try {
                // Android's Uri throws UnsupportedOperationException here for an opaque uri such
                // as mailto:x; that is caught and leaves payload null.
                payload = deeplinkUri.getQueryParameter(DEFAULT_PAYLOAD_PARAMETER);
            } catch (Exception e) {
                Logger.info(LOG_TAG, "Couldn't decode deeplink payload");
            }

            if (payload != null) {
                try {
                    byte[] data = Base64.decode(payload, Base64.DEFAULT);
                    payload = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    payload = null;
                }
            }
        }
        return payload;
    }

    public static FlareSDKDeeplinkParser getInstance() {
        return instance;
    }

    /**
     * Calling this static method first initializes the class, so the instance constructor has
     * already stored the default pattern and this assignment is the one that stays for later
     * extractions.
     */
    public static void initInstance(String customDeeplinkParam) {
        userAttributesPattern = customDeeplinkParam;
    }

    /**
     * The uri must be non-null, since toString is called on it before any check; on a decoding
     * error the result is the immutable empty map.
     */
    public Map<String, Object> extractUserAttributesFromDeeplink(Uri deeplinkUri) {
        Map<String, Object> thisDeeplinkParams;
        try {
            // Decoding restores escaped brackets and equals signs, e.g. userattr%5Blevel%5D%3D5
            // becomes userattr[level]=5, which the pattern can then match; a malformed escape
            // throws IllegalArgumentException.
            String deeplinkUriString = URLDecoder.decode(deeplinkUri.toString(), "UTF-8");
            Logger.info(LOG_TAG, "deeplinkUriString: " + deeplinkUriString);
            thisDeeplinkParams = new HashMap<>();
            FlareSDKUtil.addToMap(thisDeeplinkParams, deeplinkUriString, userAttributesPattern);
            String extractedPayload = decodeDeeplinkPayload(deeplinkUri);
            if (extractedPayload != null) {
                FlareSDKUtil.addToMap(thisDeeplinkParams, extractedPayload, userAttributesPattern);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, "can't decode uri: " + e.toString());
            return Collections.emptyMap();
        }

        return thisDeeplinkParams;
    }
}
