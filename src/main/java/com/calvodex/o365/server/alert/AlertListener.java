/*
 * Runs one daemon thread that takes alert batches queued by addToQueue and logs the profile, the
 * account and the UTC span of each batch's event dates. A pending counter, guarded by lock, rises
 * before a batch is queued and falls once it is handled. waitForCompletion blocks on that counter
 * until every batch added so far is done. The counter only falls after start has been called.
 */
package com.calvodex.o365.server.alert;

import com.calvodex.o365.server.common.TimeZoneHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Takes the audit profiles' alert batches on its own thread. */
public class AlertListener extends Thread {
    private static final Logger logger = Logger.getLogger("O365Logger");
    private static final AlertListener INSTANCE = new AlertListener();

    private final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
    /** Batches added and not yet processed; guarded by lock. */
    private int pending = 0;
    private final Object lock = new Object();

    private AlertListener() {
        super("AlertListener");
        setDaemon(true);
    }

    public static AlertListener getInstance() {
        return INSTANCE;
    }

    public void addToQueue(JSONObject batch) {
        synchronized (lock) {
            // Counted before the add, so waitForCompletion never sees zero while a batch sits in
            // the queue.
            pending++;
        }
        queue.add(batch);
    }

    @Override
    public void run() {
        while (true) {
            JSONObject batch;
            try {
                batch = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the thread and leaves any remaining batches counted as
                // pending.
                return;
            }
            try {
                // getLong throws when MIN_EVENT_DATE or MAX_EVENT_DATE is missing; the finally
                // block still counts the batch as done.
                logger.info("AlertListener:: alert batch for profile " + batch.opt("PROFILE_ID") + ", account " + batch.opt("O365_ACCOUNT_ID") + ", events "
                        + TimeZoneHandler.getUTCDate(batch.getLong("MIN_EVENT_DATE")) + " .. " + TimeZoneHandler.getUTCDate(batch.getLong("MAX_EVENT_DATE")));
            } finally {
                // Decremented in finally, so a malformed batch cannot leave waitForCompletion
                // blocked forever.
                synchronized (lock) {
                    pending--;
                    lock.notifyAll();
                }
            }
        }
    }

    /** Returns when every batch added so far has been processed. */
    public void waitForCompletion() throws InterruptedException {
        synchronized (lock) {
            while (pending > 0) {
                lock.wait();
            }
        }
    }
}
