// Stand-in for the Facebook SDK, written for this project: the current token and its trackers.
package com.facebook;

import java.util.*;

public final class AccessToken {
    static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    /** expires null: the token never expires. */
    public AccessToken(String token, String applicationId, String userId,
                       Collection<String> permissions, Date expires) {
        // The SDK rejects a null or empty token, app id or user id, but this constructor keeps any
        // of them.
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = new HashSet<String>();
        if (permissions != null) this.permissions.addAll(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    /** Makes the token current and tells every live AccessTokenTracker when it changed. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) AccessTokenTracker.notifyAll(old, token);
    }

    public boolean isExpired() { return expires != null && !new Date().before(expires); }

    public Set<String> getPermissions() { return permissions; }

    public String getUserId() { return userId; }

    public String getApplicationId() { return applicationId; }

    public String getToken() { return token; }

    @Override
    public String toString() { return "{AccessToken user:" + userId + " permissions:" + permissions + "}"; }
}
