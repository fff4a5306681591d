/*
 * Keeps the String fields of a push message in a private SharedPreferences file so they can be
 * read back once later. saveMessage merges a Bundle's String values into the file. consumeMessage
 * snapshots everything, clears the file and wraps the snapshot in a PushMessageData.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class PushMessagePreferences
{
    private static final String PUSH_MESSAGE_PREFERENCES_KEY = "PushMessagePreferences";

    private final Application application;

    public PushMessagePreferences(Application application)
    {
        this.application = application;
    }

    private void clearMessage()
    {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        edit.clear();
        // apply writes to disk in the background, while the in-memory preferences are cleared at
        // once.
        edit.apply();
    }

    /**
     * The entries are copied into a new map before clearMessage runs, so the returned data
     * survives the clear. With nothing saved it returns a PushMessageData over an empty map rather
     * than null.
     */
    public PushMessageData consumeMessage()
    {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Map<String, String> map = new HashMap<String, String>();
        for (Entry<String, ?> entry : preferences.getAll().entrySet())
        {
            map.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }

        clearMessage();

        return new PushMessageData(map);
    }

    /**
     * The file is not cleared here, so keys from earlier saves that are not overwritten stay until
     * consumed. Bundle.getString gives null for non-String values, so those keys are skipped.
     */
    public void saveMessage(Bundle bundle)
    {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        for (String key : bundle.keySet())
        {
            String value = bundle.getString(key);
            if (value != null) { edit.putString(key, value); }
        }
        edit.apply();
    }
}
