/*
 * Runs one daemon thread that hands native sessions to queued work. addToQueue puts objects into a
 * waiting list. Each pass moves all of them into a sorted pass list and offers each one a session
 * through prepare. prepare either starts the object, fails it, or leaves it to be re-added through
 * addAgainIfPossible at the end of the pass. lock guards the four lists and the inPass and
 * signalled flags. waitForCompletion polls those and the executing threads of started objects to
 * tell when all work is done.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands sessions to queued objects in compareTo order, a pass at a time; an object that cannot
 * start is re-added. A pass that starts nothing waits for a change (at most 500 ms).
 */
public class NativeExecutionQueue extends Thread {
    private static final Logger logger = Logger.getLogger("O365Logger");
    private static final NativeExecutionQueue instance = new NativeExecutionQueue();

    /**
     * Guards waiting, pass, again, started, inPass and signalled; also used for the wait between
     * passes.
     */
    private final Object lock = new Object();
    /**
     * Objects added since the last pass began.
     */
    private final List<QueueObject> waiting = new ArrayList<>();
    /**
     * The sorted list for the current pass; removeFromQueue can drop entries from it mid-pass.
     */
    private final List<QueueObject> pass = new ArrayList<>();
    /**
     * Objects that could not start in this pass, re-added when the pass ends.
     */
    private final List<QueueObject> again = new ArrayList<>();
    /**
     * Objects given a session, kept until waitForCompletion sees that their executing thread has
     * ended.
     */
    private final List<QueueObject> started = new ArrayList<>();
    /**
     * True while a pass runs, so waitForCompletion neither returns nor prunes started during it.
     */
    private boolean inPass;
    /**
     * Set by wakeUp so a change during a pass skips the wait before the next one.
     */
    private boolean signalled;

    private NativeExecutionQueue() {
        super("NativeExecutionQueue");
        setDaemon(true);
    }

    public static NativeExecutionQueue getInstance() {
        return instance;
    }

    public void addToQueue(QueueObject queueObject) {
        synchronized (lock) {
            waiting.add(queueObject);
            // A re-add from the pass itself must not wake the next pass.
            if (Thread.currentThread() != this) {
                wakeUp();
            }
        }
    }

    public void removeFromQueue(QueueObject queueObject) {
        synchronized (lock) {
            // Removes from every stage that has not started yet; started is left alone.
            waiting.remove(queueObject);
            pass.remove(queueObject);
            again.remove(queueObject);
        }
    }

    void wakeUp() {
        synchronized (lock) {
            signalled = true;
            lock.notifyAll();
        }
    }

    /** Returns when nothing waits and no started object's executing thread is alive. */
    public void waitForCompletion() throws InterruptedException {
        while (true) {
            synchronized (lock) {
                // Inside a pass an object may be in onSessionPrepared, its thread not yet set.
                if (!inPass) {
                    // Drops objects whose thread has ended or was never set; outside a pass, a
                    // started object without a thread counts as finished.
                    started.removeIf(q -> q.executingThread == null || !q.executingThread.isAlive());
                }
                if (waiting.isEmpty() && !inPass && started.isEmpty()) {
                    return;
                }
            }
            // Sleeps outside the lock, so the queue thread keeps making progress while this polls
            // every 100 ms.
            Thread.sleep(100);
        }
    }

    @Override
    public void run() {
        while (true) {
            boolean startedAny = false;
            try {
                synchronized (lock) {
                    // Everything waiting joins this pass; later adds go to waiting for the next
                    // one.
                    pass.addAll(waiting);
                    waiting.clear();
                    // Orders by QueueObject's compareTo, so the head of the list is offered a
                    // session first.
                    Collections.sort(pass);
                    inPass = true;
                }
                while (true) {
                    QueueObject queueObject;
                    synchronized (lock) {
                        if (pass.isEmpty()) {
                            break;
                        }
                        // The head is taken under the lock, but prepare runs outside it, so
                        // callers of addToQueue and removeFromQueue are not blocked while sessions
                        // are created.
                        queueObject = pass.remove(0);
                    }
                    boolean done;
                    try {
                        done = prepare(queueObject);
                    } catch (RuntimeException e) {
                        logger.log(Level.SEVERE, "Queue object failed in onFailed: " + queueObject, e);
                        done = true;
                    }
                    if (done) {
                        // Also set for objects that failed, since prepare returns true for them.
                        startedAny = true;
                    } else {
                        synchronized (lock) {
                            again.add(queueObject);
                        }
                    }
                }
                synchronized (lock) {
                    // Re-added last to first, so the rising priorities keep their order.
                    for (int i = again.size() - 1; i >= 0; i--) {
                        again.get(i).addAgainIfPossible();
                    }
                    again.clear();
                    inPass = false;
                    // Waits only if nothing started or failed and no signal came; the 500 ms bound
                    // means a change made without wakeUp is picked up within half a second.
                    if (!startedAny && !signalled) {
                        lock.wait(500);
                    }
                    // Cleared after the wait, so a signal consumed here starts exactly one pass
                    // without waiting.
                    signalled = false;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception in NativeExecutionQueue", e);
            }
        }
    }

    /** False when the object must wait; true when it was started or failed. */
    private boolean prepare(QueueObject queueObject) {
        SessionInfo sessionInfo = null;
        try {
            O365Credential credential = queueObject.credential;
            // The second credential is used only when the object allows it and the first
            // credential exists.
            O365Credential second = credential == null || !queueObject.canUseSecondCred() ? null : credential.getSecondCredential();
            // If neither credential allows every required session type, the object can never
            // start, so it is failed now instead of being re-added forever.
            if (!canEverRun(queueObject, credential) && !canEverRun(queueObject, second)) {
                queueObject.onFailed(new NativeException("No session can be created for this account"));
                return true;
            }
            // A held object waits for a later pass without trying for a session.
            if (queueObject.holdReportGeneration()) {
                return false;
            }
            // The primary credential is tried first; the second is used only when the primary
            // gives no session.
            if (queueObject.proceedExecution(credential)) {
                sessionInfo = O365SessionHandler.getSession(credential, queueObject.requiredSessions);
            }
            if (sessionInfo == null && second != null && queueObject.proceedExecution(second)) {
                sessionInfo = O365SessionHandler.getSession(second, queueObject.requiredSessions);
            }
            // No session now means the object waits and is re-added at the end of the pass.
            if (sessionInfo == null) {
                return false;
            }
            queueObject.sessionInfo = sessionInfo;
            queueObject.sessionInfos.add(sessionInfo);
            queueObject.runningStatus = QueueObject.RUNNING;
            // Added to started before onSessionPrepared, so waitForCompletion already sees it;
            // inPass shields it until its executing thread is set.
            synchronized (lock) {
                started.add(queueObject);
            }
            queueObject.onSessionPrepared();
        } catch (Exception e) {
            logger.log(Level.INFO, "Queue object failed: " + queueObject, e);
            // A session obtained before the failure, for example when onSessionPrepared throws, is
            // released before onFailed.
            if (sessionInfo != null) {
                sessionInfo.releaseSession();
            }
            queueObject.onFailed(e);
        }
        return true;
    }

    private static boolean canEverRun(QueueObject queueObject, O365Credential credential) {
        // A null credential never qualifies; an empty requiredSessions array passes, because
        // allMatch on no elements is true.
        return credential != null && Arrays.stream(queueObject.requiredSessions).allMatch(type -> credential.getMaxSessionCount(type) > 0);
    }
}
