/*
 * Starts KTPlay and logs a platform user into it, using the app key set chosen for a region.
 * initialize reads the appKeys map. With one entry it loads the "default" set at once; with more
 * it waits for setRegion to pick one. setPlatformUser and setRegion both call startKtPlay and then
 * login, so whichever call arrives last, once the user id and any needed region are known,
 * triggers the start. Failed logins are retried through the Handler, and a successful login
 * reports the KTPlay user id, app id and region to the attributes provider.
 */
package com.qualetra.sdk.ktplayplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Message;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.util.LoggerInstance;
import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTError;
import com.ktplay.open.KTPlay;
import com.ktplay.open.KTUser;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class KtPlayPlugin extends FlareSDKPlugin implements IFlareSDKOptionalPlugin, IKtPlayPlugin, Handler.Callback {

    private static LoggerInstance log = new LoggerInstance(KtPlayPlugin.class.getSimpleName());
    private static final String DEFAULT_REGION = "default";
    private static final int FAILED_LOGIN_RESCHEDULE_TYPE = 0;

    /**
     * Created on the constructing thread, so retries run on that thread's looper, where
     * handleMessage runs the Runnable each message carries.
     */
    private final Handler failedLoginRetryScheduler;
    private Map<String, Object> appKeyConfig;
    private IFlareSDKUserAttributesProvider userAttributesProvider;
    private boolean isRegionNeeded;
    private String region;
    private String platformUserId;
    private Activity activity;

    private String appKey;
    private String appSecret;
    private String appId;

    public KtPlayPlugin(Application application) {
        super(application);

        failedLoginRetryScheduler = new Handler(this);
    }

    private void login(final String platformUserId) {
        if (!KTAccountManager.isLoggedIn()) {
            // Region and app id are copied when login is called, so the attributes reported on
            // success reflect the values at that moment, even if the fields change meanwhile.
            final String region = isRegionNeeded ? this.region : DEFAULT_REGION;
            final String appId = this.appId;
            KTAccountManager.loginWithGameUser(platformUserId, new KTAccountManager.KTGameUserLoginListener() {
                @Override
                public void onLoginResult(boolean success, String message, KTUser user, final KTError error) {
                    if (error != null) {
                        log.error(String.format("Login failed with error %s: %s - %s", error.failureReason,
                                error.description, error.recoverySuggestion));
                        // Each failure schedules another login after 1000 ms with no limit on
                        // attempts. Once KTAccountManager reports a logged-in user, login does
                        // nothing.
                        Message msg = failedLoginRetryScheduler.obtainMessage(FAILED_LOGIN_RESCHEDULE_TYPE, new Runnable() {
                            @Override
                            public void run() {
                                login(platformUserId);
                            }
                        });
                        failedLoginRetryScheduler.sendMessageDelayed(msg, 1000);
                    } else {
                        log.info(String.format("Login result: %s", message));

                        if (userAttributesProvider != null) {
                            Map<String, Object> userAttributes = new HashMap<>();
                            userAttributes.put("ktplay_user_id", user.getUserId());
                            userAttributes.put("ktplay_app_id", appId);
                            userAttributes.put("ktplay_region", region);
                            userAttributesProvider.updateUserAttributes(userAttributes);
                        }
                    }
                }
            });
        }
    }

    private boolean setKtPlayData(String region) {
        boolean result = false;

        // Unchecked cast: each appKeys entry is expected to map appKey, appSecret and appId to
        // strings. If any of the three is null or empty, the fields keep their earlier values and
        // false is returned.
        Map<String, String> appKeySet = (Map<String, String>) appKeyConfig.get(region);
        if (appKeySet == null) {
            log.warn("Plugin is enabled but default config is missing");
        } else {
            String appKey = appKeySet.get("appKey");
            String appSecret = appKeySet.get("appSecret");
            String appId = appKeySet.get("appId");
            if (appKey != null && !appKey.isEmpty()
                    && appSecret != null && !appSecret.isEmpty()
                    && appId != null && !appId.isEmpty()) {
                this.appKey = appKey;
                this.appSecret = appSecret;
                this.appId = appId;
                result = true;
            } else {
                log.warn("Plugin is enabled but config is missing");
            }
        }

        return result;
    }

    private boolean startKtPlay() {
        // Parsed as (isRegionNeeded && region == null) || platformUserId == null. KTPlay starts
        // only with a user id, and also with a region when several key sets exist.
        if (isRegionNeeded && region == null || platformUserId == null) {
            return false;
        } else {
            KTPlay.startWithAppKey(activity, appKey, appSecret);
        }

        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.obj instanceof Runnable) {
            ((Runnable) msg.obj).run();
        }
        // Returning true marks every message as handled, including ones that carry no Runnable.
        return true;
    }

    @Override
    public boolean initialize(Map<String, Object> sdkSettings, boolean isStagingEnvironment) {
        appKeyConfig = (Map<String, Object>) sdkSettings.get("appKeys");
        if (appKeyConfig == null) {
            log.warn("Plugin is enabled but config is missing");
            return false;
        }
        // Example: appKeys with entries for two regions sets isRegionNeeded and returns true with
        // no keys loaded yet. A single entry, whatever its name, is looked up under "default". An
        // empty map also goes to setKtPlayData and returns false.
        if (appKeyConfig.size() > 1) {
            isRegionNeeded = true;
        } else {
            return setKtPlayData(DEFAULT_REGION);
        }

        return true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        KTPlay.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // The resumed activity is the one later passed to KTPlay.startWithAppKey.
        this.activity = activity;
        KTPlay.onResume(activity);
    }

    @Override
    public void setPlatformUser(String platformUserId, String accessToken) {
        this.platformUserId = platformUserId;

        if (startKtPlay()) {
            login(platformUserId);
        }
    }

    @Override
    public boolean setRegion(String region) {
        boolean result = false;

        // Only a region whose key set was read is kept, and only once; later calls are logged and
        // return false.
        if (this.region != null) {
            log.warn(String.format("region has already been set to %s, not setting to %s", this.region, region));
        } else {
            if (setKtPlayData(region)) {
                this.region = region;
                if (startKtPlay()) {
                    login(platformUserId);
                }
                result = true;
            }
        }

        return result;
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }
}
