/*
 * Reads the game id and base URL from a plugin config map and keeps them, with the staging flag,
 * for later getters. initialize must run first, since the getters return null until it sets the
 * values.
 */
package com.qualetra.sdk.pushmessageplugin;

import com.qualetra.sdk.util.Logger;

import java.util.Map;

class PushMessagePluginConfig
{

    private static final String CONFIG_PARAMETER_BASE_URL = "baseUrl";
    private static final String CONFIG_PARAMETER_GAME_ID = "gameId";

    private String baseUrl;
    private String gameId;
    private boolean isStagingEnvironment;

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getGameId()
    {
        return gameId;
    }

    /**
     * Returns the String under configKey, or null with a warning when the key is absent, maps to
     * null or maps to an empty string. A non-String value makes the cast throw ClassCastException.
     */
    String getStringValue (Map<String, Object> config, String configKey)
    {
        String stringValue = null;
        if (config.containsKey(configKey))
        {
            stringValue = (String) config.get(configKey);
        }
        if (stringValue == null || stringValue.isEmpty())
        {
            Logger.warn("PushMessagePlugin", "config parameter missing: " + configKey);
            stringValue = null;
        }
        return stringValue;
    }


    /**
     * Returns true only when both values are non-empty. baseUrl is read only after gameId is
     * found, so a missing gameId logs one warning and leaves baseUrl unchanged. Example: {gameId
     * "g", baseUrl ""} sets gameId, sets baseUrl to null and returns false.
     */
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment)
    {
        boolean result = false;
        // Stored before the null check, so the flag is kept even when initialize fails.
        this.isStagingEnvironment = isStagingEnvironment;

        if (config == null)
        {
            Logger.warn("PushMessagePlugin", "Config is null. Aborting! ");
            return false;
        }

        gameId = getStringValue(config, CONFIG_PARAMETER_GAME_ID);
        if (gameId != null)
        {
            baseUrl = getStringValue(config, CONFIG_PARAMETER_BASE_URL);
            if (baseUrl != null)
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isStagingEnvironment()
    {
        return isStagingEnvironment;
    }
}
