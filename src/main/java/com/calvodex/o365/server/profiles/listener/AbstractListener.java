/*
 * Base for threads that collect one profile run. The pool calls executeTask, which starts the
 * thread, and then setProfileJob, which opens a one-shot latch. Code that needs the job waits on
 * that latch first. Rows arrive through updateData, get the account, profile and run ids, and go
 * to the profile's DB table buffer and, when enabled, to the search index. Their event times
 * narrow the run's event window. completeAudit flushes those buffers, records the outcome and next
 * start through completeProfiles, and removes the profile from the static queued and collecting
 * maps. It finishes with the job's completion call.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSDataListener;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Stores a profile's rows, keeps the fragment's newest (startDate) and oldest (lastEventDate) event time and ends the run. */
public abstract class AbstractListener extends Thread implements ProfilesTaskInterface, PSDataListener {
    protected static final Logger LOGGER = Logger.getLogger("O365Logger");
    /** account id -> profiles requested and not yet collecting. */
    private static final HashMap<Long, HashSet<Long>> profilesInQueue = new HashMap<>();
    /**
     * account id -> profiles whose listener has started collecting.
     */
    private static final HashMap<Long, HashSet<Long>> profilesCollectingData = new HashMap<>();

    protected JSONObject auditProps;
    protected volatile ProfileJob profileJob;
    protected Long cmdletStartTime;
    protected Long cmdletEndTime;
    protected Long startDate;
    protected Long lastEventDate;
    protected DBQueue queue = DBQueue.getInstance();
    protected List<DBTable> dbTables = new ArrayList<>();
    /**
     * Null when search indexing is off, which every use checks before indexing.
     */
    protected ESIndexer esIndexer = ProductHandler.isESEnabled ? ESStartupHandler.esIndexer : null;
    protected Long generationId;
    protected SessionType sessionType;
    private String eventAttribute;
    /**
     * Counted down once by setProfileJob; later awaits return at once.
     */
    private final CountDownLatch jobSet = new CountDownLatch(1);

    public static HashMap<Long, HashSet<Long>> getProfilesInQueue() {
        return profilesInQueue;
    }

    public static HashMap<Long, HashSet<Long>> getProfilesCollectingData() {
        return profilesCollectingData;
    }

    public static void removeAccountProfileQueue(Long accountId, Long profileId) {
        remove(profilesInQueue, accountId, profileId);
        remove(profilesCollectingData, accountId, profileId);
    }

    public static void add(HashMap<Long, HashSet<Long>> map, Long accountId, Long... profileIds) {
        synchronized (map) {
            // Each map is locked on itself, so adds and removes on the same map do not interleave.
            Collections.addAll(map.computeIfAbsent(accountId, k -> new HashSet<>()), profileIds);
        }
    }

    private static void remove(HashMap<Long, HashSet<Long>> map, Long accountId, Long profileId) {
        synchronized (map) {
            HashSet<Long> profiles = map.get(accountId);
            // An account whose last profile is removed is dropped, so the maps only hold accounts
            // with pending profiles.
            if (profiles != null && profiles.remove(profileId) && profiles.isEmpty()) {
                map.remove(accountId);
            }
        }
    }

    @Override
    public void executeTask(JSONObject props) throws Exception {
        this.auditProps = props;
        // Props are set before start, so the new thread sees them.
        start();
    }

    @Override
    public void setProfileJob(ProfileJob profileJob) {
        this.profileJob = profileJob;
        jobSet.countDown();
    }

    /** The pool sets the job just after executeTask has started this thread. */
    protected void awaitProfileJob() throws InterruptedException {
        jobSet.await();
    }

    protected void getQueueProps() throws Exception {
        generationId = auditProps.getLong("AUDIT_GENERATION_ID");
        sessionType = (SessionType) auditProps.get("SESSION_TYPE");
        // The first attribute of the definition is the one read as each row's event time.
        eventAttribute = ((String[]) auditProps.get("ATTRIBUTES"))[0];
        DBTable table = addBaseTable(auditProps.getLong("PROFILE_ID"));
        JSONObject tableDetails = new JSONObject();
        if (table != null) {
            // TABLE_DETAILS maps the table name to the instance id the DB queue gives this run's
            // buffer; it stays empty when the profile has no table.
            tableDetails.put(table.getTableName(), new JSONObject().put("DB_TABLE_INSTANCE_ID", queue.addTableInstance(table)));
        }
        auditProps.put("TABLE_DETAILS", tableDetails);
        // Waits last, so the table work above overlaps with the pool setting the job.
        awaitProfileJob();
    }

    /** Moves the profile to the collecting set; returns its base table's buffer (null when none), added to dbTables. */
    protected DBTable addBaseTable(long profileId) throws Exception {
        Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
        // Moved from queued to collecting before the definition is read.
        remove(profilesInQueue, accountId, profileId);
        add(profilesCollectingData, accountId, profileId);
        Row row = ProfileHandler.getBaseTableRow(profileId);
        if (row.get("TABLE_NAME") == null) {
            return null;
        }
        // Buffered rows reach the database when completeAudit passes the table to
        // queue.updateTable.
        DBTable table = new DBTable((String) row.get("TABLE_NAME"), (String) row.get("TABLE_INDEX_NAME"));
        dbTables.add(table);
        return table;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Object data) {
        // Profiles without a base table ignore their rows, so they also note no event times.
        if (dbTables.isEmpty()) {
            return;
        }
        Hashtable<String, Object> row = (Hashtable<String, Object>) data;
        // Only the first registered table receives rows here.
        storeRow(row, dbTables.get(0), auditProps);
        Object eventTime = row.get(eventAttribute);
        // Only numbers count as event times; the native handler has already turned date strings
        // into epoch ms, so text values are skipped.
        if (eventTime instanceof Number) {
            noteEventTime(((Number) eventTime).longValue());
        }
    }

