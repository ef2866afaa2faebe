package com.calvodex.o365.server.powershell;

/** Called by the native execution queue: onSessionPrepared once sessions are held, else onFailed. */
public interface QueueListener {
    void onSessionPrepared() throws Exception;

    void onFailed(Exception e);

    int getType();

    Boolean getCompleted();
}
