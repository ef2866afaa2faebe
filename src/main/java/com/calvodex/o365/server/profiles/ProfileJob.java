/*
 * Job record for one audit-profile data collection, tagged with module AUDIT and carrying the
 * profile id and the time collection began. Whether these jobs are shown depends on a
 * SHOW_PROFILE_JOB flag, which is read lazily from the product execution policy, cached in a
 * static field, and toggled and written back to the policy file. toJson produces display fields
 * when a resource bundle is given and persistable fields otherwise, and fromJson reads those
 * persistable fields back.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileJob extends Job {
    /**
     * null means the flag has not been read yet; getShowJob fills it and resetShowJob clears it to
     * force a re-read.
     */
    private static Boolean showJob = null;

    private Long profileId = null;
    private Long collectionStartTime;

    public ProfileJob(){

    }

    public ProfileJob(String name, Long profileId, Long userId, Long accountId, boolean triggeredByReport, boolean isUserGenerated){
        super(userId, accountId,name);
        this.profileId = profileId;
        this.module = "AUDIT";
        this.isUserGenerated = isUserGenerated;
        // The job is hidden when the AUDIT module is unsupported, when a report triggered the run,
        // or when the show flag is off.
        if(!JobManager.isModuleSupported(this.module) || triggeredByReport || !getShowJob()) {
            hideJob();
        }

        this.collectionStartTime = null;
    }

    public static Boolean getShowJob() {
        // A failed policy read caches false, so later calls do not retry until resetShowJob is
        // called.
        if(showJob==null){
            try {
                showJob  = ProductHandler.getExecutionPolicy().optBoolean("SHOW_PROFILE_JOB", false);
            } catch (Exception e) {
                showJob = false;
                logger.log(Level.INFO, "ProfileJob showJOB error", e);
            }
        }
        return showJob;
    }

    public static void resetShowJob() {
        ProfileJob.showJob = null;
    }

    /**
     * Flips the cached value first, then writes the whole execution policy back with the new flag;
     * if the write fails, the exception propagates while the cached value stays flipped.
     */
    public static Boolean toggleShowJob() throws Exception{
        showJob = !getShowJob();
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
        executionPolicy.put("SHOW_PROFILE_JOB", showJob);
        FileUtil.writeToFile(ProductHandler.getExecutionPolFilePath(), executionPolicy.toString());
        return showJob;
    }

    public Long getCollectionStartTime() {
        return collectionStartTime;
    }

    public void setCollectionStartTime(Long collectionStartTime) {
        this.collectionStartTime = collectionStartTime;
    }

    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf){
        JSONObject job= super.toJson(rb,sdf);
        try {
            job.put("PROFILE_ID",this.profileId);
            job.put("AUDIT_PROFILE",true);
            job.put("MODULE_DISPLAY_NAME","o365.jobs.module_audit");
            // With a bundle the output is meant for display; without one only
            // COLLECTION_START_TIME is added, which is the field fromJson restores.
            if(rb!=null) {
                // The account name is looked up only for a real account id, meaning neither null
                // nor -1, and is stored in lower case.
                String accountName = accountId!=null && accountId!=-1L?Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null):null;
                job.put("ACCOUNT_NAME",accountName!=null?accountName.toLowerCase():null);
                job.put("TITLE", rb.handleGetObject(this.hasError?"o365.jobs.btm_search_profile_fail":"o365.jobs.btm_search_profile_success", new String[]{this.name != null ? rb.getString(this.name):this.name}));
                // On error, the message key is resolved and any span from {{action up to
                // {{/action}} is stripped; on success a localized success text is used instead.
                String summaryMessage = hasError ? (this.message != null ? rb.getString(this.message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]", "") : this.message) : rb.handleGetObject("o365.common.text.success").toString();
                job.put("ERROR_MESSAGE", summaryMessage);
            } else{
                job.put("COLLECTION_START_TIME",this.collectionStartTime);
            }
        } catch (JSONException e) {
            logger.log(Level.INFO,"Exception in toJSON() "+"ProfilesJOB"+": "+e.getMessage(), e);
        }
        return job;
    }

    public void fromJson(JSONObject json){
        if(json==null) return;
        super.fromJson(json);
        this.profileId = json.optLongObject("PROFILE_ID", null);
        this.collectionStartTime = json.optLongObject("COLLECTION_START_TIME", null);
    }

    @Override
    public void notifyError(Set<String> errors) {

    }

    @Override
    public JSONObject getFailureDetails(){
        return null;
    }
}
