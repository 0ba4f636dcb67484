/*
 * Holds a user id and token fixed at construction. Both are final, so changing either needs a new
 * object.
 */
package com.zalsaro.entity;

public class UserInfo {
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
