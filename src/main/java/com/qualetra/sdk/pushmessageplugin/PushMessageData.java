package com.qualetra.sdk.pushmessageplugin;

import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * The entries of the push message that opened the app. toString gives them as a JSON object.
 */
public class PushMessageData {
    private final Map<String, String> data;

    public PushMessageData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(data);
    }
}
