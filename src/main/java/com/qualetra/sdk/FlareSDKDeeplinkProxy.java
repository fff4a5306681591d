/*
 * Activity that forwards an incoming deeplink to the app's own launch activity: on resume it
 * copies the link data and extras onto the package's launch intent, starts it and finishes itself.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualetra.sdk.util.Logger;

public class FlareSDKDeeplinkProxy extends Activity {


    @Override
    protected void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent == null) {
            Logger.error("FlareSDKDeeplinkProxy", "Can't get launch intent for package " + context.getPackageName());
        } else {
            Intent deeplinkIntent = getIntent();
            // The incoming link and extras are carried over.
            intent.setData(deeplinkIntent.getData());
            intent.putExtras(deeplinkIntent);
            // setFlags replaces the launch intent's existing flags with reorder-to-front, bringing
            // a running launcher activity forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }
}
