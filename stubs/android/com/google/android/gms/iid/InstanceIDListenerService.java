/*
 * Stand-in for Google's GCM InstanceIDListenerService (play-services-iid), which no registry
 * serves here: a service the system calls when the instance id has to be refreshed.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
