/*
 * Collects app, device and locale facts into one attribute map, merges later updates from callers
 * or deeplinks into it, and forwards each update to a registered listener. initialize must run
 * first because it reads the app's version name; postInitialization then stores that version along
 * with the install source, model, platform, ABI, OS release, UTC offset, SDK version, core count
 * and memory. The map lives as long as the plugin and only grows or has keys overwritten.
 * getTrackingUserAttributes records a hash of the map at fetch time, and
 * hasNewTrackingUserAttributes compares the current hash with it to tell whether anything has
 * changed since.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.qualetra.sdk.FlareSDKDeeplinkParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider{

    private static final String LOG_TAG = "UserAttributesPlugin";
    /**
     * Optional; while it is null, updates are still merged into the map but nobody is told.
     */
    private IFlareSDKUserAttributesProvider.UserAttributesListener listener;

    /**
     * Holds every attribute ever set; putAll replaces values for existing keys, and nothing
     * removes entries.
     */
    private Map<String, Object> userAttributes = new HashMap<>();

    /**
     * Hash of the map at the last getTrackingUserAttributes call; it is 0 until the first call.
     */
    private int userAttributesHash;
    private String appVersion;

    public UserAttributesPlugin(Application application) {
        super(application);
    }

    /**
     * Each probe has its own try, so a failure in one still lets the other run; a failed probe
     * simply leaves its key out of the map.
     */
    private void enrichHardwareInfo(Map<String, Object> userAttributes) {
        try {
            userAttributes.put(Attributes.DEVICE_CPU_CORES, getDeviceCpuCores());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining cpu cores", e);
        }

        try {
            userAttributes.put(Attributes.DEVICE_MEMORY_KB, getDeviceMemory());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining memory", e);
        }
    }

    private int getDeviceCpuCores() throws IOException {
        // Counts entries whose whole name is cpu followed by digits, e.g. cpu0 to cpu7 gives 8,
        // while cpufreq or cpuidle are ignored. If the directory can't be listed, listFiles
        // returns null and the dereference throws, which enrichHardwareInfo catches.
        return new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }).length;
    }

    //Returns the memory as KB
    private int getDeviceMemory() throws IOException
    {
        Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
        DataInputStream dataIo = new DataInputStream(process.getInputStream());

        String line;
        // Reads until the MemTotal: line. If the output ends without it, this throws. Either way
        // the child is ended, which also closes its pipe.
        do {
            line = dataIo.readLine();
            if (line == null) {
                process.destroy();
                throw new UnsupportedOperationException("/proc/meminfo did not contain the necessary information");
            }
        } while (!line.startsWith("MemTotal:"));
        process.destroy();

        // Strips the label, spaces and unit, e.g. "MemTotal:    3809036 kB" becomes 3809036; text
        // that is not a plain int throws NumberFormatException, which enrichHardwareInfo logs.
        return Integer.valueOf(line.replace("MemTotal:", "").replaceAll(" ", "").replace("kB", ""));
    }

    private long getUtcOffsetInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        // Uses the default zone's offset at the current instant, so daylight saving is included;
        // e.g. 19,800,000 ms becomes 330 and -18,000,000 ms becomes -300.
        return TimeUnit.MINUTES.convert(tz.getOffset(CalendarProvider.now().getTime()), TimeUnit.MILLISECONDS);
    }

    public Map<String, Object> getTrackingUserAttributes() {
        // Returns the live map rather than a copy, so later changes made through the returned map
        // also change what hasNewTrackingUserAttributes compares.
        userAttributesHash = FlareSDKUtil.getHashFromMap(userAttributes);
        return userAttributes;
    }

    public boolean hasNewTrackingUserAttributes() {
        return (FlareSDKUtil.getHashFromMap(userAttributes) != userAttributesHash);
    }

    @Override
    public boolean initialize(Map<String, Object> initializeConfig, boolean isStagingEnvironment) {
        boolean validInitializeConfig = true;

        //RETRIEVE APPVERSION
        try {
            // The version name comes from the package manager for this app's own package.
            appVersion = getApplication().getPackageManager().getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
        }

        // A missing package, a null version name or an empty one all make initialization report
        // failure, but appVersion keeps whatever was read.
        if (appVersion == null || "".equals(appVersion)) {
            Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
            validInitializeConfig = false;
        }

        return validInitializeConfig;
    }

    public void postInitialization() {
        // A fresh map holds just these defaults, so the listener receives only them before they
        // are merged into the shared map. CLIENT_VERSION is null if initialize did not set
        // appVersion, and INSTALL_SOURCE may be null when no installer is recorded.
        Map<String, Object> userAttributes = new HashMap<>();
        userAttributes.put(Attributes.CLIENT_VERSION, appVersion);
        userAttributes.put(Attributes.INSTALL_SOURCE, getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName()));
        userAttributes.put(Attributes.DEVICE_MODEL, Build.MODEL);
        userAttributes.put(Attributes.DEVICE_PLATFORM, "Android");
        userAttributes.put(Attributes.DEVICE_ARCHITECTURE, Build.CPU_ABI);
        userAttributes.put(Attributes.DEVICE_PLATFORM_VERSION, Build.VERSION.RELEASE);
        userAttributes.put(Attributes.UTC_OFFSET, getUtcOffsetInMinutes());
        userAttributes.put(Attributes.FLARESDK_VERSION, FlareSDKVersion.FLARE_SDK_VERSION_NAME);

        enrichHardwareInfo(userAttributes);
        updateUserAttributes(userAttributes);
    }

    @Override
    public void setListener(UserAttributesListener userAttributesListener) {
        listener = userAttributesListener;
    }

    @Override
    public void updateUserAttributes(Map<String, Object> map) {
        // The listener receives the map that was passed in, not the merged result.
        userAttributes.putAll(map);

        if (listener != null) {
            listener.callback(map);
        }
    }

    @Override
    public void updateUserAttributesFromDeeplink(Uri uri) {
        //check deeplink for user attributes and update them automatically
        Map<String, Object> deeplinkUserAttributes = FlareSDKDeeplinkParser.getInstance().extractUserAttributesFromDeeplink(uri);
        // Null or empty results are dropped, so the listener is never called with nothing.
        if (deeplinkUserAttributes != null && deeplinkUserAttributes.size() > 0) {
            updateUserAttributes(deeplinkUserAttributes);
        }
    }

    /**
     * Keys used both in the attribute map and in the maps handed to the listener.
     */
    public static class Attributes {

        public static final String CLIENT_VERSION = "client_version";
        public static final String INSTALL_SOURCE = "install_source";
        public static final String DEVICE_MODEL = "device_model";
        public static final String DEVICE_PLATFORM = "device_platform";

        public static final String DEVICE_ARCHITECTURE = "device_architecture";
        public static final String DEVICE_PLATFORM_VERSION = "device_platform_version";
        public static final String UTC_OFFSET = "utc_offset";
        public static final String FLARESDK_VERSION = "flaresdk_version";

        public static final String PUSH_NOTIFICATIONS_ENABLED = "push_notifications_enabled";

        public static final String DEVICE_MEMORY_KB = "device_memory_kb";
        public static final String DEVICE_CPU_CORES = "device_cpu_cores";
    }

}
