/*
 * Stand-in for the KTPlay SDK's user (com.ktplay.open), which no registry serves here.
 */
package com.ktplay.open;

public class KTUser {
    private final String userId;

    KTUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
