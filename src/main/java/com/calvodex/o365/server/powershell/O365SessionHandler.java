/*
 * Counts the sessions in use in one static map shared by all callers, keyed by account, first or
 * second credential, and session type. getSession checks every requested type against the
 * credential's maximum before it counts any of them, so a request is granted whole or not at all.
 * The returned SessionInfo holds one id per type. Its releaseSession gives those counts back
 * exactly once and then wakes the native execution queue. Every read and write of the map and of
 * the id counter happens under the class lock.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Counts the sessions in use per credential and session type, up to the credential's maximum. */
public class O365SessionHandler {
    public enum SessionType { EXCHANGE, MSOL, AZURE, SKYPE, TEAMS, RESTAPI }

    /**
     * Key "42/2/EXCHANGE" counts EXCHANGE sessions of account 42's second credential; the count
     * goes down again on release.
     */
    private static final Map<String, Integer> usedSessions = new HashMap<>();
    /**
     * Ids only grow and are taken under the class lock, so no two sessions of any type share one.
     */
    private static long lastSessionId;

    private static String key(O365Credential credential, SessionType type) {
        return credential.getAccountId() + (credential.isSecond() ? "/2/" : "/1/") + type;
    }

    public static synchronized int getUsedSessionCount(O365Credential credential, SessionType type) {
        return usedSessions.getOrDefault(key(credential, type), 0);
    }

    /** One session of each type, or null when any of them has none free. */
    public static synchronized SessionInfo getSession(O365Credential credential, SessionType... types) {
        // The check happens before any count changes, so a refusal leaves no partial counts
        // behind.
        for (SessionType type : types) {
            if (getUsedSessionCount(credential, type) >= credential.getMaxSessionCount(type)) {
                return null;
            }
        }
        SessionInfo sessionInfo = new SessionInfo(credential);
        for (SessionType type : types) {
            usedSessions.merge(key(credential, type), 1, Integer::sum);
            sessionInfo.sessionIds.put(type, ++lastSessionId);
        }
        return sessionInfo;
    }

    public static class SessionInfo {
        public O365Credential credential;
        private final Map<SessionType, Long> sessionIds = new EnumMap<>(SessionType.class);
        /**
         * Volatile because invalidate runs without the class lock and the native handler reads the
         * flag from other threads.
         */
        private volatile boolean valid = true;
        private boolean released;

        SessionInfo(O365Credential credential) {
            this.credential = credential;
        }

        public Object getSessionId(SessionType type) {
            return sessionIds.get(type);
        }

        public boolean isValid() {
            return valid;
        }

        void invalidate() {
            valid = false;
        }

        /** Frees the counted sessions once; the session is no longer valid afterwards. */
        public void releaseSession() {
            // Taken on the class so the decrement cannot interleave with getSession's
            // check-then-increment.
            synchronized (O365SessionHandler.class) {
                valid = false;
                if (released) {
                    // The early return also skips the wake-up, so only the first release wakes the
                    // queue.
                    return;
                }
                released = true;
                for (SessionType type : sessionIds.keySet()) {
                    usedSessions.merge(key(credential, type), -1, Integer::sum);
                }
            }
            // Called outside the lock once the counts are freed, so waiting work can try again
            // with the slots now open.
            NativeExecutionQueue.getInstance().wakeUp();
        }

        public String toString() {
            return "SessionInfo" + sessionIds;
        }
    }
}
