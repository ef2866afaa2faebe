/*
 * Queues audit-profile collections for execution on native sessions, and removes or stops them on
 * request. Each request JSON becomes a QueueObject subclass: a Profile for a single profile, whose
 * session type is chosen from its listener class name, or a ManagementAPIProfile that covers
 * several child profiles over a REST API session. Both kinds go to the shared
 * NativeExecutionQueue. When a session is ready, onSessionPrepared starts the listener thread and
 * marks the ProfileJob running, and onFailed ends the job with an error. Only Profile items are
 * also kept in the static queue list, which removeProfile walks to dequeue items, stop their jobs
 * and stop their session operations.
 */
package com.calvodex.o365.server.profiles;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.profiles.handler.ProfileCommandBuilder;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.profiles.listener.ManagementAPIListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfilesTaskPool extends Thread {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Holds Profile items from enqueue until they are removed or fail; iteration must hold the
     * list's lock, as the removal methods do.
     */
    private static List<Profile> queue = Collections.synchronizedList(new ArrayList<Profile>());

    /**
     * Drops only the first entry matching both ids and stops nothing; the Long arguments are
     * unboxed to compare with the primitive fields.
     */
    public static void removeFinishedProfiles(Long accountId,Long profileId) {
        synchronized (queue){
            for (Iterator<Profile> itr = queue.iterator();itr.hasNext();) {
                Profile profile =itr.next();
                if(profile.accountId==accountId && profile.profileId==profileId){
                    itr.remove();
                    break;
                }
            }
        }
    }

    public static void removeProfile(Long profileId, Long accountId) throws Exception{
        ProfilesTaskPool.removeProfile(profileId,accountId,false);
    }

    public static void removeAllProfiles() throws Exception{
        ProfilesTaskPool.removeProfile(null,null,true);
    }

    /**
     * Works in two passes. The first takes every match out of the native queue; the second removes
     * matches from this list, stops their jobs and stops any session they hold. With removeAll,
     * the ids may be null because the match test short-circuits before comparing them.
     */
    public static void removeProfile(Long profileId, Long accountId, boolean removeAll) throws Exception {
        synchronized (queue) {
            Iterator<Profile> queueObjects = queue.iterator();
            logger.info("Remove profile called... Going to remove profile from native queue...");
            while (queueObjects.hasNext()) {
                Profile profile = queueObjects.next();
                if (removeAll || (profile.profileId == profileId && profile.accountId == accountId)) {
                    NativeExecutionQueue.getInstance().removeFromQueue(profile);
                }
            }
            logger.info("Rremoved profiles from native queue...");
            logger.info("Going to stop profiles from execution...");
            for (Iterator<Profile> itr = queue.iterator(); itr.hasNext(); ) {
                Profile profile = itr.next();
                if(removeAll || (profile.profileId == profileId && profile.accountId == accountId) ) {
                    itr.remove();
                    if (profile.profileJob != null) {
                        profile.profileJob.stopJob();
                    }
                    if(profile.sessionInfo != null){
                        logger.info("Going to stopOperationsForSession : "+ profile.profileId + " " + profile.accountId);
                        PSNativeHandler.stopOperationsForSession(profile.sessionInfo);
                        logger.info("Completed stopOperationsForSession");
                    }
                    // A single-profile removal stops after the first match in this pass.
                    if(!removeAll) break;
                }
            }
            // Listener bookkeeping is cleared entirely for removeAll, or only for the given
            // account and profile otherwise.
            if (removeAll) {
                AbstractListener.getProfilesInQueue().clear();
                AbstractListener.getProfilesCollectingData().clear();
            } else {
                AbstractListener.removeAccountProfileQueue(accountId, profileId);
            }
        }
    }


    /**
     * The entry goes into the static list before the native queue, so removeProfile can find it
     * from that point on; it may also use the second credential.
     */
    public void addProfileToQueue(JSONObject request) throws Exception {
        Profile profile = new Profile(request);
        queue.add(profile);
        profile.setCanUseSecondCred(true);
        logger.log(Level.INFO,"Profile Added to queue :: "+profile.profileId+" accId: "+profile.accountId);
        NativeExecutionQueue.getInstance().addToQueue(profile);
    }

    /**
     * Unlike addProfileToQueue, this item is not kept in the static list and is barred from the
     * second credential.
     */
    public void addManagementProfileToQueue(JSONObject request) throws Exception {
        ManagementAPIProfile profile = new ManagementAPIProfile(request);
        profile.setCanUseSecondCred(false);
        logger.log(Level.INFO,"Profiles Added to queue :: "+ Arrays.toString(profile.profileIds.toArray()) + " accId: "+profile.accountId + " contentType: "+profile.contentType);
        NativeExecutionQueue.getInstance().addToQueue(profile);
    }
    /**
     * One queued item for the set of child profiles in CHILD_PROFILES, run under module MGMT_API
     * on a REST API session, with a single ProfileJob for the request's PROFILE_ID.
     */
    private static class ManagementAPIProfile extends QueueObject {
        private Set<Long> profileIds = null;
        private Long accountId = null;
        private String  contentType = null;
        private JSONObject profileProps = null;
        public ProfileJob profileJob;

        /**
         * profileProps must hold O365_CREDENTIAL, CHILD_PROFILES as a HashSet of Long,
         * O365_ACCOUNT_ID and PROFILE_SOURCE_TYPE; the source type maps to the content type string
         * used in logs, and USER_ID defaults to the default admin user.
         */
        public ManagementAPIProfile(JSONObject profileProps) throws Exception {
            super("MGMT_API",false,(O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"),3, O365SessionHandler.SessionType.RESTAPI);
            this.profileIds = (HashSet<Long>) profileProps.get("CHILD_PROFILES");
            this.accountId = profileProps.getLong("O365_ACCOUNT_ID");
            this.contentType = AuditLogSourceType.getAuditLogSoureType(profileProps.getInt("PROFILE_SOURCE_TYPE")).getValue();
            this.profileProps = profileProps;
            this.profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"),profileProps.optLong("PROFILE_ID"),profileProps.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()),accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"),profileProps.optBoolean("IS_USER_GENERATED"));
        }

        @Override
        public void onSessionPrepared() throws Exception {
            try {
                if (profileProps != null) {
                    ProfilesTaskInterface listener = new ManagementAPIListener();
                    // The prepared session goes into profileProps before executeTask is called;
                    // the listener is cast for executingThread, so it must extend Thread.
                    profileProps.put("SESSION_INFO", this.sessionInfo);
                    this.executingThread = (Thread) listener;
                    listener.executeTask(profileProps);
                    listener.setProfileJob(profileJob);
                    profileJob.setCollectionStartTime(System.currentTimeMillis());
                    profileJob.setRunning(true);
                    logger.log(Level.INFO, "Profile Execution started for :: " + this.contentType);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Profile Execution failed :: " +  this.contentType);
                logger.log(Level.INFO, e.getMessage(), e);
                // Rethrown after logging, so the caller still sees the failure.
                throw e;
            }
        }

        @Override
        public void onFailed(Exception ne) {
            // Every child profile is cleared from listener bookkeeping, then the single job is
            // ended with the exception message.
            for(Long profileId : profileIds) {
                AbstractListener.removeAccountProfileQueue(accountId, profileId);
            }

            profileJob.completeJobWithError(ne.getMessage(),true);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }
    }
    /**
     * One profile's collection. profileId and accountId are the keys that removeProfile and
     * removeFinishedProfiles match on, and the base table names feed holdReportGeneration.
     */
    private static class Profile extends QueueObject {

        public JSONObject profileProps;
        public long profileId;
        public long accountId;
        public int status;

        public String baseTableName;
        public String baseTableIndexName;

        public ProfileJob profileJob;

        public Profile(JSONObject profileProps) throws Exception {
            // Both the module and the session type are derived from the request by static helpers,
            // because super needs them for its session-limit lookup.
            super(getModule(profileProps),false,(O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"),3, getRequiredSessions(profileProps));

            this.profileProps = profileProps;
            // Records the chosen session type, the first required one, in the request for later
            // steps.
            this.profileProps.put("SESSION_TYPE",this.requiredSessions[0]);
            this.profileId = profileProps.getLong("PROFILE_ID");
            // The table names stay null when the profile has no base table row, which makes
            // holdReportGeneration skip that check.
            Row baseTableRow = ProfileHandler.getBaseTableRow(profileId);
            if(baseTableRow != null) {
                this.baseTableName = (String) baseTableRow.get("TABLE_NAME");
                this.baseTableIndexName = (String) baseTableRow.get("TABLE_INDEX_NAME");
            }
            this.accountId = profileProps.getLong("O365_ACCOUNT_ID");

            this.profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"),profileId, profileProps.optLong("USER_ID",RoleHandler.getDefaultAdminUserId()), accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"),profileProps.optBoolean("IS_USER_GENERATED"));
        }
        /**
         * Holds when the account's base-table list in ReportHandler contains this profile's table
         * or index name in lower case (a table AuditLog matches the entry auditlog), or when
         * archiving is waiting for the native queue or in progress.
         */
        @Override
        public boolean holdReportGeneration() {
            boolean holdReportGeneration = false;
            List<String> duplicateBaseTables = ReportHandler.baseTableList.get(accountId);
            holdReportGeneration = duplicateBaseTables !=null && ( (baseTableName!=null && duplicateBaseTables.contains(baseTableName.toLowerCase())) || (baseTableIndexName!=null && duplicateBaseTables.contains(baseTableIndexName.toLowerCase())) );
            holdReportGeneration = holdReportGeneration || ArchiveUtil.isArchiveWaitingForNativeQueue || ArchiveUtil.isDataArchiveInProgress();
            return holdReportGeneration;
        }

        /**
         * Counts this account's profiles that are currently collecting data; if the account has no
         * entry, the lookup throws, which is logged and gives 0.
         */
        @Override
        public int getRunningCount() {
            int count = 0 ;
            try{
                HashMap<Long, HashSet<Long>> runningProfiles = AbstractListener.getProfilesCollectingData();
                count = runningProfiles.get(this.accountId).size();
            }catch (Exception e){
                logger.log(Level.INFO,"Exception while getting running reports count");
            }
            return count;
        }

        /**
         * Chosen by substring of CLASS_NAME, tested in order so the first match wins; any other
         * class name throws.
         */
        private static SessionType[] getRequiredSessions(JSONObject request) throws Exception {
            String mClass = request.optString("CLASS_NAME",null);

            if(mClass.contains("ExchangeListener") || mClass.contains("ExchangePeriodicListener")){
                return new SessionType[]{SessionType.EXCHANGE};
            }else if(mClass.contains("MSOnlineListener")) {
                return new SessionType[]{SessionType.MSOL};
            }else if(mClass.contains("AzureADListener")) {
                return new SessionType[]{SessionType.AZURE};
            }else if (mClass.contains("SkypeListener")) {
                return new SessionType[]{SessionType.SKYPE};
            }else if (mClass.contains("TeamsListener")) {
                return new SessionType[]{SessionType.TEAMS};
            }else {
                throw new Exception("Invalid session type");
            }

        }


        @Override
        public void onSessionPrepared() throws Exception {
            try {
                if (profileProps != null) {
                    // Order matters: the generation id is written into profileProps before the
                    // command is built from them, and the session info is set before executeTask.
                    // The class named by CLASS_NAME is created through its no-argument constructor
                    // and must implement ProfilesTaskInterface and extend Thread.
                    ProfileHandler.getExecutionStartTime(profileProps);
                    Long generationId = ProfileHandler.addProfileExecutionDetails(profileProps);
                    profileProps.put("AUDIT_GENERATION_ID",generationId);
                    profileProps.put("COMMAND", ProfileCommandBuilder.buildCommand(profileId, profileProps));
                    Class<?> classToInvoke = Class.forName(profileProps.getString("CLASS_NAME"));
                    ProfilesTaskInterface listener = (ProfilesTaskInterface) classToInvoke.newInstance();
                    profileProps.put("SESSION_INFO", sessionInfo);
                    this.executingThread = (Thread) listener;
                    listener.executeTask(profileProps);
                    listener.setProfileJob(profileJob);
                    profileJob.setCollectionStartTime(System.currentTimeMillis());
                    profileJob.setRunning(true);
                    logger.log(Level.INFO, "Profile Execution started :: " + this.profileId + " for account Id ::" + this.accountId);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Profile Execution failed :: " + this.profileId + " for account Id ::" + this.accountId);
                logger.log(Level.INFO, e.getMessage(), e);
                throw e;
            }
        }

        @Override
        public void onFailed(Exception ne) {
            // Removed from listener bookkeeping before the try, so this happens even if building
            // the message fails.
            AbstractListener.removeAccountProfileQueue(accountId, profileId);
            String message = null;
            try {
                // For native errors, an Exchange session uses the Exchange-specific message.
                // Otherwise, or if that gives null, NATIVE_ERROR_MESSAGE from the error JSON is
                // used, falling back to the exception message, and the result is also saved in
                // profileProps.
                if (ne instanceof NativeException) {
                    for (SessionType type : requiredSessions) {
                        if (type == SessionType.EXCHANGE) {
                            message = CommonUtil.getEXOErrorMessage((NativeException) ne);
                            break;
                        }
                    }
                    if(message == null){
                        message = ((NativeException) ne).getErrorMessage() != null ? ((NativeException) ne).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", ne.getMessage()) : ne.getMessage();
                    }
                    profileProps.put("NATIVE_ERROR_MESSAGE",message);
                } else {
                    message = ne.getMessage();
                }

                this.profileJob.completeJobWithError(message,true);
            } catch (Exception e) {
                // Any exception while building the message ends the job with a generic message key
                // instead.
                this.profileJob.completeJobWithError("o365.job.unexpected_exception", true);
                logger.log(Level.INFO, "Exception in ProfilesTaskPool:: onFailed() ", e);
            }
            // Reached after either branch, so the failed profile leaves the pool's list.
            queue.remove(this);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }

        /**
         * The module key includes the credential's maximum session count for the chosen session
         * type, so session limits are looked up per capacity. For example, a maximum of 5 gives
         * AUDIT_5, which a second credential turns into AUDIT_52; with no credential the key is
         * plain AUDIT.
         */
        private static String getModule(JSONObject profileProps) throws Exception{
            String module = "AUDIT";

            O365CredentialProvider.O365Credential credential = (O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL");
            SessionType[] requiredSessions = getRequiredSessions(profileProps);
            return credential!=null ? module+"_"+credential.getMaxSessionCount(requiredSessions[0]) : module;
        }

    }
}
