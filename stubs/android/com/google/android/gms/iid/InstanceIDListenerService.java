/*
 * Stand-in for Google's GCM InstanceIDListenerService (play-services-iid), which no registry
 * serves here: a service the system starts with the action com.google.android.gms.iid.InstanceID
 * when the instance id has to be refreshed. It has only the members that the host calls: such a
 * start calls onTokenRefresh() and stops the service.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    private static final String ACTION_REFRESH = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
