package com.qualetra.sdk.crashplugin;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.utils.HockeyLog;

/**
 * Registers HockeyApp crash reporting and metrics. It attaches the platform user id, cached across
 * launches, to reports.
 */
public class CrashPlugin extends FlareSDKPlugin {

    private static final String LOG_TAG = "CrashPlugin";
    private static final String LOG_LEVEL_CONFIG_KEY = "hockeyLogLevel";
    private static final String USER_ID_KEY = "crashUserId";

    private String appId;
    private String userId;
    private DateFormat df;

    private CrashManagerListener crashManagerListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }

        //Enable submission of User IDs to Hockeyapp
        @Override
        public String getUserID() {
            return CrashPlugin.this.userId;
        }

        // report the current time as contact info
        @Override
        public String getContact() {
            // Reports the current time as the contact field. The format ends in a literal Z, so it
            // is only true UTC after initialize sets the zone; e.g. 09:30 local at UTC+2 prints
            // 07:30:00Z.
            return df.format(CalendarProvider.now());
        }
    };

    public CrashPlugin(Application application) {
        super(application);
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    }

    private int getLogLevelFromConfig(String levelString) {
        // mapping config string to HockeyApp log level
        int level = Log.ERROR;
        // A switch on a null String throws, which is why setHockeyLogLevel returns early on null.
        switch (levelString) {
            case "verbose":
                level = Log.VERBOSE;
                break;
            case "debug":
                level = Log.DEBUG;
                break;
            case "warning":
                level = Log.WARN;
                break;
        }
        return level;
    }

    private void setHockeyLogLevel(Map<String, Object> configuration) {
        String configLogString = (String) configuration.get(LOG_LEVEL_CONFIG_KEY);

        // if the config key is not there, ignore it
        if (configLogString == null) {
            return;
        }

        HockeyLog.setLogLevel(getLogLevelFromConfig(configLogString));
    }

    @Override
    public boolean initialize(Map<String, Object> configuration, boolean isStagingEnvironment) {
        // check if we have something
        if (configuration == null || application == null) {
            return false;
        }

        // enforce UTC timezone for all dates
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // get the app id from config
        appId = (String) configuration.get("appId");
        if (appId == null || appId.isEmpty()) {
            Logger.warn(LOG_TAG,"appId is missing, aborting.");
            return false;
        }
        Logger.info(LOG_TAG,"Using appId: " + appId);

        // initialize the user id from the cache
        userId = (String)storage.getCacheObjectForKey(USER_ID_KEY, String.class);

        // check if loglevel is set in a config
        setHockeyLogLevel(configuration);

        // initialize hockeyapp crash reporting
        MetricsManager.register(application, appId);
        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // register for crash manager
        CrashManager.register(application, appId, crashManagerListener);
    }

    @Override
    public void setPlatformUser(String platformUserId, String accessToken) {
        // A null platformUserId also counts as new, so it clears the cached id.
        if (userId == null || !userId.equals(platformUserId)) {
            // put user id into the cache if it's a new one
            userId = platformUserId;
            storage.setCacheObjectForKey(USER_ID_KEY, userId);
        }
    }
}
