/*
 * Base class for SDK plugins: each gets the application, a cache storage named after the concrete
 * class, and activity lifecycle callbacks that count pauses and resumes to judge whether the app
 * is in the foreground. Subclasses implement initialize and may override the no-op user hooks.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Abstract Class for Plugins
 *
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks {
    protected Application application;
    protected FlareSDKCacheStorage storage;
    private long paused;
    private long resumed;

    protected FlareSDKPlugin(Application application) {
        this.application = application;
        // getPluginName runs from the constructor, before subclass fields are set; by default it
        // gives the subclass's simple name, so a class KtPlayPlugin gets storage named
        // "KtPlayPlugin".
        this.storage = new FlareSDKCacheStorage(application.getBaseContext(), getPluginName());
    }

    protected Application getApplication() {
        return application;
    }

    String getPluginName() {
        return this.getClass().getSimpleName();
    }

    public abstract boolean initialize(Map<String, Object> config, boolean isStagingEnvironment);

    protected boolean isApplicationInForeground() {
        // True when more resumes than pauses were counted, e.g. resumed 3 and paused 2; the
        // counters only move if this object is registered for lifecycle callbacks, which this
        // class does not do itself.
        return resumed > paused;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
        paused++;
    }

    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void setPlatformUser(String platformUserId, String accessToken) {
    }

    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer platformUserConsumer) {
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
    }
}
