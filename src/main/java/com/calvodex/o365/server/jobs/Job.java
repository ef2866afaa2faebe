/*
 * Base class for work items shown to the administrator. The constructor that takes a user, an
 * account and a name assigns the next id, stamps the start time and registers the job with
 * JobManager. The no-argument constructor only assigns an id. Run state is held in volatile flags,
 * so one thread can set them while another reads. stopJob only raises a flag that the worker must
 * poll through isStopped. completeJob and completeJobWithError both record the end. toJson and
 * fromJson convert the fields to a JSON object and back.
 */
package com.calvodex.o365.server.jobs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONObject;

/** A unit of work shown to the administrator; stopJob only asks the worker to stop. */
public abstract class Job {
    protected static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Shared by all subclasses, so ids start at 1 and are unique across every job type in the
     * process.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    protected Long jobId;
    protected String module;
    protected boolean isUserGenerated;
    protected Long accountId;
    protected String name;
    protected boolean hasError;
    protected String message;
    protected Long userId;
    protected Long startTime;
    protected Long endTime;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile boolean completed;
    private volatile boolean hidden;

    /**
     * Does not call JobManager.addJob, so such a job is not listed unless it is added separately.
     */
    public Job() {
        this.jobId = NEXT_ID.incrementAndGet();
    }

    /** Registers the job with JobManager. */
    public Job(Long userId, Long accountId, String name) {
        this();
        this.userId = userId;
        this.accountId = accountId;
        this.name = name;
        // The start time is taken at construction, not when the work actually begins.
        this.startTime = System.currentTimeMillis();
        // The job becomes visible to JobManager.getJobs as soon as this line runs, before any
        // subclass constructor has finished.
        JobManager.addJob(this);
    }

    public void hideJob() {
        hidden = true;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void stopJob() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void completeJob() {
        end(false, null);
    }

    /** message is a bundle key or plain text. */
    public void completeJobWithError(String message, boolean notify) {
        // The end is recorded first, so notifyError runs on a job already marked completed with an
        // error.
        end(true, message);
        if (notify) {
            notifyError(Collections.singleton(message));
        }
    }

    /**
     * Always clears running and overwrites message; completeJob passes null and so erases an
     * earlier message.
     */
    private void end(boolean error, String message) {
        this.hasError = error;
        this.message = message;
        this.running = false;
        this.completed = true;
        this.endTime = System.currentTimeMillis();
    }

    public abstract void notifyError(Set<String> errors);

    public abstract JSONObject getFailureDetails();

    /** Dates are formatted with sdf when given, else epoch millis. rb is for subclasses. */
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
        JSONObject json = new JSONObject();
        json.put("JOB_ID", jobId);
        json.put("NAME", name);
        json.put("USER_ID", userId);
        json.put("O365_ACCOUNT_ID", accountId);
        json.put("MODULE", module);
        json.put("IS_USER_GENERATED", isUserGenerated);
        json.put("START_TIME", date(startTime, sdf));
        json.put("END_TIME", date(endTime, sdf));
        json.put("IS_RUNNING", running);
        json.put("IS_STOPPED", stopped);
        json.put("IS_COMPLETED", completed);
        json.put("HAS_ERROR", hasError);
        json.put("MESSAGE", message);
        return json;
    }

    /**
     * A null time stays null, as END_TIME does for an unfinished job; with a null sdf the raw
     * millis are kept, which is the form fromJson can read.
     */
    private static Object date(Long millis, SimpleDateFormat sdf) {
        return millis == null || sdf == null ? millis : sdf.format(new Date(millis));
    }

    /** Reads back what toJson(null, null) wrote. */
    public void fromJson(JSONObject json) {
        // Keeps the current id when JOB_ID is absent; the other fields become null or false
        // instead.
        jobId = json.optLongObject("JOB_ID", jobId);
        name = json.optString("NAME", null);
        userId = json.optLongObject("USER_ID", null);
        accountId = json.optLongObject("O365_ACCOUNT_ID", null);
        module = json.optString("MODULE", null);
        isUserGenerated = json.optBoolean("IS_USER_GENERATED");
        startTime = json.optLongObject("START_TIME", null);
        endTime = json.optLongObject("END_TIME", null);
        running = json.optBoolean("IS_RUNNING");
        stopped = json.optBoolean("IS_STOPPED");
        completed = json.optBoolean("IS_COMPLETED");
        hasError = json.optBoolean("HAS_ERROR");
        message = json.optString("MESSAGE", null);
    }
}
