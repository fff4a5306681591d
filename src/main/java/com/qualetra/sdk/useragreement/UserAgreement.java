package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows the user agreement at start until the user has accepted it once. The acceptance is kept
 * in private preferences, so it lasts across launches.
 */
public class UserAgreement {
    private static final String PREFERENCES_NAME = "FlareSDKUserAgreement";
    private static final String KEY_ACCEPTED = "accepted";

    private static Activity activity;

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts UserAgreementActivity in a new task unless the agreement was accepted before.
     */
    public static void checkUserAgreement(Context context) {
        if (!getPreferences(context).getBoolean(KEY_ACCEPTED, false)) {
            Intent intent = new Intent(context, UserAgreementActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        UserAgreement.activity = activity;
    }

    /**
     * Records the acceptance and closes the agreement.
     */
    public static void triggerAcceptCallback() {
        getPreferences(activity).edit().putBoolean(KEY_ACCEPTED, true).apply();
        activity.finish();
    }

    /**
     * The user declined: the app's activities are closed.
     */
    public static void triggerQuitCallback() {
        activity.finishAffinity();
    }
}