    protected void storeRow(Hashtable<String, Object> row, DBTable table, JSONObject props) {
        // Adds the ids to the caller's row itself, so a row shared between tables must be copied
        // first.
        row.put("O365_ACCOUNT_ID", props.getLong("O365_ACCOUNT_ID"));
        row.put("PROFILE_ID", props.getLong("PROFILE_ID"));
        row.put("AUDIT_GENERATION_ID", props.getLong("AUDIT_GENERATION_ID"));
        table.addRow(row);
        if (esIndexer != null && table.getTableIndexName() != null) {
            esIndexer.add(table.getTableIndexName(), row);
        }
    }

    protected synchronized void noteEventTime(long eventTime) {
        // Events at 5, 9 and 7 leave startDate 9 and lastEventDate 5; synchronized because rows
        // can arrive from more than one thread.
        startDate = startDate == null ? eventTime : Math.max(startDate, eventTime);
        lastEventDate = lastEventDate == null ? eventTime : Math.min(lastEventDate, eventTime);
    }

    /** Records the run of props; a clean one with events queues its alert batch and becomes the next start. */
    protected void completeProfile(JSONObject props, Long minEvent, Long maxEvent, String error, boolean stopped) throws Exception {
        // A failed, stopped or empty run raises no alerts and sets no next start.
        boolean alert = error == null && !stopped && minEvent != null && maxEvent != null;
        if (alert && !props.optBoolean("SKIP_ALERTS", false)) {
            // The alert gets a clone, so adding the event bounds does not change the run's props.
            AlertListener.getInstance().addToQueue(JSONUtil.clone(props).put("MIN_EVENT_DATE", minEvent).put("MAX_EVENT_DATE", maxEvent));
        }
        // Stopped wins over failed, so a stopped run with an error is recorded as STOPPED; a null
        // NEXT_START_TIME or ERROR_MESSAGE leaves that column as it was.
        ProfileHandler.updateExecution(props.getLong("AUDIT_GENERATION_ID"), "STATUS", stopped ? "STOPPED" : error != null ? "FAILED" : "SUCCESS",
                "GENERATION_END_TIME", System.currentTimeMillis(), "NEXT_START_TIME", alert ? maxEvent : null, "ERROR_MESSAGE", error);
    }

    protected void completeProfiles(String error, boolean stopped) throws Exception {
        // The oldest event is the minimum and the newest the maximum, which becomes the next
        // start.
        completeProfile(auditProps, lastEventDate, startDate, error, stopped);
    }

    /** Frees the listener's profiles. */
    protected void removeProfiles() {
        Long accountId = auditProps.optLong("O365_ACCOUNT_ID");
        Long profileId = auditProps.optLong("PROFILE_ID");
        removeAccountProfileQueue(accountId, profileId);
        ProfilesTaskPool.removeFinishedProfiles(accountId, profileId);
    }

    /** Flushes the rest, records the runs, frees the profiles and ends the job. */
    protected void completeAudit(NativeException ne) {
        // For EXCHANGE sessions an EXO error message is preferred; otherwise or if there is none,
        // the native error text is used.
        String error = sessionType == SessionType.EXCHANGE ? CommonUtil.getEXOErrorMessage(ne) : null;
        if (error == null && ne.getErrorMessage() != null) {
            error = ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE");
        }
        try {
            // Ensures profileJob is set before the flush and before the finally block uses it.
            awaitProfileJob();
            for (DBTable table : dbTables) {
                queue.updateTable(table);
            }
            if (esIndexer != null) {
                esIndexer.flush();
                esIndexer.waitForCompletion();
                if (esIndexer.isFailed()) {
                    LOGGER.severe("Error while indexing profile docs : " + esIndexer.getFailureMessage());
                    // An earlier error is kept; ES_FAILURE is only recorded when nothing else
                    // failed.
                    error = error != null ? error : "ES_FAILURE";
                }
            }
            completeProfiles(error, profileJob.isStopped());
        } catch (Exception e) {
            // Completion failures only replace a missing error, so the first cause is what the job
            // reports.
            error = error != null ? error : "o365.job.unexpected_exception";
            LOGGER.log(Level.INFO, "Completing profile run failed", e);
        } finally {
            // Runs whatever happened above, so the profile is always freed and the job always
            // ended.
            removeProfiles();
            if (error != null) {
                profileJob.completeJobWithError(error, true);
            } else {
                profileJob.completeJob();
            }
            LOGGER.log(Level.INFO, "Profile run ended for account " + auditProps.opt("O365_ACCOUNT_ID") + (error != null ? " with error: " + error : ""));
        }
    }
}
