/*
 * Opens social pages and shares links by starting Android intents from the Application context.
 * initialize stores the config map, which openSocialPage reads as lists of URL templates. Each
 * template is filled with the identifier and tried in order until one opens. openUrl is the shared
 * step: it opens a URL only if some activity can handle it.
 */
package com.qualetra.sdk.social;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.URLUtil;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.util.Logger;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

public class SocialSystem extends FlareSDKPlugin implements ISocialSystem
{
    private static final String LOG_TAG = "SocialSystem";

    /**
     * Set by initialize and read by openSocialPage, so initialize must run first.
     */
    private Map<String, Object> config;

    public SocialSystem(Application application)
    {
        super(application);
    }

    /**
     * Returns false for null or empty input and when no activity resolves the VIEW intent, so a
     * failed lookup is reported without throwing. NEW_TASK is needed because the Application
     * context has no activity task.
     */
    private boolean openUrl(String url)
    {
        if (url == null || url.length() == 0)
        {
            return false;
        }

        PackageManager packageManager = application.getPackageManager();
        Intent socialAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        socialAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (packageManager.queryIntentActivities(socialAppIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
        {
            return false;
        }

        try
        {
            application.startActivity(socialAppIntent);
            return true;
        }
        catch (ActivityNotFoundException exception)
        {
            // The activity can still be missing when the start runs after the lookup; this catch
            // turns that case into false.
            Logger.warn(LOG_TAG, String.format("Couldn't open URL: %s", url), exception);
            return false;
        }
    }

    @Override
    public boolean initialize(Map<String,Object> config, boolean isStagingEnvironment)
    {
        this.config = config;
        return true;
    }

    @Override
    public boolean openSocialPage(String configKey, String identifier)
    {
        // The value must be a list of format strings, for example one containing %s that takes the
        // identifier.
        List<String> urls = (List<String>) config.get(configKey);
        if (urls == null)
        {
            Logger.warn(LOG_TAG, String.format("Couldn't read social configuration for %s.", configKey));
        }
        else
        {
            for (String urlTemplate : urls)
            {
                String url;

                try
                {
                    // The identifier is the only format argument. A template with %d throws
                    // IllegalFormatConversionException and is skipped, while a template with no
                    // specifier comes out unchanged.
                    url = String.format(urlTemplate, identifier);
                } catch (IllegalFormatException exception)
                {
                    Logger.warn(LOG_TAG, String.format("Couldn't build social URL for %s.", configKey));
                    continue;
                }

                if (openUrl(url))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean openSocialPageWithUrl(String primaryUrl)
    {
        return openSocialPageWithUrl(primaryUrl, null);
    }

    @Override
    public boolean openSocialPageWithUrl(String primaryUrl, String fallbackUrl)
    {
        // Short-circuit: the fallback is tried only if the primary fails, and a null fallback
        // yields false.
        return openUrl(primaryUrl) || openUrl(fallbackUrl);
    }

    @Override
    public void shareLinkWithDescription(String link, String sourceDescription)
    {
        // Invalid links are logged and dropped without opening anything.
        if (!URLUtil.isValidUrl(link))
        {
            Logger.error(LOG_TAG, String.format("%s is not a valid URL!", link));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sourceDescription);
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        // The chooser title repeats sourceDescription, which also fills the subject.
        Intent chooserIntent = Intent.createChooser(shareIntent, sourceDescription);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        application.startActivity(chooserIntent);
    }
}
