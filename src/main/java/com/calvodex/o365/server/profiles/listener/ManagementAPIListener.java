/*
 * Collects one content type of the management activity API for a whole source type, writing each
 * record into the base table of every child profile. For each child it opens a separate run, and
 * then asks for the subscription content listed from the earliest child start time up to now or
 * END_TIME. It then fetches each listed content URI in turn through processResponse. Each fetch
 * error is recorded and stops further fetching. The session slot is released before completeAudit,
 * which closes every child's run with the shared event window.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.ResponseType;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.time.Instant;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores one content type's management API records as Search-UnifiedAuditLog rows, with a run per child profile. */
public class ManagementAPIListener extends AbstractListener implements RestAPIDataListener {
    private static final String RESOURCE = "https://manage.office.com";

    /** child profile props -> base table buffer (null when none). */
    private final Map<JSONObject, DBTable> children = new LinkedHashMap<>();
    private final NativeException ne = new NativeException();
    private CBAAppCredential credentials;

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        sessionType = SessionType.RESTAPI;
        try {
            // Starts at the largest long so the first child's start time always replaces it.
            cmdletStartTime = Long.MAX_VALUE;
            for (Long profileId : (HashSet<Long>) auditProps.get("CHILD_PROFILES")) {
                JSONObject child = JSONUtil.clone(auditProps);
                child.remove("CHILD_PROFILES");
                child.put("PROFILE_ID", profileId);
                // Uses the earliest start, so one query covers the child that is furthest behind;
                // later children may see records again.
                cmdletStartTime = Math.min(cmdletStartTime, ProfileHandler.getExecutionStartTime(child));
                // Needs CMDLET_START_TIME, which getExecutionStartTime just put into the child
                // props.
                child.put("AUDIT_GENERATION_ID", ProfileHandler.addProfileExecutionDetails(child));
                children.put(child, addBaseTable(profileId));
            }
            // Waits for the job before reading the end time, so the window ends when collection
            // actually begins.
            awaitProfileJob();
            cmdletEndTime = auditProps.has("END_TIME") ? auditProps.getLong("END_TIME") : System.currentTimeMillis();
            // An empty or reversed window makes no request, and the run completes with no events.
            if (cmdletStartTime < cmdletEndTime) {
                JSONObject account = ((O365Credential) auditProps.get("O365_CREDENTIAL")).getAccountDetails();
                credentials = new CBAAppCredential(account);
                String endpoint = ProductHandler.getSetting("o365.management.url");
                RestAPIRequest request = new RestAPIRequest(endpoint, endpoint + account.optString("O365_ACCOUNT") + "/activity/feed/subscriptions/content", "SUBSCRIPTION_CONTENT", ResponseType.JSONObject);
                request.setQuery("contentType", AuditLogSourceType.getAuditLogSoureType(auditProps.getInt("PROFILE_SOURCE_TYPE")).getValue());
                // yyyy-MM-ddTHH:mm:ss in UTC
                request.setQuery("startTime", Instant.ofEpochMilli(cmdletStartTime).toString().substring(0, 19));
                request.setQuery("endTime", Instant.ofEpochMilli(cmdletEndTime).toString().substring(0, 19));
                request.setTokenCredentials(credentials, RESOURCE);
                // The token is fetched once for the listing request; content requests only get the
                // credentials.
                request.setHeader("BEARER_TOKEN", request.getToken());
                MSRestAPIDataCollector.collectData(request, this);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "ManagementAPIListener:: collection failed", e);
            ne.setErrorList("RESTAPI", "SEVERE", "0", "", "", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            ((SessionInfo) auditProps.get("SESSION_INFO")).releaseSession();
            completeAudit(ne);
        }
    }

    @Override
    public boolean isStopped() {
        // Any recorded error counts as stopped, so one failed content fetch ends the loop over the
        // rest.
        return profileJob.isStopped() || ne.getErrors() != null || !((SessionInfo) auditProps.get("SESSION_INFO")).isValid();
    }

    /** Fetches the records of each listed content URI. */
    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) {
        for (int i = 0; i < values.length() && !isStopped(); i++) {
            String contentUri = values.getJSONObject(i).getString("contentUri");
            try {
                // Each content URI is fetched as its own request returning an array of records.
                RestAPIRequest contentRequest = new RestAPIRequest(request.getEndpoint(), contentUri, "SUBSCRIPTION_CONTENT_BLOB", ResponseType.JSONArray);
                contentRequest.setTokenCredentials(credentials, RESOURCE);
                JSONArray records = MSRestAPIDataCollector.getObjects(contentRequest);
                for (int j = 0; j < records.length(); j++) {
                    updateData(records.getJSONObject(j));
                }
            } catch (Exception e) {
                ne.setErrorList("RESTAPI", "SEVERE", "0", "", "", "Fetching " + contentUri + " failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void updateData(JSONObject record) {
        String creationTime = record.getString("CreationTime");
        // A CreationTime without a zone gets Z appended, so it is read as UTC.
        long eventTime = Instant.parse(creationTime.endsWith("Z") ? creationTime : creationTime + "Z").toEpochMilli();
        Hashtable<String, Object> row = new Hashtable<>();
        row.put("CreationTime", eventTime);
        row.put("UserIds", record.optString("UserId"));
        row.put("Operations", record.optString("Operation"));
        row.put("RecordType", String.valueOf(record.opt("RecordType")));
        row.put("AuditData", record.toString());
        for (Map.Entry<JSONObject, DBTable> child : children.entrySet()) {
            if (child.getValue() != null) {
                // Each child gets its own copy, because storeRow writes that child's profile and
                // run ids into the row.
                storeRow(new Hashtable<>(row), child.getValue(), child.getKey());
            }
        }
        // Noted once per record, so all children share the same event window.
        noteEventTime(eventTime);
    }

    /** A child without a base table stored nothing, so it gets no alerts and no next start. */
    @Override
    protected void completeProfiles(String error, boolean stopped) throws Exception {
        for (Map.Entry<JSONObject, DBTable> child : children.entrySet()) {
            completeProfile(child.getKey(), child.getValue() != null ? lastEventDate : null, startDate, error, stopped);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void removeProfiles() {
        // Removes every child from both the queued and the collecting map for the account.
        for (Long profileId : (HashSet<Long>) auditProps.get("CHILD_PROFILES")) {
            removeAccountProfileQueue(auditProps.optLong("O365_ACCOUNT_ID"), profileId);
        }
    }
}
