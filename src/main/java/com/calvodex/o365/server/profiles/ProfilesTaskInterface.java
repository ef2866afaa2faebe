package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

/** A profile listener that ProfilesTaskPool starts once its session is ready. */
public interface ProfilesTaskInterface {
    /** Keeps the request properties and starts the listener's thread. */
    void executeTask(JSONObject props) throws Exception;

    void setProfileJob(ProfileJob profileJob);
}
