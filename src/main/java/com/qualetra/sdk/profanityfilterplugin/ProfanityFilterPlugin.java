package com.qualetra.sdk.profanityfilterplugin;

import android.app.Application;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Matches whole trimmed texts against the word lists of the display language and English.
 */
public class ProfanityFilterPlugin extends FlareSDKPlugin implements IProfanityFilterPlugin {

    public static final String DEFAULT_LANGUAGE = "en";
    public static final String LOG_TAG = "ProfanityFilterPlugin";
    public static final Locale DEFAULT_LOCALE = new Locale(DEFAULT_LANGUAGE);

    private HashSet<String> wordList;
    private String activeLanguage = null;
    private Locale activeLocale;

    public ProfanityFilterPlugin(Application application) {
        super(application);
    }

    /**
     * Get the language identifier from a locale code
     * <p>
     * Example a locale identifier for France, "fr-FR" will be returned as "fr"
     * @param localeIdentifier Code of a certain locale, with or without country code.
     * @return Language part of the locale code
     */
    private String getLanguageIdentifier(String localeIdentifier) {
        // Splits at the first hyphen only: "pt-BR" gives "pt", "en_US" stays as it is.
        int hyphenIndex = localeIdentifier.indexOf("-");
        if (hyphenIndex != -1) {
            return localeIdentifier.substring(0, hyphenIndex);
        } else {
            return localeIdentifier;
        }
    }

    /**
     * Lines from assets profanityfilter/<language>.txt are added untrimmed and in their original
     * case, so file entries must be lowercase to match. A missing file is only logged, leaving the
     * set empty or unchanged.
     */
    private void loadFile(String language, boolean append) {
        if (!append)
            wordList = new HashSet<>();

        String rawPath = "profanityfilter/" + language + ".txt";

        try (InputStreamReader inputReader = new InputStreamReader(application.getAssets().open(rawPath));
             BufferedReader reader = new BufferedReader(inputReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                wordList.add(line);
            }

        } catch (Exception ex) {
            Logger.error(LOG_TAG, "Loading word filter file(" + language + ") failed! Exception: " + ex + ", " + ex.getMessage());
        }
    }

    @Override
    public boolean initialize(Map<String, Object> sdkSettings, boolean isStagingEnvironment) {
        return true;
    }

    @Override
    public boolean isBlacklisted(String text) {
        // Nothing counts as blacklisted until a display language is set.
        if (activeLanguage == null) {
            Logger.error(LOG_TAG, "No language set! 'isBlacklisted' will not work correctly until a display language is set");
            return false;
        }

        if (text != null) {

            text = text.trim();

            // Check the lowercased text using both the English and the active locale
            if (wordList.contains(text.toLowerCase(DEFAULT_LOCALE)) || wordList.contains(text.toLowerCase(activeLocale))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setDisplayLanguage(String language) {
        // Null or empty clears the language, so isBlacklisted returns false from then on.
        if(language == null || language.isEmpty()){
            activeLanguage = null;
            return;
        }

        // Setting the same language again skips the reload. The full lowercased tag picks the
        // file, so "fr-FR" loads profanityfilter/fr-fr.txt.
        if(!language.toLowerCase().equals(activeLanguage)) {
            activeLanguage = language.toLowerCase();
            activeLocale = new Locale(getLanguageIdentifier(activeLanguage));
            Logger.info(LOG_TAG, "Set profanity language: " + activeLanguage);
            // Load the word list of the active language, then also the English one.
            loadFile(activeLanguage, false);
            if (!activeLanguage.equals(DEFAULT_LANGUAGE)) {
                // Append the English list
                loadFile(DEFAULT_LANGUAGE, true);
            }
        }
    }
}
