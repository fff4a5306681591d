package com.qualetra.sdk.pushmessageplugin;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Service for retrieving the device id from the InstanceID service.
 * <p>
 *     ID is retrieved using Google GCM InstanceID service, with ANDROID_ID as fallback.
 * </p>
 */
public class DeviceIdService extends InstanceIDListenerService {

    /**
     * Shares the push plugin's log tag, so both write under the same name.
     */
    private static final String LOG_TAG = "PushMessagePlugin";

    /**
     * Receives the determined deviceId.
     */
    abstract static class DeviceIdCallback {
        public abstract void setDeviceId(String deviceId);
    }

    /**
     * Determines the deviceId and sends it to callback.
     *
     *  Runs asynchronously, so the caller has nothing to wait for.
     */
    public static void determineDeviceId(final Context context, final DeviceIdCallback callback) {
        // The callback runs on the AsyncTask worker thread, not on the main thread. It gets the
        // InstanceID id, or ANDROID_ID if that throws.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String deviceId = null;
                try {
                    InstanceID instanceId = InstanceID.getInstance(context);
                    deviceId = instanceId.getId();
                    Logger.warn(LOG_TAG, "instanceId: " + deviceId);
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "cannot use advertisingId as deviceId, using fallback", e);
                    deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Logger.warn(LOG_TAG, "deviceId " + deviceId);
                }

                callback.setDeviceId(deviceId);

                return null;
            }
        };
        asyncTask.execute();
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        //get new id and update it in plugin
        String deviceId = InstanceID.getInstance(this).getId();
        FlareSDKApplication.sdk.getPushMessagePlugin().setDeviceId(deviceId);
    }
}
