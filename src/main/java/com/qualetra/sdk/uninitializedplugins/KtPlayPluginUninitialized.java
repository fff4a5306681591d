/*
 * Implements IKtPlayPlugin for an unconfigured plugin: setRegion logs the shared error under the
 * KtPlayPlugin tag and returns false, changing nothing.
 */
package com.qualetra.sdk.uninitializedplugins;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.util.LoggerInstance;

// Stand-in for the plugin when it is not initialized
public class KtPlayPluginUninitialized extends UninitializedPlugin implements IKtPlayPlugin
{
    private static final LoggerInstance log = new LoggerInstance("KtPlayPlugin");

    @Override
    public boolean setRegion(String regionName)
    {
        log.error(ERROR_MESSAGE);
        return false;
    }
}
