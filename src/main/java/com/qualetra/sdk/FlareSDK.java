/*
 * Central SDK object: the constructor sets up logging, reads the configuration and instantiates a
 * fixed list of plugin classes, keeping those that initialize successfully in availablePlugins.
 * From then on it acts as a dispatcher. Activity lifecycle callbacks and platform user changes go
 * to each loaded plugin, while events and purchases reach only plugins that implement the matching
 * interface. A few plugins are also kept in typed slots (the plugin container and
 * userAttributesPlugin) for direct access. Debug information lives in a static object shared by
 * all instances, which the advertising id lookup fills in asynchronously.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.crashplugin.CrashPlugin;
import com.qualetra.sdk.facebookplugin.FacebookPlugin;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.ktplayplugin.KtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.ProfanityFilterPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.pushmessageplugin.PushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.social.SocialSystem;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.DefaultLogConfig;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlareSDK implements Application.ActivityLifecycleCallbacks, IFlareSDK {
	private static final String LOG_TAG = "FlareSDK";

	private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
	private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";

	private static final String KEY_EVENT_TUTORIAL_COMPLETED = "TutorialFinished";
	private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialStep";
	private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";

	private static final String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";

	private static final String KEY_CONFIG_LOG_LEVEL = "logLevel";

	/**
	 * Plugins are instantiated in this order; UserAttributesPlugin must stay ahead of the plugins
	 * that should receive it as their attributes provider.
	 */
	private static final Class[] PLUGIN_CLASSES = {
			SocialSystem.class,
			UserAttributesPlugin.class,
			CrashPlugin.class,
			PushMessagePlugin.class,
			ProfanityFilterPlugin.class,
			FacebookPlugin.class,
			AppsFlyerPlugin.class,
			KtPlayPlugin.class,
			IncubationPlugin.class
	};

	/**
	 * Static, so the device id and platform user id written here are shared by every FlareSDK
	 * instance.
	 */
	private static final FlareSDKDebug debugInformation = new FlareSDKDebug();

	private Gson gson = (new GsonBuilder()).create();
	/**
	 * Gson needs these captured generic types to convert maps while keeping their key and value
	 * types.
	 */
	private Type stringToObjectMapType = new TypeToken<Map<String, Object>>() {
	}.getType();
	private Type stringToStringMapType = new TypeToken<Map<String, String>>() {
	}.getType();

	private FlareSDKPluginContainer plugins = new FlareSDKPluginContainer();
	/**
	 * Holds only plugins whose constructor succeeded and whose initialize returned true; every
	 * dispatch loop walks this list in load order.
	 */
	protected List<FlareSDKPlugin> availablePlugins;

	private FlareSDKConfig sdkConfig;
	private UserAttributesPlugin userAttributesPlugin;
	protected LogLevel logLevel;
	protected DefaultLogConfig logConfig;

	/**
	 * Steps run in a fixed order: logging is set up before the config is parsed, the log level
	 * override needs sdkConfig, logSignatures checks the resulting level, and plugins load only
	 * after the config and deeplink parser exist. postInitialization runs once all plugins are
	 * loaded, and only if UserAttributesPlugin was among them.
	 */
	FlareSDK(Application application, String jsonConfig) {
		// From this point on, every activity lifecycle event is forwarded to the plugins loaded
		// below.
		application.registerActivityLifecycleCallbacks(this);

		availablePlugins = new ArrayList<>();

		boolean isStaging = FlareSDKStagingEnvironmentReader.isStagingEnvironment(application);

		initLogger(isStaging);

		sdkConfig = new FlareSDKConfig(application, jsonConfig, isStaging);

        initLogLevelOverride(isStaging);

        FlareSDKDeeplinkParser.initInstance(sdkConfig.getUserAttributesPattern());

		Logger.info(LOG_TAG, String.format("FlareSDK %s initializing for environment: %s", sdkVersion(), (isStaging ? "staging" : "live")));

		logSignatures(application);

		loadPlugins(application, isStaging);

		if (userAttributesPlugin != null) {
			userAttributesPlugin.postInitialization();
		}
	}

	/**
	 * Matching uses exact class equality, so a subclass of one of these plugins would not be
	 * placed in its slot; plugins not listed here, such as CrashPlugin, are reachable only through
	 * availablePlugins.
	 */
	private void assignPlugin(FlareSDKPlugin plugin) {
		if (SocialSystem.class.equals(plugin.getClass())) {
			plugins.setSocialPlugin((SocialSystem) plugin);
		}

		if (UserAttributesPlugin.class.equals(plugin.getClass())) {
			userAttributesPlugin = (UserAttributesPlugin) plugin;
		}

		if (PushMessagePlugin.class.equals(plugin.getClass())) {
			plugins.setPushMessagePlugin((PushMessagePlugin) plugin);
		}

		if (KtPlayPlugin.class.equals(plugin.getClass())) {
			plugins.setKtPlayPlugin((KtPlayPlugin) plugin);
		}

		if (ProfanityFilterPlugin.class.equals(plugin.getClass())) {
			plugins.setProfanityFilterPlugin((ProfanityFilterPlugin) plugin);
		}
	}

	private static void fetchAdvertisingId(final Activity activity) {
		// The null check makes the lookup happen once per process. The placeholder is written
		// before the thread starts, so later activity starts skip it, and if the lookup throws,
		// the placeholder remains.
		if (debugInformation.deviceId == null) {
			debugInformation.deviceId = "Fetching";
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// getAdvertisingIdInfo blocks, which is why it runs on a separate thread;
						// the result is written back on the UI thread.
						final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adInfo != null) {
									debugInformation.deviceId = adInfo.getId();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Uses the config's logLevel setting when it names a LogLevel constant in any letter case,
	 * e.g. "debug" becomes DEBUG. Any exception, such as a missing setting or an unknown name,
	 * falls back to the log config's level for the DEBUG build level in staging or RELEASE
	 * otherwise.
	 */
	private void initLogLevelOverride(boolean isStaging) {
		try {
			String logLevel = sdkConfig.getStringSetting(KEY_CONFIG_LOG_LEVEL);
			this.logLevel = LogLevel.valueOf(logLevel.toUpperCase());
			logConfig.setLogLevel(this.logLevel);
		} catch (Exception e) {
			this.logLevel = logConfig.getLogLevel(isStaging ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE, LOG_TAG);
		}
	}

	private void initLogger(boolean isStaging) {
		logConfig = new DefaultLogConfig();
		Logger.init(isStaging);
		Logger.setLogConfig(logConfig);
		Logger.addPrinter(new LogcatPrinter());
	}

	/**
	 * Only activities implementing FlareSDKDeeplinkProxy are read. This runs on every resume, so
	 * the same intent data is applied again each time. Nothing is read when UserAttributesPlugin
	 * did not load.
	 */
	private void initializeStartupParameters(Activity activity) {
		if (activity instanceof FlareSDKDeeplinkProxy) {
			Intent intent = activity.getIntent();
			if (intent != null) {
				Uri data = intent.getData();
				if (data != null && userAttributesPlugin != null) {
					userAttributesPlugin.updateUserAttributesFromDeeplink(data);
				}
			}
		}
	}

	/**
	 * Non-optional plugins are always attempted; those implementing IFlareSDKOptionalPlugin load
	 * only when the config enables them by simple class name. Each plugin needs a constructor
	 * taking an Application. Reflection failures are logged and the plugin is skipped, and a
	 * plugin whose initialize returns false is dropped without a log line.
	 */
	private void loadPlugins(Application application, boolean isStaging) {
		for (Class pluginClass : PLUGIN_CLASSES) {
			String simpleClassName = pluginClass.getSimpleName();

			if (FlareSDKPlugin.class.isAssignableFrom(pluginClass)) {
				boolean isPluginOptional = IFlareSDKOptionalPlugin.class.isAssignableFrom(pluginClass);

				if (!isPluginOptional || sdkConfig.isPluginEnabled(simpleClassName)) {
					boolean couldNotInstantiate = false;
					FlareSDKPlugin plugin = null;

					try {
						plugin = (FlareSDKPlugin) pluginClass.getDeclaredConstructor(Application.class).newInstance(application);
					} catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
						couldNotInstantiate = true;
						Logger.warn(LOG_TAG, "Couldn't load plugin: " + simpleClassName, e);
					}

					if (!couldNotInstantiate) {
						// Each plugin gets the config section stored under its own plugin name,
						// not its class name.
						Map config = sdkConfig.configForPlugin(plugin.getPluginName());
						if (plugin.initialize(config, isStaging)) {
							plugin.setPlatformUserConsumer(this);
							// userAttributesPlugin holds whatever has loaded so far, so the order
							// in PLUGIN_CLASSES decides which plugins get a non-null provider.
							// UserAttributesPlugin itself gets null because it is assigned just
							// below.
							plugin.setUserAttributesProvider(userAttributesPlugin);

							Logger.info("FlareSDKInit", "Plugin loaded: " + simpleClassName);

							assignPlugin(plugin);
							availablePlugins.add(plugin);
						}
					}

				} else {
					Logger.info(LOG_TAG, String.format("%s is skipped because it is not enabled in config", simpleClassName));
				}
			}
		}

	}

	/**
	 * Runs only at DEBUG level and logs the Base64 form of the SHA digest of each signing
	 * certificate.
	 */
	private void logSignatures(Application application) {
		if (this.logLevel == LogLevel.DEBUG) {
			try {
				PackageInfo info = application.getPackageManager().getPackageInfo(application.getApplicationContext().getPackageName(),
						PackageManager.GET_SIGNATURES);
				if (info != null && info.signatures != null) {
					for (Signature signature : info.signatures) {
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						Logger.debug(LOG_TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.warn(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
			} catch (NoSuchAlgorithmException e) {
				Logger.warn(LOG_TAG, "There seems to be a problem with the runtime MessageDigest setup.", e);
			}
		}
	}

	/**
	 * Accepts a level name in any case; an unknown name makes valueOf throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private void setLogLevel(String logLevel) {
		setLogLevel(LogLevel.valueOf(logLevel.toUpperCase()));
	}

	@Override
    public FlareSDKDebug getDebugInformation() {
		return debugInformation;
	}

    /**
     * @return IKtPlayPlugin
     * @deprecated use {@link #getPlugins()} instead
     */
    @Override
    @Deprecated
	public IKtPlayPlugin getKtPlayPlugin() {
		return getPlugins().getKtPlayPlugin();
	}

	@Override
	public FlareSDKPluginContainer getPlugins() {
		return plugins;
	}

	/**
     *
     * @return IPushMessagePlugin
     * @deprecated use {@link #getPlugins()} instead
     */
    @Override
    @Deprecated
    public IPushMessagePlugin getPushMessagePlugin() {
		return getPlugins().getPushMessagePlugin();
	}

	/**
     *
     * @return ISocialSystem
     * @deprecated use {@link #getPlugins()} instead
     */
    @Override
    @Deprecated
	public ISocialSystem getSocialSystem() {
		return getPlugins().getSocialPlugin();
	}

	/**
	 * Both attribute methods depend on UserAttributesPlugin having loaded; the map is serialized
	 * to a JSON object string.
	 */
	@Override
	public String getTrackingUserAttributes() {
		Map<String, Object> attributes = userAttributesPlugin.getTrackingUserAttributes();
		return gson.toJson(attributes, stringToObjectMapType);
	}

	protected void handleUnimplementedMethod(String method) {
		Logger.warn(LOG_TAG, "This method (" + method + ") has no effect in the current FlareSDK mode");
	}

	@Override
	public boolean hasNewTrackingUserAttributes() {
		return userAttributesPlugin.hasNewTrackingUserAttributes();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Each plugin call is wrapped so that an exception from one plugin is logged and the
		// remaining plugins still receive the callback; the other lifecycle methods follow the
		// same pattern.
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityCreated(activity, savedInstanceState);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityDestroyed(activity);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityPaused(activity);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityResumed(activity);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}

		// Deeplink attributes are read after the plugins have handled the resume.
		initializeStartupParameters(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivitySaveInstanceState(activity, outState);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityStarted(activity);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}

		// Triggered on every start, but the lookup only happens the first time; see
		// fetchAdvertisingId.
		fetchAdvertisingId(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.onActivityStopped(activity);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public String sdkVersion() {
		return FlareSDKVersion.FLARE_SDK_VERSION_NAME;
	}

	@Override
	public void setDebugLogging(boolean enabled) {
		// Disabling does not restore the previous level; it sets UNDEFINED.
		setLogLevel(enabled ? LogLevel.DEBUG : LogLevel.UNDEFINED);
	}

	@Override
    public void setGameUserId(String gameUserId) {
        // setGameUserId and validateReceipt only warn here; FlareIncubationSDK overrides both to
        // forward them to plugins.
        handleUnimplementedMethod("setGameUserId");
    }

	@Override
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
		// The level is pushed to the Logger's config as well, so it affects logging itself and not
		// only this field.
		Logger.getLogConfig().setLogLevel(logLevel);
	}

	@Override
	public void setPlatformUser(String platformUserId, String accessToken) {
		Logger.info(LOG_TAG, "setPlatformUser: " + platformUserId);
		// Recorded before dispatch, so the debug info holds the id even if a plugin throws.
		debugInformation.platformUserId = platformUserId;

		for (FlareSDKPlugin plugin : availablePlugins) {
			try {
				plugin.setPlatformUser(platformUserId, accessToken);
			} catch (Exception e) {
				Logger.warn(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void trackEvent(String eventName) {
		// The cast selects the Map overload; plugins then receive null params.
		trackEvent(eventName, (Map<String, Object>) null);
	}

	@Override
	public void trackEvent(String eventName, String jsonParams) {
		try {
			// Malformed JSON is logged and the event is dropped. A null jsonParams yields null
			// params from Gson, the same as the no-params overload.
			Map<String, Object> params = gson.fromJson(jsonParams, stringToObjectMapType);
			trackEvent(eventName, params);
		} catch (Exception e) {
			Logger.warn(LOG_TAG, e.toString());
		}
	}

	@Override
	public void trackEvent(String eventName, Map<String, Object> params) {
		for (FlareSDKPlugin plugin : availablePlugins) {
			if (plugin instanceof IFlareSDKEventPlugin) {
				((IFlareSDKEventPlugin) plugin).trackEvent(eventName, params);
			}
		}
	}

	@Override
	public void trackPlayerLevel(int level) {
		// For example, trackPlayerLevel(5) sends the event PlayerLevel with params {level=5}, with
		// the level boxed as an Integer.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, level);
		trackEvent(KEY_EVENT_PLAYER_LEVEL, params);
	}

	@Override
	public void trackPurchase(double price, String currency, String productId, int quantity) {
		// A purchase reaches a purchase plugin only when that plugin's own config section exists
		// and passes FlareSDKUtil.isOptionalConfigFlagSet for purchaseTrackingEnabled.
		for (FlareSDKPlugin plugin : availablePlugins) {
			if (plugin instanceof IFlareSDKPurchasePlugin) {
				Map configForPlugin = sdkConfig.configForPlugin(plugin.getPluginName());
				if (configForPlugin != null && FlareSDKUtil.isOptionalConfigFlagSet(configForPlugin, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
					((IFlareSDKPurchasePlugin) plugin).trackPurchase(price, currency, productId, quantity);
				}
			}
		}
	}

	@Override
	public void trackTutorialCompleted() {
		trackEvent(KEY_EVENT_TUTORIAL_COMPLETED);
	}

	@Override
	public void trackTutorialStep(String tutorialId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialId);
		// Example: trackTutorialStep("intro") sends TutorialStep with {tutorial_id=intro}.
		trackEvent(KEY_EVENT_TUTORIAL_STEP, params);
	}

	@Override
	public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
        handleUnimplementedMethod("validateReceipt");
	}
}
