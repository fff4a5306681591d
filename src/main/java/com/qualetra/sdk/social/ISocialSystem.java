package com.qualetra.sdk.social;

/**
 * This interface provides basic functions for social sharing and social pages.
 *
 * Functions for opening social pages of the publisher do their best to open a social page
 * and returning if this was successful.
 *
 * All functions return true if their action was performed successfully and false otherwise.
 */
public interface ISocialSystem
{
    /**
     * Shares the given link and sourceDescription through the platform share dialog.
     *
     * @param link The link
     * @param sourceDescription A sourceDescription for the receiver of the link.
     */
    void shareLinkWithDescription(String link, String sourceDescription);

    /**
     * Tries to open the social page of the given type and with the give identifier through an intent.
     * @param configKey The key in the configuration where the social page url is configured.
     * @param identifier The identifier of the social page on the respective platform
     *
     * @return True if opening the social page was successful, false otherwise.
     */
    boolean openSocialPage(String configKey, String identifier);

    /**
     * Convenience method. Equivalent to @{openSocialPageWithUrl(primaryUrl, null);}
     */
    boolean openSocialPageWithUrl(String primaryUrl);

    /**
     * Tries to open the given primaryUrl or (if not possible) the fallbackUrl.
     *
     * @param primaryUrl The url that will be opened with the highest priority.
     * @param fallbackUrl If the primary url can't be opened, this will be tried as a backup before
     *                    false is returned.
     */
    boolean openSocialPageWithUrl(String primaryUrl, String fallbackUrl);
}
