package com.qualetra.sdk.profanityfilterplugin;

/**
 * Interface for ProfanityFilterPlugin
 */
public interface IProfanityFilterPlugin {
    /**
     * Set the current language for displaying texts
     * <p>
     * This should be updated when the user changes display language to ensure that text is properly filtered.
     * </p>
     * @param language Identifier of the language, eg "en" for English.
     */
    void setDisplayLanguage(String language);

    /**
     * Has any language loaded a blacklist file and this string is in any of those lists
     * @param text Text to check for blacklist status
     * @return True if the text is in the blacklist(s)
     */
    boolean isBlacklisted(String text);
}
