/*
 * Queues one run of a report for one O365 account and keeps the bookkeeping around it. runReport
 * merges the request with the report's definition, refuses a second run of the same report on the
 * same account, and hands a Report to the native execution queue. In onSessionPrepared, Report
 * registers the result table names in baseTableList, writes a RUNNING generation row and starts
 * the listener thread; on failure it writes a FAILED row. removeRunningReport undoes both
 * registrations and must run once per run so the report can be queued again.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

/** Queues report runs; baseTableList holds the running reports' table and index names (lower case) by account. */
public class ReportHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
    private static final String[] DEFINITION_FIELDS = {"TITLE", "REPORT_NAME", "CLASS_NAME", "CMDLET", "COLUMNS", "RESULT_TABLE", "RESULT_TABLE_INDEX_NAME"};

    /**
     * A list can hold the same name twice when two runs share a table; each run adds its own copy
     * and removes one.
     */
    public static Map<Long, List<String>> baseTableList = new ConcurrentHashMap<>();
    /** "accountId:reportId" of every queued or running report. */
    private static Set<String> runningReports = ConcurrentHashMap.newKeySet();

    /** request: REPORT_ID, O365_ACCOUNT_ID, optional FORCE_FULL_SYNC and LOGIN_ID. */
    public static void runReport(JSONObject request) throws Exception {
        // Parsing a copy keeps the caller's request unchanged when definition fields are added.
        JSONObject props = new JSONObject(request.toString());
        Long reportId = props.getLong("REPORT_ID");
        Long accountId = props.getLong("O365_ACCOUNT_ID");
        Row definition = CommandHandler.getDefinition(reportId);
        for (String field : DEFINITION_FIELDS) {
            // org.json's put with a null value removes the key, so null definition fields end up
            // absent and later has checks treat them as missing.
            props.put(field, definition.get(field));
        }
        if (!props.has("LOGIN_ID")) {
            props.put("LOGIN_ID", RoleHandler.getDefaultAdminUserId());
        }
        // Credentials are fetched before the running key is taken, so a failure here leaves no key
        // behind.
        O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredential(accountId);
        // Set.add is atomic on this concurrent set: of two requests for the same account and
        // report, only one gets true.
        if (!runningReports.add(accountId + ":" + reportId)) {
            throw new Exception("Report " + reportId + " is already running for account " + accountId);
        }
        NativeExecutionQueue.getInstance().addToQueue(new Report(props, credential));
        logger.log(Level.INFO, "Report added to queue :: " + reportId + " accId: " + accountId);
    }

    public static void removeRunningReport(JSONObject props) {
        Long accountId = props.getLong("O365_ACCOUNT_ID");
        runningReports.remove(accountId + ":" + props.getLong("REPORT_ID"));
        List<String> names = baseTableList.get(accountId);
        if (names != null) {
            // List.remove drops one occurrence per name, leaving the copies other runs on the
            // account added.
            getTableNames(props).forEach(names::remove);
        }
    }

    private static List<String> getTableNames(JSONObject props) {
        // Example: RESULT_TABLE "MailboxUsage" without an index name gives ["mailboxusage"].
        return Stream.of("RESULT_TABLE", "RESULT_TABLE_INDEX_NAME").filter(props::has).map(key -> props.getString(key).toLowerCase()).toList();
    }

    private static Long addGenerationRow(JSONObject props, String status, String error) throws Exception {
        Row row = new Row("O365ReportGenerationDetails");
        row.set("REPORT_ID", props.getLong("REPORT_ID"));
        row.set("O365_ACCOUNT_ID", props.getLong("O365_ACCOUNT_ID"));
        // LOGIN_ID is always present here, as runReport fills a default when the request has none.
        row.set("LOGIN_ID", props.getLong("LOGIN_ID"));
        row.set("STATUS", status);
        row.set("GENERATION_TIME", System.currentTimeMillis());
        // Only failure rows are closed at insert; a RUNNING row gets its end time later from the
        // listener's completeReport.
        if (error != null) {
            row.set("GENERATION_END_TIME", System.currentTimeMillis());
            row.set("ERROR_MESSAGE", error);
        }
        DataObject dObj = new DataObject();
        dObj.addRow(row);
        CommonUtil.getPersistenceLite().add(dObj);
        // Read back from the row after the add, for the caller to store as REPORT_GENERATION_ID.
        return (Long) row.get("REPORT_GENERATION_ID");
    }

    /** Queue entry of one report run: with an Exchange session, starts the listener CLASS_NAME names. */
    private static class Report extends QueueObject {
        private JSONObject reportProps;

        Report(JSONObject reportProps, O365CredentialProvider.O365Credential credential) {
            super("REPORTS", false, credential, 3, SessionType.EXCHANGE);
            this.reportProps = reportProps;
        }

        @Override
        public void onSessionPrepared() {
            try {
                // Names are registered before anything else can fail, and onFailed removes them
                // again through removeRunningReport.
                baseTableList.computeIfAbsent(reportProps.getLong("O365_ACCOUNT_ID"), k -> new CopyOnWriteArrayList<>()).addAll(getTableNames(reportProps));
                AbstractListener listener = (AbstractListener) Class.forName(reportProps.getString("CLASS_NAME")).getDeclaredConstructor().newInstance();
                // Must precede init, which reads REPORT_GENERATION_ID with getLong and throws
                // without it.
                reportProps.put("REPORT_GENERATION_ID", addGenerationRow(reportProps, "RUNNING", null));
                listener.init(reportProps, sessionInfo);
                this.executingThread = listener;
                listener.start();
                logger.log(Level.INFO, "Report execution started :: " + reportProps.get("REPORT_ID"));
            } catch (Exception e) {
                // No listener took the session, so it is released here; if the RUNNING row was
                // already written, onFailed adds a separate FAILED row.
                sessionInfo.releaseSession();
                onFailed(e);
            }
        }

        @Override
        public void onFailed(Exception e) {
            logger.log(Level.INFO, "Report execution failed :: " + reportProps.get("REPORT_ID"), e);
            removeRunningReport(reportProps);
            try {
                // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is
                // always set and the row also gets an end time.
                addGenerationRow(reportProps, "FAILED", String.valueOf(e.getMessage()));
            } catch (Exception ex) {
                logger.log(Level.INFO, "Report generation row not written", ex);
            }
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
}
