/*
 * Stand-in for the KTPlay SDK's account manager (com.ktplay.open), which no registry serves here.
 * A login succeeds only after KTPlay.startWithAppKey and answers a user for that game user.
 */
package com.ktplay.open;

import java.util.UUID;

public class KTAccountManager {
    private static KTUser loggedInUser;

    public interface KTGameUserLoginListener {
        void onLoginResult(boolean success, String message, KTUser user, KTError error);
    }

    public static boolean isLoggedIn() {
        return loggedInUser != null;
    }

    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        if (KTPlay.appKey == null) {
            KTError error = new KTError();
            error.failureReason = "not started";
            error.description = "KTPlay.startWithAppKey was not called";
            error.recoverySuggestion = "start KTPlay first";
            listener.onLoginResult(false, error.description, null, error);
            return;
        }
        loggedInUser = new KTUser("kt-" + UUID.nameUUIDFromBytes((KTPlay.appKey + ":" + gameUserId).getBytes()));
        listener.onLoginResult(true, "logged in as " + gameUserId, loggedInUser, null);
    }
}
