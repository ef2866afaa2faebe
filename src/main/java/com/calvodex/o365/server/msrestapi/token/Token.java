package com.calvodex.o365.server.msrestapi.token;

import org.json.JSONObject;

public class Token {
    private final String accessToken;
    private final long validUntil;

    public Token(JSONObject answer) {
        accessToken = answer.optString("access_token", null);
        long lifetime = answer.optLong("expires_in", 0) * 1000L;
        // Renewed a little early: a minute before expiry, or halfway for short lifetimes.
        validUntil = System.currentTimeMillis() + lifetime - Math.min(60000L, lifetime / 2);
    }

    public boolean isValid() {
        return System.currentTimeMillis() < validUntil;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
