/*
 * Base thread for a report run: init copies the ids, title and result table out of the props
 * ReportHandler built, then subclasses feed rows through updateData, which stamps each with the
 * account and generation ids and buffers it in the result table and, when Elasticsearch is on, its
 * index. completeReport flushes the buffers and marks the generation row SUCCESS; setErrorMessage
 * marks it FAILED; removeRunningReport frees the account and report for another run. Stopping is
 * cooperative: isStopped reports a stop request or a lost session.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSDataListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Base of the report listeners: one run of one report on one account. */
public abstract class AbstractListener extends Thread implements PSDataListener {
    private static Logger logger = Logger.getLogger("O365Logger");

    protected Long reportId;
    protected Long loginId;
    protected JSONObject reportProps;
    protected Long accountId;
    protected String title;
    protected SessionInfo sessionInfo;
    protected SessionType sessionType;
    protected Long generationId;
    protected List<DBTable> tables;
    protected DBQueue dbQueue;
    /**
     * volatile so a stop set from another thread is seen by the running listener.
     */
    protected volatile boolean isStopInvoked = false;

    /** reportProps: the definition's fields, the request and REPORT_GENERATION_ID. */
    public void init(JSONObject reportProps, SessionInfo sessionInfo) {
        this.reportProps = reportProps;
        this.reportId = reportProps.getLong("REPORT_ID");
        this.loginId = reportProps.getLong("LOGIN_ID");
        this.accountId = reportProps.getLong("O365_ACCOUNT_ID");
        this.title = reportProps.optString("TITLE");
        // getLong throws when this or another required key is missing, so init must follow the
        // generation row insert.
        this.generationId = reportProps.getLong("REPORT_GENERATION_ID");
        this.sessionInfo = sessionInfo;
        this.sessionType = SessionType.EXCHANGE;
        // Exactly one result table; its index name is null when the definition has none.
        this.tables = List.of(new DBTable(reportProps.getString("RESULT_TABLE"), reportProps.optString("RESULT_TABLE_INDEX_NAME", null)));
        this.dbQueue = DBQueue.getInstance();
    }

    public boolean isForceFullSync() {
        return reportProps.optBoolean("FORCE_FULL_SYNC");
    }

    public boolean isStopped() {
        return isStopInvoked || !sessionInfo.isValid();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(Object data) {
        // data must be a Hashtable and is changed in place; the stamped ids come from getLong, so
        // they are never null, which Hashtable would reject.
        Hashtable<String, Object> row = (Hashtable<String, Object>) data;
        row.put("O365_ACCOUNT_ID", accountId);
        row.put("REPORT_GENERATION_ID", generationId);
        for (DBTable table : tables) {
            table.addRow(row);
            if (ProductHandler.isESEnabled && table.getTableIndexName() != null) {
                // The same row map goes to both the table and the indexer.
                ESStartupHandler.esIndexer.add(table.getTableIndexName(), row);
            }
        }
    }

    /** Writes what is still buffered and ends the generation row with SUCCESS; setErrorMessage may turn it to FAILED. */
    public void completeReport() {
        try {
            for (DBTable table : tables) {
                // Each table's buffered rows are written before the status changes, so SUCCESS is
                // set only after every flush returned.
                dbQueue.updateTable(table);
            }
            if (ProductHandler.isESEnabled && reportProps.has("RESULT_TABLE_INDEX_NAME")) {
                ESHandler.flushDefaultIndexer();
            }
            updateGeneration(generationId, "SUCCESS", "GENERATION_END_TIME", System.currentTimeMillis());
        } catch (Exception e) {
            // Any failure is logged and swallowed; the row then keeps its earlier status, such as
            // RUNNING.
            logger.log(Level.SEVERE, "Exception in completeReport", e);
        }
    }

    public void setErrorMessage(Long generationId, JSONObject error) {
        try {
            if (error != null) {
                // Only STATUS and ERROR_MESSAGE change; a missing NATIVE_ERROR_MESSAGE stores
                // null.
                updateGeneration(generationId, "FAILED", "ERROR_MESSAGE", error.optString("NATIVE_ERROR_MESSAGE", null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setErrorMessage", e);
        }
    }

    private static void updateGeneration(Long generationId, String status, String column, Object value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("O365ReportGenerationDetails");
        update.setCriteria(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));
        update.setUpdateColumn(column, value);
        // Both columns go in one update, so status and value change together for the matched
        // generation row.
        update.setUpdateColumn("STATUS", status);
        CommonUtil.getPersistenceLite().update(update);
    }

    public void removeRunningReport() {
        // Frees this run's account:report key and table names; without it the same report can't be
        // queued again for the account.
        ReportHandler.removeRunningReport(reportProps);
    }
}
