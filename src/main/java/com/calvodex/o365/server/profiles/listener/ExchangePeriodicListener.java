/*
 * Runs an Exchange PowerShell audit or report command over a time range, split into fragments no
 * longer than the configured fragment size, with each fragment's bounds substituted into the
 * command text. Each fragment runs through PSNativeHandler with this object as the row listener,
 * and updateData narrows the fragment's start or end from the rows received. After each full-size
 * fragment, completeCurrentBatch writes the tables, flushes the indexer, queues alerts and records
 * the next start date. The finally block releases the session, updates table instances and calls
 * completeAudit.
 */
package com.calvodex.o365.server.profiles.listener;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePeriodicListener extends AbstractListener
{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Bounds of the fragment being run, in epoch milliseconds; held as Object because updateData
     * stores raw row values here, which getFinalCommand reads back through toString and
     * Long.parseLong.
     */
    private Object startTime = null;

    private Object endTime = null;

    /**
     * Retries used for the current fragment; executeCommand allows three after the first attempt.
     */
    private int retryCount = 0;

    /**
     * Row column whose value updateData copies into startTime or endTime; chosen from the command
     * text in run.
     */
    private String attribute; //No I18N

    private String command;

    private String[] attributes;

    /**
     * True when rows move endTime, false when they move startTime; stays null if no command
     * pattern in run matches.
     */
    private Boolean backSeriesLog;

    /**
     * Error holder shared with PSNativeHandler; executeCommand replaces it before each retry, so
     * later checks see only the last attempt's errors.
     */
    private NativeException ne; //No I18N

    @Override
    public void run()
    {
        ne = new NativeException();
        try
        {
            getQueueProps(); //No I18N
            command = (String) auditProps.get("COMMAND");
            attributes = (String[]) auditProps.get("ATTRIBUTES");

            // The first matching substring decides the timestamp column; the four mail detail
            // reports narrow the start of the range, the other three narrow the end.
            if (command.contains("Search-UnifiedAuditLog")) //No I18N
            {
                attribute = "CreationTime"; //No I18N
                backSeriesLog = true;
            }
            else if (command.contains("Search-AdminAuditLog")) //No I18N
            {
                attribute = "RunDate";//No I18N
                backSeriesLog = true;
            }
            else if (command.contains("Get-MessageTrace")) //No I18N
            {
                attribute = "Received";//No I18N
                backSeriesLog = true;
            }
            else if (command.contains("Get-MailDetailATPReport") || command.contains("Get-MailDetailSpamReport") || command.contains("Get-MailDetailDlpPolicyReport") || command.contains("Get-MailDetailTransportRuleReport"))
            {
                attribute = "Date"; //No I18N
                backSeriesLog = false;
            }

            Long cmdletStartTime = auditProps.getLong("CMDLET_START_TIME");
            Long cmdletEndTime = auditProps.has("END_TIME") ? auditProps.getLong("END_TIME") : System.currentTimeMillis();

            this.cmdletStartTime = cmdletStartTime;
            this.cmdletEndTime = cmdletEndTime;

            logger.log(Level.INFO, "ExchangePeriodicListener:: Profile ID: " + auditProps.getLong("PROFILE_ID") + ", Account ID: " + auditProps.getLong("O365_ACCOUNT_ID") + ", Cmdlet start time: " + TimeZoneHandler.getUTCDate(cmdletStartTime) + ", Cmdlet end time: " + TimeZoneHandler.getUTCDate(cmdletEndTime)); //No I18N

            JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
            // The fragment size in hours is clamped to 0.5..24, so 0.2 becomes 0.5 and 48 becomes
            // 24, then converted to milliseconds: 12 hours gives 43,200,000.
            Double customThreshold = executionPolicy.optDouble("AUDIT_FRAGMENT_HOURS", 24.0);
            if(customThreshold < 0.5)
            {
                customThreshold = 0.5;
            }

            if(customThreshold > 24.0)
            {
                customThreshold = 24.0;
            }

            if(customThreshold != 24.0)
            {
                logger.log(Level.FINE, "ExchangePeriodicListener:: Audit fragmentation is set as " + customThreshold + " hours"); //No I18N
            }

            customThreshold = customThreshold * 60 * 60 * 1000;
            Long periodThreshold = customThreshold.longValue();

            // run the command over the time range in fragments of periodThreshold
            while ((cmdletEndTime - cmdletStartTime) > periodThreshold && !profileJob.isStopped())
            {
                // Example: a 30-hour range with 12-hour fragments runs [0h,12h] and [12h,24h] here
                // and leaves the 6-hour remainder to the step below; a range exactly one fragment
                // long skips this loop. The event dates are cleared so each fragment tracks only
                // its own rows.
                startDate = null;
                lastEventDate = null;

                startTime = cmdletStartTime;
                endTime = cmdletStartTime + periodThreshold;

                // The local start moves ahead before the run, so the next pass and the remainder
                // step begin where this fragment ends.
                cmdletStartTime = cmdletStartTime + periodThreshold;
                executeCommand();

                O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");

                // An invalid session is recorded as a stop by the user, which ends the loop below.
                if(!sessionInfo.isValid())
                {
                    ne.setErrorList("POWERSHELL", "SEVERE", "0", "", "", "o365.reports.stopped_by_user");
                }

                if (ne.getErrorMessage() != null || profileJob.isStopped())
                {
                    startDate = null;
                    lastEventDate = null;
                    break;
                }
                completeCurrentBatch(ne);
            }

            // Runs the remainder, at most one fragment long; unlike the loop it gets no
            // completeCurrentBatch call, and completeAudit in the finally block follows it.
            if ((ne.getErrorMessage() == null) && (!profileJob.isStopped()) && (cmdletEndTime - cmdletStartTime) > 0)
            {
                startDate = null;
                lastEventDate = null;

                startTime = cmdletStartTime;
                endTime = cmdletEndTime;

                executeCommand();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
            try
            {
                // Reached even after an exception, so the session is always released here.
                O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
                sessionInfo.releaseSession();

                JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
                Iterator<String> it = tables.keys();
                while (it.hasNext())
                {
                    String tableName = it.next();
                    JSONObject tableDetails = tables.getJSONObject(tableName);
                    // A table entry without DB_TABLE_INSTANCE_ID passes null.
                    queue.updateTableInstance(tableDetails.optString("DB_TABLE_INSTANCE_ID", null));
                }
            }
            catch (JSONException e)
            {
                logger.log(Level.INFO, "Update Table", e); //No I18N
            }
            // Outside the inner try, so it still runs after a JSONException while updating tables.
            completeAudit(ne);
        }
    }

    /**
     * Runs one fragment and, while the result has errors, calls itself with a fresh error holder
     * and cleared dates, up to three times, so four attempts at most. Each retry rebuilds the
     * command, so bounds moved by updateData during a failed attempt make it resume from the last
     * row received.
     */
    private void executeCommand()
    {
        String finalCmdlet = getFinalCommand();

        O365SessionHandler.SessionInfo sessionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");

        PSNativeHandler.executeCommandAsync(finalCmdlet, attributes, sessionInfo, sessionType, ne, this, false);
        if ((ne.getErrors() != null) && (retryCount < 3))
        {
            retryCount++;
            ne = new NativeException();
            startDate = null;
            lastEventDate = null;

            executeCommand();
        }
        else
        {
            // Reached after success or after the third retry, leaving that attempt's errors in ne;
            // the reset gives the next fragment its own three retries.
            retryCount = 0;
        }
    }

    /**
     * Replaces every %CustomTimePeriod% in the command with PowerShell assignments of the fragment
     * bounds.
     */
    private String getFinalCommand()
    {
        String command = this.command;
        // The dollar signs are escaped because replaceAll treats an unescaped $ in the replacement
        // as a group reference.
        String replacement = "\\$startDate={0};\\$endDate={1}";
        Long endDate = Long.parseLong(endTime.toString());
        Long startDate = Long.parseLong(startTime.toString());

        // For startTime 0 and endTime 3,600,000 this yields $startDate=([DateTime]'01/01/1970
        // 00:00:00 Z');$endDate=([DateTime]'01/01/1970 01:00:00 Z').
        replacement = MessageFormat.format(replacement, new String[]{getFormattedDate(startDate), getFormattedDate(endDate)});

        command = command.replaceAll("%CustomTimePeriod%", replacement);

        logger.log(Level.INFO, "ExchangePeriodicListener Final Audit Cmdlet for Profile ID: " + auditProps.getLong("PROFILE_ID") + ", Account ID: " + auditProps.getLong("O365_ACCOUNT_ID") + "  :: " + command); //No I18N

        return command;
    }

    /**
     * Called for each row the command returns; a bad row is logged rather than thrown, and the row
     * is still passed to the superclass.
     */
    @Override
    public void updateData(Object data)
    {
        try
        {
            if (backSeriesLog)
            {
                // A row without the column sets the bound to null.
                endTime = ((Hashtable)data).get(attribute);
            }
            else
            {
                startTime = ((Hashtable)data).get(attribute);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in ExchangePeriodicListener --> updateData()", e);
        }
        super.updateData(data);
    }

    /**
     * Renders milliseconds as a PowerShell DateTime literal in UTC, so 0 becomes
     * ([DateTime]'01/01/1970 00:00:00 Z'); a new SimpleDateFormat per call avoids sharing that
     * non-thread-safe class.
     */
    public String getFormattedDate(Long millis) 
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'"); //No I18N
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC")); //No I18N
        return "([DateTime]'" + sdf.format(new Date(millis)) + "')";
    }

    /**
     * Commits one finished fragment and records progress through ProfileHandler; exceptions are
     * logged, not thrown, so run goes on to its next fragment check.
     */
    private void completeCurrentBatch(NativeException ne)
    {
        try
        {
            String errorMessage = null;

            // flush the updated table
            for (DBTable table : dbTables)
            {
                queue.updateTable(table);
            }

            if (ProductHandler.isESEnabled && esIndexer != null)
            {
                esIndexer.flush();
                esIndexer.waitForCompletion();

                for(DBTable table : dbTables)
                {
                    // Runs only after waitForCompletion, so each refresh follows the flushed
                    // writes.
                    esIndexer.refreshIndices(new String[]{table.getTableIndexName().toLowerCase()});
                }

                if (esIndexer.isFailed())
                {
                    errorMessage = "ES_FAILURE";
                    logger.severe("Error while indexing profile docs : " + auditProps.getLong("PROFILE_ID") + " " + esIndexer.getFailureMessage()); //No I18N
                    // Stopping the job ends run's fragment loop at its next check, and the stopped
                    // flag is passed to updateNextStartDate below.
                    profileJob.stopJob();
                }
            }

            if (lastEventDate != null && startDate != null)
            {
                // A clone carries this fragment's window, lastEventDate as MIN_EVENT_DATE and
                // startDate as MAX_EVENT_DATE, without changing auditProps.
                JSONObject clonedAuditProps = JSONUtil.clone(auditProps);
                clonedAuditProps.put("MIN_EVENT_DATE", lastEventDate);
                clonedAuditProps.put("MAX_EVENT_DATE", startDate);

                if (!clonedAuditProps.optBoolean("SKIP_ALERTS", false))
                {
                    AlertListener.getInstance().addToQueue(clonedAuditProps);
                }

                if (auditProps.has("CHILD_PROFILES"))
                {
                    // Each child profile gets its own clone with its PROFILE_ID; these are queued
                    // whether or not SKIP_ALERTS is set.
                    HashSet<Long> childProfiles = (HashSet) auditProps.get("CHILD_PROFILES");

                    for (Long childProfileId : childProfiles)
                    {
                        JSONObject clonedChildProfileProp = JSONUtil.clone(clonedAuditProps);
                        clonedChildProfileProp.put("PROFILE_ID", childProfileId);

                        AlertListener.getInstance().addToQueue(clonedChildProfileProp);
                    }
                }

                // Only a fragment that produced both dates moves NEXT_START_TIME, to its
                // startDate.
                auditProps.put("NEXT_START_TIME", startDate);
            }

            // endTime may be null here; otherwise its text is parsed as a Long.
            Long endDate = endTime == null ? null : Long.valueOf(endTime.toString());
            ProfileHandler.updateNextStartDate(generationId, startDate, endDate, auditProps, ne, errorMessage, profileJob.isStopped());
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
