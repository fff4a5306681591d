/*
 * Holds the four plugin slots the SDK exposes: social, push messages, KtPlay and profanity filter.
 * Each slot starts with its Uninitialized placeholder, so a getter returns null only if a setter
 * stored null; public code reads the plugins while code in this package installs others.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.ProfanityFilterPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.SocialSystemUninitialized;

public class FlareSDKPluginContainer {
    private ISocialSystem socialSystem = new SocialSystemUninitialized();
    private IPushMessagePlugin pushMessagePlugin = new PushMessagePluginUninitialized();
    private IKtPlayPlugin ktPlayPlugin = new KtPlayPluginUninitialized();
    /**
     * FlareUninitializedSDK.getPlugins sets the other three slots explicitly but leaves this one,
     * relying on this default.
     */
    private IProfanityFilterPlugin profanityFilterPlugin = new ProfanityFilterPluginUninitialized();

    public FlareSDKPluginContainer() {
    }

    public IKtPlayPlugin getKtPlayPlugin() {
        return ktPlayPlugin;
    }

    public IProfanityFilterPlugin getProfanityFilterPlugin() {
        return profanityFilterPlugin;
    }

    public IPushMessagePlugin getPushMessagePlugin() {
        return pushMessagePlugin;
    }

    public ISocialSystem getSocialPlugin() {
        return this.socialSystem;
    }

    /**
     * Setters are package-private, so only code in com.qualetra.sdk can swap plugins.
     */
    void setKtPlayPlugin(IKtPlayPlugin ktPlayPlugin) {
        this.ktPlayPlugin = ktPlayPlugin;
    }

    void setProfanityFilterPlugin(IProfanityFilterPlugin profanityFilterPlugin) {
        this.profanityFilterPlugin = profanityFilterPlugin;
    }

    void setPushMessagePlugin(IPushMessagePlugin pushMessagePlugin) {
        this.pushMessagePlugin = pushMessagePlugin;
    }

    void setSocialPlugin(ISocialSystem socialPlugin) {
        this.socialSystem = socialPlugin;
    }
}
