package com.calvodex.o365.server.profiles.handler;

import org.json.JSONObject;

public class ProfileCommandBuilder {
    /** The definition's cmdlet, as getProfileRequest put it in props. */
    public static String buildCommand(Long profileId, JSONObject props) throws Exception {
        return props.getString("CMDLET");
    }
}
