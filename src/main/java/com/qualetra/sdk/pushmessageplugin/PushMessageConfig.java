package com.qualetra.sdk.pushmessageplugin;

import java.util.Map;

/**
 * Provides access to settings for push message plugin from the SDK config
 * Values not set will remain set to their code defaults.
 * DO NOT instantiate directly, use PushConfigProvider.getPushMessageConfig!
 * */
class PushMessageConfig extends PushMessagePluginConfig {

    int pushMessagePriority;
    String pushNotificationSmallIcon;
    String pushNotificationLargeIcon;
    String pushNotificationMainActivity;

    private static final String CONFIG_PARAMETER_SMALL_ICON = "pushNotificationSmallIcon";
    private static final String CONFIG_PARAMETER_LARGE_ICON = "pushNotificationLargeIcon";
    private static final String CONFIG_PARAMETER_MAIN_ACTIVITY = "pushNotificationMainActivity";
    private static final String CONFIG_PARAMETER_PUSH_PRIORITY = "pushMessagePriority";

    /**
     * Initialize object with settings from the plugin config
     */
    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        // Fields left unset keep Java defaults, so a missing priority leaves 0.
        if(!super.initialize(config, isStagingEnvironment)){
            return false;
        }

        pushNotificationSmallIcon = getStringValue(config, CONFIG_PARAMETER_SMALL_ICON);
        // The small icon is required; without it the config is rejected. The large icon and main
        // activity may stay null.
        if(pushNotificationSmallIcon == null){
            // Failed to read the config settings
            return false;
        }

        pushNotificationLargeIcon = getStringValue(config, CONFIG_PARAMETER_LARGE_ICON);
        pushNotificationMainActivity = getStringValue(config, CONFIG_PARAMETER_MAIN_ACTIVITY);

        if(config.containsKey(CONFIG_PARAMETER_PUSH_PRIORITY)){
            // The value must be a boxed Double or the cast throws. The fraction is truncated: 1.9
            // becomes 1.
            double pushPriorityDouble = (double)config.get(CONFIG_PARAMETER_PUSH_PRIORITY);
            pushMessagePriority = (int)pushPriorityDouble;
        }

        return true;
    }
}
