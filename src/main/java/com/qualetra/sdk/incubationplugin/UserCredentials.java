package com.qualetra.sdk.incubationplugin;

/**
 * The gateway's answer to register and login; IncubationPlugin also caches it per game user id.
 */
public class UserCredentials {
    private String sessionId;
    private User user;

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String platformUserId;
        private String password;

        public String getPlatformUserId() {
            return platformUserId;
        }

        public String getPassword() {
            return password;
        }
    }
}
