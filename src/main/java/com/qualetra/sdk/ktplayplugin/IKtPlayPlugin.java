package com.qualetra.sdk.ktplayplugin;

/**
 * Lets the game pick which configured KTPlay region's keys are used.
 */
public interface IKtPlayPlugin {
    /**
     * Set KTPlay region to use.
     *
     * @param region KTPlay region to use.
     */
    boolean setRegion(String region);
}
