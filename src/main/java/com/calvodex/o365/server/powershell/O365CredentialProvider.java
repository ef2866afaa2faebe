/*
 * Builds an account's credential from its cached details and reports how many sessions of each
 * type it may open. A credential whose details hold SECOND_CREDENTIAL carries a second credential,
 * built from a copy of the details overlaid with those keys. The session handler keeps the second
 * one's usage counts apart from the first's. Free counts come from comparing this class's maximum
 * with the session handler's shared usage count.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.Office365Handler;

import org.json.JSONObject;

/** Credentials from an account's details, with MAX_SESSIONS per type (3 when not given) and SECOND_CREDENTIAL. */
public class O365CredentialProvider {

    public static O365Credential getCredential(Long accountId) throws Exception {
        return new O365Credential(Office365Handler.getAccountsCache(accountId));
    }

    public static class O365Credential {
        private final JSONObject details;
        private final boolean second;
        private final O365Credential secondCredential;

        /**
         * Only the first credential is built here; the second comes from the private constructor,
         * which never sets its own second credential, so the chain stops after one level.
         */
        O365Credential(JSONObject details) {
            this.details = details;
            this.second = false;
            JSONObject secondDetails = details.optJSONObject("SECOND_CREDENTIAL");
            this.secondCredential = secondDetails == null ? null : new O365Credential(details, secondDetails);
        }

        /** The account's details less MAX_SESSIONS, overlaid with SECOND_CREDENTIAL's keys. */
        private O365Credential(JSONObject account, JSONObject secondDetails) {
            // Copies the account's details so that removing and overlaying keys leaves the first
            // credential's details unchanged.
            details = new JSONObject(account, JSONObject.getNames(account));
            details.remove("SECOND_CREDENTIAL");
            // Removing MAX_SESSIONS gives the second credential the default of 3 for every type,
            // unless SECOND_CREDENTIAL supplies its own MAX_SESSIONS.
            details.remove("MAX_SESSIONS");
            for (String key : secondDetails.keySet()) {
                details.put(key, secondDetails.get(key));
            }
            second = true;
            secondCredential = null;
        }

        public Long getAccountId() {
            return details.optLong("O365_ACCOUNT_ID");
        }

        public JSONObject getAccountDetails() {
            return details;
        }

        public boolean isSecond() {
            return second;
        }

        public O365Credential getSecondCredential() {
            return secondCredential;
        }

        /**
         * For example, with MAX_SESSIONS {"EXCHANGE":5}, EXCHANGE gets 5 and MSOL falls back to 3.
         */
        public int getMaxSessionCount(O365SessionHandler.SessionType type) {
            JSONObject max = details.optJSONObject("MAX_SESSIONS");
            return max == null ? 3 : max.optInt(type.name(), 3);
        }

        public int getFreeSessionCount(O365SessionHandler.SessionType type) {
            // Clamped at zero, so a maximum of 3 with 4 sessions in use gives 0 rather than -1.
            return Math.max(0, getMaxSessionCount(type) - O365SessionHandler.getUsedSessionCount(this, type));
        }
    }
}
