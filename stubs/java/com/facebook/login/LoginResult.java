// Stand-in for the Facebook SDK, written for this project: the outcome of a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    /**
     * This class has no getters, unlike the SDK's LoginResult.
     */
    private final AccessToken accessToken;
    private final Set<String> recentlyGranted;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGranted = recentlyGrantedPermissions;
    }
}
