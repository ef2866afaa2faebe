/*
 * Base class for work items that wait in the native execution queue for a session under a
 * credential. The constructor gives each item an ordering priority and looks up a session limit
 * for its module. compareTo orders items by priority and then by enqueue time. proceedExecution
 * uses the credential's free and maximum session counts to decide whether this item may start now.
 * Subclasses supply the listener callbacks and getRunningCount; runningStatus starts as WAITING,
 * and the priority counter is static, so every instance shares it.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.jobs.Job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class QueueObject implements QueueListener, Comparable<QueueObject> {
    public static final int RUNNING = 0;
    public static final int WAITING = 1;
    public static final int STOPPING = 2;

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Shared counter for ordinary items: each new item without isMaxPriority and each re-queue
     * advances it, so later items get larger values.
     */
    static int priorityItr = 3;

    int priority;

    protected O365CredentialProvider.O365Credential credential;
    public O365SessionHandler.SessionType[] requiredSessions;

    public List<O365SessionHandler.SessionInfo> sessionInfos = new ArrayList<O365SessionHandler.SessionInfo>();

    public O365SessionHandler.SessionInfo sessionInfo;
    public int runningStatus;
    public Thread executingThread;

    boolean isAllowedToCreate=true;

    /**
     * Fixed at construction; compareTo uses it to break ties between equal priorities.
     */
    private final long addedTime = System.currentTimeMillis();
    boolean canUseSecondCred = false;
    /**
     * Stays -1 until the constructor sets it from the module's configured limit.
     */
    int sessionLimit = -1;
    protected String module = null;

    private Job job = null;
    public boolean holdReportGeneration(){
        return false;
    }
    /**
     * Passes priority 3, which only takes effect when isMaxPriority is true.
     */
    public QueueObject(String module, boolean isMaxPriority,O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType ... requiredSessions){
        this(module,isMaxPriority,credential,3, requiredSessions);
    }

    /**
     * With isMaxPriority the given priority is used as is; otherwise the shared counter is
     * advanced and its new value taken, so a counter at 7 gives priority 8. A second credential
     * reads the limit keyed by the module name plus "2".
     */
    public QueueObject(String module,boolean isMaxPriority,O365CredentialProvider.O365Credential credential,int priority, O365SessionHandler.SessionType ... requiredSessions){
        if(isMaxPriority) {
            this.priority = priority;
        }
        else{
            priorityItr += 1;
            this.priority = priorityItr;
        }
        this.requiredSessions = requiredSessions;
        this.credential=credential;
        this.runningStatus = QueueObject.WAITING;
        this.module = module;

        if(credential!=null && credential.isSecond()){
            setSessionLimit(PSNativeHandler.getSessionLimit(module+"2"));
        }else{
            setSessionLimit(PSNativeHandler.getSessionLimit(module));
        }
    }
    /**
     * Only the first required session type is checked. Example: max 4, limit 3, free 2 gives 4-3=1
     * < 2, so true; with 1 free it is true only when getRunningCount() is below 3. With no
     * required sessions, free stays -1 and the result is true.
     */
    public boolean proceedExecution(O365CredentialProvider.O365Credential credential){
        //return true if no module limit applies, if more sessions are free than the limit reserves,
        //or if sessions are free and fewer than the module limit are running
        int availableFreeSessions = -1;
        int moduleLimit = -1;
        int maxSessionCount = 0;

        if(requiredSessions.length>0) {
            O365SessionHandler.SessionType sessionType = requiredSessions[0];
            availableFreeSessions = credential.getFreeSessionCount(sessionType);
            maxSessionCount = credential.getMaxSessionCount(sessionType);

            // Re-read here rather than taken from the field, keyed on the credential passed in,
            // which may differ from the one given to the constructor.
            int sessionLimit = -1;
            if(credential.isSecond()){
                sessionLimit = PSNativeHandler.getSessionLimit(module+"2");
            }else{
                sessionLimit = PSNativeHandler.getSessionLimit(module);
            }

            // A limit below -1 or above the credential's maximum is treated as no limit at all.
            if(sessionLimit < -1 || sessionLimit>maxSessionCount ){
                moduleLimit = -1;
            }else{
                moduleLimit = sessionLimit;
            }
        }
        boolean canCreate = moduleLimit==-1 || availableFreeSessions == -1 || ( (maxSessionCount - moduleLimit) < availableFreeSessions ) || (availableFreeSessions > 0 && getRunningCount() < moduleLimit ) ;
        return  canCreate;
    }

    /**
     * The base count is 0, so the running-below-limit test passes whenever a session is free;
     * subclasses override it.
     */
    public int getRunningCount(){
        return 0;
    }

    /**
     * Bumps the shared counter (floored at 0) and gives this item the new value. It allows
     * creating sessions only when more than one session type is required, then re-enqueues, and it
     * returns true in every case.
     */
    boolean addAgainIfPossible(){

        priority = priorityItr = Math.max(0,priorityItr+1) ;
        isAllowedToCreate = requiredSessions.length>1;

        NativeExecutionQueue.getInstance().addToQueue(this);
        return true;
    }

    /**
     * Larger priority values sort first: for priorities 5 and 4, Integer.compare(4, 5) = -1, so
     * the 5 comes first. Equal priorities fall back to the earlier addedTime first.
     */
    @Override
    public int compareTo(QueueObject o) {
        if(priority != o.priority){
            return Integer.compare(o.priority,this.priority);
        }

        return Long.compare(addedTime,o.addedTime);
    }

    public long getAddedTime(){
        return addedTime;
    }

    public void setSessionLimit(int limit){
        this.sessionLimit=limit;
    }

    public int getSessionLimit(){
        return sessionLimit;
    }

    public boolean canUseSecondCred() {
        return canUseSecondCred;
    }

    public void setCanUseSecondCred(boolean canUseSecondCred) {
        this.canUseSecondCred = canUseSecondCred;
    }

    public String toString() {
        return "QueueObject{" +
                "priority=" + priority +
                ", requiredSessions=" + Arrays.toString(requiredSessions) +
                ", isAllowedToCreate=" + isAllowedToCreate +
                ", sessionInfo=" + sessionInfo +
                ", runningStatus=" + runningStatus +
                ", addedTime=" + addedTime +
                ", canUseSecondCred=" + canUseSecondCred +
                '}';
    }
}
