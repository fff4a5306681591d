/*
 * Implements ISocialSystem for an unconfigured plugin: each method logs the shared error under the
 * SocialSystem tag, the open methods return false and sharing shows no dialog.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.util.LoggerInstance;

// Stand-in for the plugin when it is not initialized
public class SocialSystemUninitialized extends UninitializedPlugin implements ISocialSystem
{
    private static final LoggerInstance log = new LoggerInstance("SocialSystem");

    @Override
    public boolean openSocialPage(String configKey, String identifier)
    {
        // False matches the interface's failure result, so callers see the same outcome as a page
        // that could not be opened.
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public boolean openSocialPageWithUrl(String primaryUrl)
    {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public boolean openSocialPageWithUrl(String primaryUrl, String fallbackUrl)
    {
        log.error(ERROR_MESSAGE);
        return false;
    }

    @Override
    public void shareLinkWithDescription(String link, String sourceDescription)
    {
        log.error(ERROR_MESSAGE);
    }
}
