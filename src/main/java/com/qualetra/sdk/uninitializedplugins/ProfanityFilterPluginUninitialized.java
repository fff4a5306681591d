/*
 * Implements IProfanityFilterPlugin for an unconfigured plugin; each method logs the shared error
 * under the ProfanityFilterPlugin tag.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.util.LoggerInstance;

// Stand-in for the plugin when it is not initialized
public class ProfanityFilterPluginUninitialized extends UninitializedPlugin implements IProfanityFilterPlugin
{
    private static final LoggerInstance log = new LoggerInstance("ProfanityFilterPlugin");

    @Override
    public boolean isBlacklisted(String text)
    {
        // Returning false means every text is reported as not blacklisted, so callers get no
        // filtering.
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public void setDisplayLanguage(String languageCode)
    {
        log.error(ERROR_MESSAGE);
    }
}
