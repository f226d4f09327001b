// Stand-in for the Facebook SDK, written for this project: the current user's profile.
package com.facebook;

import java.util.Objects;

public final class Profile {
    /**
     * There is no getCurrentProfile here, unlike the SDK, and the SDK's constructor also takes
     * first, middle and last names and a link URI.
     */
    static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Makes the profile current and tells every live ProfileTracker when it changed. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (!Objects.equals(old, profile)) ProfileTracker.notifyAll(old, profile);
    }

    /** No network here: the profile is built from the current token's user id (null without a token). */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        setCurrentProfile(token == null ? null : new Profile(token.getUserId(), null));
    }

    public String getId() { return id; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Profile && Objects.equals(id, ((Profile) o).id) && Objects.equals(name, ((Profile) o).name);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name); }

    @Override
    public String toString() { return "Profile{id=" + id + ", name=" + name + "}"; }
}
