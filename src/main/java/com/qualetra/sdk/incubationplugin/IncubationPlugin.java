/*
 * Connects the host app to an incubation gateway: it registers or logs in a platform user for the
 * game user id, then sends user attributes, periodic keep-alive events, tracked events and
 * purchase receipts. Every delayed job runs through one Handler, keyed by the TaskType ordinal, so
 * each job type has at most one pending message. The platformAuthenticationDone flag gates the
 * work: attributes wait in a map and receipts wait in storage until setPlatformUser marks
 * authentication done and flushes both. Activity pause and resume either stop the keep-alive job,
 * restart it, retry authentication, or log in again after a long suspend.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPlatformUserConsumer;
import com.qualetra.sdk.IFlareSDKPlatformUserIdProviderPlugin;
import com.qualetra.sdk.IFlareSDKReceiptValidationPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class IncubationPlugin extends FlareSDKPlugin implements IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin, IFlareSDKEventPlugin, Handler.Callback {
    private static final String LOG_TAG = "IncubationPlugin";
    private final static String GAME_USER_ID_PROPERTY_NAME = "gameUserId";
    private static final String RETRY_AUTHENTICATION_DELAY_SECONDS_KEY = "retryAuthenticationDelaySeconds";
    private static final String USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY = "userAttributeUpdateDelaySeconds";
    private static final String KEEP_ALIVE_UPDATE_DELAY_SECONDS_KEY = "keepAliveUpdateDelaySeconds";
    private static final String CACHED_RECEIPTS = "cachedReceipts";
    /**
     * A pause longer than one minute counts as a new session, and the next resume logs in again.
     */
    private static final long SESSION_THRESHOLD_MS = 60 * 1000;
    private IncubationGatewayClient client;
    private IFlareSDKPlatformUserConsumer platformUserIdConsumer;

    // Incubation gateway config
    private long retryAuthenticationDelaySeconds = 10;
    private long userAttributeUpdateDelaySeconds = 10;
    private long keepAliveEventUpdateDelaySeconds = 60;
    private boolean platformAuthenticationDone = false;
    /**
     * True only while a register or login request is in flight; setGameUserId ignores calls while
     * it is set, and both callbacks clear it.
     */
    private boolean isPlatformAuthenticating = false;
    /**
     * Long.MAX_VALUE makes now minus lastSuspend negative, so isNewSession is false until the
     * first pause records a real time.
     */
    private long lastSuspend = Long.MAX_VALUE;

    private String currentGameUserId;
    private String currentPlatformUserId;
    private String currentSessionId;
    private String appVersion;
    /**
     * Attribute changes waiting to be sent; later values for the same key overwrite earlier ones
     * until the update job drains the map.
     */
    private Map<String, Object> userAttributeUpdates = new HashMap<>();
    private final IFlareSDKUserAttributesProvider.UserAttributesListener userAttributesListener = new IFlareSDKUserAttributesProvider.UserAttributesListener() {
        @Override
        public void callback(Map<String, Object> properties) {
            // Changes are merged and sent later in one batch, because the update job restarts its
            // timer on every callback.
            userAttributeUpdates.putAll(properties);

            scheduleUserAttributeUpdateJob();
        }
    };

    // Task handler
    private Handler updateRequestHandler = new Handler(this);

    /**
     * Each constant's ordinal is the Handler message code, which lets hasMessages and
     * removeMessages act on one job type.
     */
    private enum TaskType {
        AUTHENTICATION_RETRY,
        USER_ATTRIBUTE_UPDATE,
        KEEP_ALIVE_UPDATE
    }

    public IncubationPlugin(Application application) {
        super(application);
    }

    private void InfoLog(String message) {
        Logger.info(LOG_TAG, message);
    }

    private long getFromConfigOrDefault(Map<String, Object> config, String key, long defaultValue) {
        Object value = config.get(key);
        // Present values must be Long; a config entry of any other numeric type fails the cast
        // instead of falling back to the default.
        return value != null ? (Long) value : defaultValue;
    }

    private boolean isNewSession() {
        // Example: paused at t and resumed at t plus 61000 ms, the difference 61000 exceeds 60000,
        // so this returns true.
        return System.currentTimeMillis() - lastSuspend > SESSION_THRESHOLD_MS;
    }

    private void scheduleTaskWithDelay(final TaskType task, Runnable taskRunnable, long seconds) {
        // The job is skipped if one of the same type is already pending, so callers that want a
        // fresh delay call stopTask first.
        if (!updateRequestHandler.hasMessages(task.ordinal())) {
            InfoLog("scheduleTaskWithDelay: " + task.name());
            Message message = updateRequestHandler.obtainMessage(task.ordinal(), taskRunnable);
            updateRequestHandler.sendMessageDelayed(message, seconds * 1000);
        }
    }

    private void stopTask(TaskType task) {
        if (updateRequestHandler.hasMessages(task.ordinal())) {
            InfoLog("stopTask: " + task.name());
            updateRequestHandler.removeMessages(task.ordinal());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages that carry a Runnable run; others are still reported as handled by
        // returning true.
        if (msg.obj != null && msg.obj instanceof Runnable) {
            InfoLog("Running task: " + TaskType.values()[msg.what].name());
            Runnable taskToRun = (Runnable) msg.obj;

            taskToRun.run();
        }
        return true;
    }

    private void scheduleUserAttributeUpdateJob() {
        InfoLog("scheduling updateUserAttributes");
        // Removing the pending job before scheduling restarts the countdown. Example: with a 10
        // second delay, attributes at 0 s and 4 s cause one send at 14 s.
        stopTask(TaskType.USER_ATTRIBUTE_UPDATE);
        scheduleTaskWithDelay(TaskType.USER_ATTRIBUTE_UPDATE, new Runnable() {
            @Override
            public void run() {
                InfoLog("running scheduled userAttributesUpdate");

                // Before authentication the map is left as is, so the queued values go out on the
                // job that setPlatformUser schedules.
                if (platformAuthenticationDone && !userAttributeUpdates.isEmpty()) {
                    InfoLog("Sending user attributes");
                    // send user attributes to backend
                    InfoLog(userAttributeUpdates.toString());
                    List<IncubationGatewayClient.UserAttributeUpdate> userAttributeUpdateList = new ArrayList<IncubationGatewayClient.UserAttributeUpdate>();
                    for (Map.Entry<String, Object> entry : userAttributeUpdates.entrySet()) {
                        userAttributeUpdateList.add(new IncubationGatewayClient.UserAttributeUpdate(entry.getKey(), entry.getValue()));
                    }
                    // The map is cleared as soon as the list is built, so attributes that arrive
                    // during the request wait for the next job.
                    userAttributeUpdates.clear();

                    client.sendUserAttributes(currentPlatformUserId, userAttributeUpdateList, new HttpPostCallback<Void>() {
                        @Override
                        public void onResponse(int statusCode, Void content) {
                            InfoLog("finished userAttributesUpdate with status " + statusCode);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // Failure
                            InfoLog("failure when userAttributesUpdate: " + throwable);
                        }
                    });
                }
            }
        }, userAttributeUpdateDelaySeconds);
    }

    private void scheduleKeepAliveUpdateJob() {
        InfoLog("scheduling user_activity event");

        stopTask(TaskType.KEEP_ALIVE_UPDATE);
        scheduleTaskWithDelay(TaskType.KEEP_ALIVE_UPDATE, new Runnable() {
            @Override
            public void run() {
                InfoLog("running scheduled user_activity event");

                // The job reschedules itself only while authenticated, and onActivityPaused
                // removes the pending message, so the chain stops in the background.
                if (platformAuthenticationDone) {
                    InfoLog("Sending user_activity");
                    trackEvent("user_activity", null);
                    scheduleKeepAliveUpdateJob();
                }
            }
        }, keepAliveEventUpdateDelaySeconds);
    }

    private void scheduleRetryAuthentication() {
        InfoLog("scheduling authentication retry");

        stopTask(TaskType.AUTHENTICATION_RETRY);
        scheduleTaskWithDelay(TaskType.AUTHENTICATION_RETRY, new Runnable() {
            @Override
            public void run() {
                InfoLog("run retryAuthenticationIfNecessary");
                // cancel if authentication has succeeded
                if (platformAuthenticationDone) {
                    // No retry is pending by now, because this message has already been taken from
                    // the queue.
                    stopTask(TaskType.AUTHENTICATION_RETRY);
                }
                // otherwise retry authentication process
                else {
                    InfoLog("authentication retrying...");
                    // This goes through the full login or register path again; setGameUserId also
                    // removes any pending retry before it starts.
                    setGameUserId(currentGameUserId);
                }
            }
        }, retryAuthenticationDelaySeconds);
    }

    private void validatePendingReceipts() {
        InfoLog("Validating pending receipts");

        TypeToken listType = new TypeToken<List<CachedReceipt>>() {
        };

        // Receipts stored while unauthenticated are read back as a list through Gson type
        // information, since the element type is erased at runtime.
        List<CachedReceipt> cachedReceipts = (List<CachedReceipt>) storage.getCacheObjectForKey(CACHED_RECEIPTS, listType.getType());

        if (cachedReceipts != null) {
            for (CachedReceipt receipt : cachedReceipts) {
                // setPlatformUser sets platformAuthenticationDone before calling this method, so
                // each receipt takes the sending branch of validateReceipt instead of being stored
                // again.
                validateReceipt(receipt.getIsoCurrencyCode(), receipt.getReceipt(), receipt.getSignature());
            }
        }

        // The stored list is replaced by an empty one after every receipt has been handed to the
        // client, so each receipt is sent only once.
        storage.setCacheObjectForKey(CACHED_RECEIPTS, new ArrayList<CachedReceipt>());
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        // The plugin stays inactive unless the app's manifest meta-data turns on incubation mode,
        // even when a config entry is present.
        if (!isIncubationModeEnabled()) {
            Logger.warn(LOG_TAG, "incubation mode switched off, but config entry is still present.");
            return false;
        }

        String gameId = (String) config.get("gameId");
        String incubationGatewayUrl = (String) config.get("incubationGatewayUrl");

        try {
            // The version name is read before the checks because login, registration and every
            // tracked event send it.
            appVersion = application.getApplicationContext().getPackageManager()
                    .getPackageInfo(application.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
        }

        if (gameId == null || "".equals(gameId)) {
            Logger.warn(LOG_TAG, "config param \"gameId\" missing or invalid");
            return false;
        }
        if (incubationGatewayUrl == null || "".equals(incubationGatewayUrl)) {
            Logger.warn(LOG_TAG, "config param \"incubationGatewayUrl\" missing or invalid");
            return false;
        }
        // A missing package entry leaves appVersion null, so initialization fails here rather than
        // sending requests without a version.
        if (appVersion == null || "".equals(appVersion)) {
            Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
            return false;
        }

        // The field values passed in as defaults are the built-in delays: 10, 10 and 60 seconds.
        retryAuthenticationDelaySeconds = getFromConfigOrDefault(config, RETRY_AUTHENTICATION_DELAY_SECONDS_KEY, retryAuthenticationDelaySeconds);
        userAttributeUpdateDelaySeconds = getFromConfigOrDefault(config, USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY, userAttributeUpdateDelaySeconds);
        keepAliveEventUpdateDelaySeconds = getFromConfigOrDefault(config, KEEP_ALIVE_UPDATE_DELAY_SECONDS_KEY, keepAliveEventUpdateDelaySeconds);

        // The client is created only when every check passes, and the other methods use it without
        // checking for null.
        client = new IncubationGatewayClient(incubationGatewayUrl, gameId);

        return true;
    }

    public boolean isIncubationModeEnabled() {
        boolean incubationMode;
        try {
            incubationMode = FlareSDKMetaDataParser.getBoolean(application, "FlareSDKIncubationMode");
        } catch (PackageManager.NameNotFoundException e) {
            incubationMode = false;
        }
        return incubationMode;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);

        lastSuspend = System.currentTimeMillis();
        stopTask(TaskType.KEEP_ALIVE_UPDATE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // The four branches are tried in order. Background resumes do nothing, a user id that
        // never authenticated tries again, a suspend longer than the threshold logs in again, and
        // any other resume restarts the keep-alive job.
        if (!isApplicationInForeground()) {
            InfoLog("don't resume, app is not in foreground");
        } else if (!platformAuthenticationDone && currentGameUserId != null && !"".equals(currentGameUserId)) {
            InfoLog("retrying authentication");
            setGameUserId(currentGameUserId);
        } else if (currentGameUserId != null && !"".equals(currentGameUserId) && isNewSession()) {
            InfoLog("Resume app, login again to create new session");
            // Clearing the flag before logging in again keeps attribute, keep-alive and receipt
            // work waiting until the new session is set.
            platformAuthenticationDone = false;

            setGameUserId(currentGameUserId);
        } else {
            scheduleKeepAliveUpdateJob();
        }
    }

    @Override
    public void setGameUserId(final String userId) {
        if (userId == null || "".equals(userId)) {
            throw new IllegalArgumentException("gameUserId cannot be null or empty");
        }

        // A call made during an ongoing request is dropped and currentGameUserId is left
        // unchanged, so a different id passed now is not stored.
        if (isPlatformAuthenticating) {
            InfoLog("don't authenticate again, authentication is ongoing...");
        } else {
            currentGameUserId = userId;
            InfoLog("setGameUserId " + currentGameUserId);

            stopTask(TaskType.AUTHENTICATION_RETRY);

            // Credentials are cached under the game user id; a hit logs in with them, a miss
            // registers a new platform user.
            UserCredentials cachedCredentials = (UserCredentials) storage.getCacheObjectForKey(currentGameUserId, UserCredentials.class);

            if (cachedCredentials != null) {
                InfoLog("Found credentials, logging in...");
                isPlatformAuthenticating = true;
                client.login(cachedCredentials.getUser(), appVersion, new HttpPostCallback<UserCredentials>() {
                    @Override
                    public void onResponse(int statusCode, UserCredentials userCredentials) {
                        InfoLog("login response: " + userCredentials);

                        isPlatformAuthenticating = false;
                        if (userCredentials == null) {
                            // Integer division sorts the status into its class. Example: 404 / 100
                            // is 4, so a client error stops without a retry, while 503 / 100 is 5
                            // and schedules one.
                            if (statusCode / 100 == 4) {
                                Logger.error(LOG_TAG, "HTTP client error " + statusCode + ", aborting platform login!");
                            } else {
                                Logger.warn(LOG_TAG, "didn't receive credentials, scheduling retry.");
                                scheduleRetryAuthentication();
                            }
                        } else {
                            UserCredentials.User user = userCredentials.getUser();
                            // The session id from this response is what trackEvent attaches to
                            // every event.
                            currentSessionId = userCredentials.getSessionId();

                            // On login the cached credentials are kept as they are; only
                            // registration writes to storage.
                            platformUserIdConsumer.setPlatformUser(user.getPlatformUserId(), user.getPassword());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Logger.warn(LOG_TAG, "Something wrong when trying to login", throwable);
                        isPlatformAuthenticating = false;
                        scheduleRetryAuthentication();
                    }
                });
            }
            // otherwise register and store platform credentials
            else {
                InfoLog("Couldn't find credentials, registering...");
                isPlatformAuthenticating = true;
                client.register(appVersion, new HttpPostCallback<UserCredentials>() {
                    @Override
                    public void onResponse(int statusCode, UserCredentials userCredentials) {
                        InfoLog("register response: " + userCredentials);

                        isPlatformAuthenticating = false;

                        if (userCredentials == null) {
                            if (statusCode / 100 == 4) {
                                Logger.error(LOG_TAG, "HTTP client error " + statusCode + ", aborting platform registration!");
                            } else {
                                Logger.warn(LOG_TAG, "didn't receive credentials, scheduling retry.");
                                scheduleRetryAuthentication();
                            }
                        } else {
                            InfoLog("PlatformUserId " + userCredentials.getUser().getPlatformUserId());

                            // The new credentials are stored under the game user id, so a later
                            // setGameUserId with the same id logs in instead of registering again.
                            storage.setCacheObjectForKey(userId, userCredentials);
                            currentSessionId = userCredentials.getSessionId();
                            platformUserIdConsumer.setPlatformUser(userCredentials.getUser().getPlatformUserId(), userCredentials.getUser().getPassword());
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Logger.warn(LOG_TAG, "Something wrong when trying to register", throwable);
                        isPlatformAuthenticating = false;
                        // Transport failures always retry after retryAuthenticationDelaySeconds,
                        // unlike responses with a 4xx status.
                        scheduleRetryAuthentication();
                    }
                });
            }
        }
    }

    @Override
    public void setPlatformUser(String platformUserId, String platformUserPassword) {
        currentPlatformUserId = platformUserId;
        // Setting the flag first lets the jobs and the receipt flush below see an authenticated
        // state.
        platformAuthenticationDone = true;
        if (currentGameUserId != null && !"".equals(currentGameUserId)) {
            // The game user id is sent along as a user attribute on each successful
            // authentication.
            userAttributeUpdates.put(GAME_USER_ID_PROPERTY_NAME, currentGameUserId);
        }

        scheduleUserAttributeUpdateJob();
        scheduleKeepAliveUpdateJob();
        validatePendingReceipts();
    }

    @Override
    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer) {
        platformUserIdConsumer = consumer;
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider attributesProvider) {
        // From now on, attribute changes reported by the provider go into the pending map through
        // the listener.
        attributesProvider.setListener(userAttributesListener);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventProperties) {
        // Events need a session id from login or registration; any event before that is logged and
        // dropped, with nothing queued.
        if (currentSessionId == null) {
            Logger.warn(LOG_TAG, "cannot track event " + eventName + ", no sessionId available");
            return;
        }
        Map<String, Object> event = new HashMap<>();
        // The event name travels in its own map, apart from the caller's properties, which may be
        // null as in the keep-alive event.
        event.put("eventName", eventName);

        TrackingEvent eventToTransmit = new TrackingEvent("EVENT", currentSessionId, appVersion, event, eventProperties);

        List<TrackingEvent> events = new ArrayList<>();
        events.add(eventToTransmit);

        // Each call sends one event in its own request, and failures are only logged.
        client.sendEvents(events, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void content) {
                InfoLog("trackEvent onResponse, status: " + statusCode);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.warn(LOG_TAG, "trackEvent failure:", throwable);
            }
        });
    }

    @Override
    public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
        InfoLog("validateReceipt");

        // Without authentication the receipt is added to the stored list, which setPlatformUser
        // later sends through validatePendingReceipts.
        if (!platformAuthenticationDone) {
            TypeToken listType = new TypeToken<List<CachedReceipt>>() {
            };

            List<CachedReceipt> cachedReceipts = (List<CachedReceipt>) storage.getCacheObjectForKey(CACHED_RECEIPTS, listType.getType());

            if (cachedReceipts == null) {
                cachedReceipts = new ArrayList<>();
            }

            cachedReceipts.add(new CachedReceipt(isoCurrencyCode, receipt, signature));

            storage.setCacheObjectForKey(CACHED_RECEIPTS, cachedReceipts);

            Logger.warn(LOG_TAG, "platform authentication not finished, storing receipts for later processing");
        } else {

            // Both ids come from the current authenticated state, and the result is only logged.
            client.validateReceipt(currentPlatformUserId, currentGameUserId, isoCurrencyCode, receipt, signature, new HttpPostCallback<Void>() {
                @Override
                public void onResponse(int statusCode, Void content) {
                    InfoLog("receipt validation success! status: " + statusCode);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    InfoLog("receipt validation error " + throwable);
                }
            });
        }
    }
}
