/*
 * Runs reports through ReportHandler on the NativeExecutionQueue, using the configured PowerShell
 * host. It then checks the newest O365ReportGenerationDetails row and the result rows that
 * generation stored. accounts.json defines account 7 with two Exchange sessions. Each load of the
 * class gets its own database, because the URL includes nanoTime. The o365.exo.module property is
 * cleared after every test, so it only affects the test that sets it.
 */
package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ReportsTest {
    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("accounts.json"), "{7: {O365_ACCOUNT: 'contoso.onmicrosoft.com', MAX_SESSIONS: {EXCHANGE: 2}}}");
        System.setProperty("o365.conf.dir", dir.toString());
        System.setProperty("o365.powershell.host", new File("stubs/pwsh").getAbsolutePath());
        CommonUtil.initPersistence("jdbc:h2:mem:reports" + System.nanoTime() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        // The queue thread is shared across test classes and can start only once.
        if (NativeExecutionQueue.getInstance().getState() == Thread.State.NEW) NativeExecutionQueue.getInstance().start();
    }

    @AfterEach
    void noEXO() { System.clearProperty("o365.exo.module"); }

    /** Runs the report to its end and returns its generation row. */
    static Row run(String request) throws Exception {
        ReportHandler.runReport(new JSONObject(request));
        NativeExecutionQueue.getInstance().waitForCompletion();
        // rows sorts by REPORT_GENERATION_ID descending, so index 0 is the generation this run
        // just made.
        return rows("O365ReportGenerationDetails", "REPORT_ID", new JSONObject(request).getLong("REPORT_ID")).get(0);
    }

    static List<Row> rows(String table, String column, Object value) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
        query.setCriteria(new Criteria(Column.getColumn(table, column), value, 0));
        query.addSortColumn(new SortColumn(Column.getColumn(table, "REPORT_GENERATION_ID"), false));
        List<Row> list = new ArrayList<>();
        CommonUtil.getPersistenceLite().get(query).getRows(table).forEachRemaining(list::add);
        return list;
    }

    /**
     * Returns the result rows written by one generation, matched on its REPORT_GENERATION_ID.
     */
    static List<Row> stored(String table, Row generation) throws Exception {
        return rows(table, "REPORT_GENERATION_ID", generation.get("REPORT_GENERATION_ID"));
    }

    @Test
    void mailboxReportStoresEachMailboxOnceThenOnlyChanges() throws Exception {
        Row first = run("{REPORT_ID: 101, O365_ACCOUNT_ID: 7}");
        assertEquals("SUCCESS", first.get("STATUS"));
        List<Row> mailboxes = stored("O365MailboxReport", first);
        assertFalse(mailboxes.isEmpty());
        // Counting distinct Guid values proves no mailbox was stored twice in one run.
        assertEquals(mailboxes.size(), mailboxes.stream().map(r -> r.get("Guid")).distinct().count());
        // After the run the working list for account 7 must be empty.
        assertTrue(ReportHandler.baseTableList.get(7L).isEmpty());

        // EXO module: nothing of the stand-in changed since the last run.
        System.setProperty("o365.exo.module", "true");
        Row second = run("{REPORT_ID: 101, O365_ACCOUNT_ID: 7}");
        assertEquals(0, stored("O365MailboxReport", second).size());
        // FORCE_FULL_SYNC stores every mailbox again, as many rows as the first run stored.
        Row full = run("{REPORT_ID: 101, O365_ACCOUNT_ID: 7, FORCE_FULL_SYNC: true}");
        assertEquals(mailboxes.size(), stored("O365MailboxReport", full).size());
    }

    @Test
    void periodicReportStoresLastEventTimeAndResumesFromIt() throws Exception {
        Row first = run("{REPORT_ID: 105, O365_ACCOUNT_ID: 7}");
        assertEquals("SUCCESS", first.get("STATUS"));
        // The stored last event time must not be earlier than the generation time.
        assertTrue((Long) first.get("LAST_EVENT_DATE_IN_MILLIS") >= (Long) first.get("GENERATION_TIME"));
        // 7 whole days back from UTC midnight plus today: one row per hour.
        assertTrue(stored("O365UserEmailActivityReport", first).size() > 7 * 24);
        Row next = run("{REPORT_ID: 105, O365_ACCOUNT_ID: 7}");
        int rows = stored("O365UserEmailActivityReport", next).size();
        // The second run resumes from the stored point, so it stores between 1 and 24 hourly rows.
        assertTrue(rows > 0 && rows <= 24, "resumes at today's UTC midnight: " + rows);
    }

    @Test
    void failedCommandAndUnknownReport() throws Exception {
        // Report 199 is defined directly in the database, with a cmdlet the host doesn't
        // recognise, so the run has to fail through the normal path.
        Row definition = new Row("O365ReportDefinitions");
        definition.set("REPORT_ID", 199L);
        definition.set("CLASS_NAME", "com.calvodex.o365.server.reports.listener.ExchangeObjectSyncListener");
        definition.set("CMDLET", "Get-Nothing %Filter%");
        definition.set("COLUMNS", "Name");
        definition.set("RESULT_TABLE", "O365MailboxReport");
        DataObject dObj = new DataObject();
        dObj.addRow(definition);
        CommonUtil.getPersistenceLite().add(dObj);
        System.setProperty("o365.exo.module", "true");
        Row failed = run("{REPORT_ID: 199, O365_ACCOUNT_ID: 7}");
        assertEquals("FAILED", failed.get("STATUS"));
        assertTrue(((String) failed.get("ERROR_MESSAGE")).contains("'Get-Nothing' is not recognized"));
        // An id with no definition throws at once, with the id in the message, rather than making
        // a generation row.
        Exception e = assertThrows(Exception.class, () -> ReportHandler.runReport(new JSONObject("{REPORT_ID: 999, O365_ACCOUNT_ID: 7}")));
        assertEquals("Unknown report: 999", e.getMessage());
    }
}
