package com.dianping.model;

import com.dianping.archive.DPObject;

/**
 * The signed-in user, read from the account service's profile object (Token). Nobody is signed
 * in in this build unless a sign-in flow ran, so callers mostly see null.
 */
public class UserProfile {

    private final String token;

    public UserProfile(String token) {
        this.token = token;
    }

    /**
     * From a profile object; null gives null. The token falls back to the given one when the
     * profile holds none.
     */
    public static UserProfile from(DPObject profile, String token) {
        if (profile == null) {
            return null;
        }
        String t = profile.getString("Token");
        return new UserProfile(t == null ? token : t);
    }

    public String token() {
        return token;
    }
}
