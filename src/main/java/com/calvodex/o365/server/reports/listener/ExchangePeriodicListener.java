/*
 * Runs a time-ranged Exchange log cmdlet in consecutive UTC slices from a start point up to the
 * current time, substituting each slice's bounds into %CustomTimePeriod%. The start is midnight
 * UTC of the stored LAST_EVENT_DATE_IN_MILLIS day when that is within the lookback window,
 * otherwise midnight of maxDays ago. Each slice is executed with up to three retries, after which
 * its tables are flushed and endDate is stored as the generation's last event time. updateData
 * moves startDate or endDate to each received row's timestamp, so the stored checkpoint follows
 * the rows actually seen.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangePeriodicListener extends AbstractListener {
    private static Logger logger = Logger.getLogger("O365Logger");
    private String command;
    /**
     * Shared by run, getFinalCommand, updateData and setLastEventTime: run sets them to slice
     * bounds, updateData may overwrite one with a row timestamp, and setLastEventTime persists
     * endDate.
     */
    private Object startDate = null;
    private Object endDate = null;
    private int maxDays;
    private int retryCount = 0;
    private String attribute;
    private Boolean backSeriesLog;
    /**
     * One day in milliseconds until run replaces it with the configured fragment length;
     * maxInterval is computed before that replacement.
     */
    private long periodThreshold = 86400000;
    private boolean skipLastEventTimeCollection = false;
    private NativeException ne;

    @Override
    public void run() {
        try {
            this.command = CommandHandler.buildCommand(this.reportId, this.loginId, this.reportProps);
            // For this report updateData leaves the bounds untouched, so the stored checkpoint is
            // the slice end.
            if ((this.reportProps.get("REPORT_NAME").equals("USER_EMAIL_ACTIVITY"))) {
                skipLastEventTimeCollection = true;
            }
            if (this.command.contains("Search-UnifiedAuditLog")) {
                this.attribute = "CreationTime";
                this.backSeriesLog = true;
                this.maxDays = 90;
            } else if (this.command.contains("Search-AdminAuditLog")) {
                this.attribute = "RunDate";
                this.backSeriesLog = true;
                this.maxDays = 90;
            } else if (this.command.contains("Get-MessageTrace")) {
                this.attribute = "Received";
                this.backSeriesLog = true;
                this.maxDays = 7;
            } else if (this.command.contains("Get-MailDetailATPReport") || this.command.contains("Get-MailDetailSpamReport") || this.command.contains("Get-MailDetailDlpPolicyReport") || this.command.contains("Get-MailDetailTransportRuleReport")) {
                this.attribute = "Date";
                this.backSeriesLog = false;
                this.maxDays = 7;
            }

            JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
            // Uses the one-day default, e.g. 86,400,000 × 90 = 7,776,000,000 ms for the audit log
            // cmdlets, regardless of AUDIT_FRAGMENT_HOURS.
            long maxInterval = this.periodThreshold * this.maxDays;
            Double customThreshold = executionPolicy.optDouble("AUDIT_FRAGMENT_HOURS", 24.0D);
            // Clamped to 0.5 to 24 hours before conversion, e.g. 6 hours becomes 21,600,000 ms.
            if (customThreshold < 0.5D) {
                customThreshold = 0.5D;
            }
            if (customThreshold > 24.0D) {
                customThreshold = 24.0D;
            }
            if (customThreshold != 24.0D) {
                logger.log(Level.FINE, "ExchangePeriodicListener:: Audit fragmentation is set as " + customThreshold + " hours");
            }
            customThreshold = customThreshold * 60.0D * 60.0D * 1000.0D;
            this.periodThreshold = customThreshold.longValue();
            long lastEventTime = getLastEventTime();
            long cmdletEndTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            if (lastEventTime != -1L && cmdletEndTime - lastEventTime < maxInterval) {
                cal.setTimeInMillis(lastEventTime);
            } else {
                cal.add(Calendar.DATE, -1 * this.maxDays);
            }

            // The time zone is set after the instant so the fields below zero the time in UTC,
            // moving the start back to midnight UTC of that day.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long cmdletStartTime = cal.getTimeInMillis();
            this.ne = new NativeException();

            // E.g. with 6-hour slices, a midnight start and now at 14:30, slices are 00:00–06:00,
            // 06:00–12:00 and 12:00–14:30.
            while (cmdletEndTime - cmdletStartTime > 0L) {
                this.startDate = cmdletStartTime;
                if (cmdletEndTime - cmdletStartTime > this.periodThreshold) {
                    this.endDate = cmdletStartTime + this.periodThreshold;
                } else {
                    this.endDate = cmdletEndTime;
                }

                cmdletStartTime += this.periodThreshold;
                this.executeCommand();

                // On error or stop the slice is not completed, so its last event time is not
                // saved.
                if (this.ne.getErrorMessage() != null || this.isStopInvoked) {
                    break;
                }
                completeCurrentBatch(ne);
            }

            this.completeReport();
            this.setErrorMessage(this.generationId, this.ne.getErrorMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in ExchangePeriodicListener ->  run()", e);
        } finally {
            if(ProductHandler.isESEnabled && reportProps.has("RESULT_TABLE_INDEX_NAME")) {
                for(DBTable table : tables) {
                    ESStartupHandler.esIndexer.refreshIndices(new String[]{table.getTableIndexName()});
                }
            }
            this.removeRunningReport();
            this.sessionInfo.releaseSession();
        }

    }

    /**
     * Retries recursively with a fresh NativeException while errors remain, allowing at most four
     * attempts; retryCount resets once a call succeeds or retries run out.
     */
    private void executeCommand() {
        if(!this.isStopped()) {
            String finalCmdlet = this.getFinalCommand();
            PSNativeHandler.executeCommandAsync(finalCmdlet, CommandHandler.getColumns(this.reportId), this.sessionInfo, this.sessionType, this.ne, this, false);
            if (this.ne.getErrors() != null && this.retryCount < 3) {
                ++this.retryCount;
                this.ne = new NativeException();
                this.executeCommand();
            } else {
                this.retryCount = 0;
            }
        }

    }

    private String getFinalCommand() {
        String command = this.command;
        // The escaped dollar signs keep replaceAll from reading $startDate as a group reference,
        // so the command receives literal PowerShell variable assignments.
        String replacement = "\\$startDate={0};\\$endDate={1}";
        Long endDate = Long.parseLong(this.endDate.toString());
        Long startDate = Long.parseLong(this.startDate.toString());
        replacement = MessageFormat.format(replacement, new String[]{this.getFormattedDate(startDate), this.getFormattedDate(endDate)});
        command = command.replaceAll("%CustomTimePeriod%", replacement);
        logger.log(Level.INFO, "ExchangePeriodicListener Final Cmdlet :: " + command);
        return command;
    }

    public String getFormattedDate(Long millis) {
        // The literal Z is emitted after the UTC time inside a [DateTime] cast.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss 'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return "([DateTime]'" + sdf.format(new Date(millis)) + "')";
    }

    @Override
    public void updateData(Object data) {
        if(!skipLastEventTimeCollection) {
            // For these cmdlets each row's timestamp becomes the slice end to store; for the
            // others it becomes startDate instead.
            if (this.backSeriesLog) {
                this.endDate = ((Hashtable) data).get(this.attribute);
            } else {
                this.startDate = ((Hashtable) data).get(this.attribute);
            }
        }

        super.updateData(data);
    }

    /**
     * Returns the LAST_EVENT_DATE_IN_MILLIS of the first matching row for this account and report,
     * or -1 when none is found or the query fails.
     */
    private long getLastEventTime() {
        long lastReportActivityTime = -1L;

        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), this.accountId, 0);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), this.reportId, 0));
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "LAST_EVENT_DATE_IN_MILLIS"), null, 1));
            selectQuery.setCriteria(crit);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "LAST_EVENT_DATE_IN_MILLIS"), false));
            selectQuery.setRange(new Range(1, 1));
            DataObject dObj = CommonUtil.getPersistenceLite().get(selectQuery);
            if (!dObj.isEmpty()) {
                Row genRow = dObj.getFirstRow("O365ReportGenerationDetails");
                lastReportActivityTime = (Long)genRow.get("LAST_EVENT_DATE_IN_MILLIS");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return lastReportActivityTime;
    }

    private void setLastEventTime() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), this.generationId, 0);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails");
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("LAST_EVENT_DATE_IN_MILLIS", this.endDate);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

    /**
     * Tables are written and the Elasticsearch indexer flushed and awaited before the checkpoint
     * is saved; exceptions are only logged so the slice loop continues.
     */
    private void completeCurrentBatch(NativeException ne) {
        try {
            for(DBTable table : tables) {
                dbQueue.updateTable(table);
            }
            if (ProductHandler.isESEnabled && reportProps.has("RESULT_TABLE_INDEX_NAME")) {
                ESHandler.flushDefaultIndexer();
                ESStartupHandler.esIndexer.waitForCompletion();
            }
            if (ne.getErrorMessage() == null && !this.isStopInvoked) {
                this.setLastEventTime();
            }
        }
        catch(Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
}
