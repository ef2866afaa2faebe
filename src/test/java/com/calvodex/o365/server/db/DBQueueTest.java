/*
 * Checks the persistence helpers and DBQueue against an in-memory H2 database built from
 * schema.sql. Two tests insert rows into O365ReportGenerationDetails with addGeneration and read
 * them back with firstRow, covering case-insensitive LIKE, IS NOT NULL, descending sort with a
 * one-row range, and update counts. The other two tests push DBTable rows through the DBQueue
 * singleton and check that each row is written exactly once, and that a bad column makes the write
 * throw.
 */
package com.calvodex.o365.server.db;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import java.util.Hashtable;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBQueueTest {
    private static final String T = "O365ReportGenerationDetails";

    @BeforeEach
    void openDatabase() {
        // A random UUID in the URL gives each test its own database, so rows from one test can't
        // reach another. DB_CLOSE_DELAY=-1 keeps the database alive while connections close, and
        // INIT runs the schema script when it is opened.
        CommonUtil.initPersistence("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    /**
     * The report id is always 104. The generated REPORT_GENERATION_ID is read from the DataObject
     * that add returns, so callers can match it against later queries. time and lastEvent may be
     * null.
     */
    private static Long addGeneration(long account, String status, Long time, Long lastEvent) throws Exception {
        Row row = new Row(T);
        row.set("REPORT_ID", 104L);
        row.set("O365_ACCOUNT_ID", account);
        row.set("STATUS", status);
        row.set("GENERATION_END_TIME", time);
        row.set("LAST_EVENT_DATE_IN_MILLIS", lastEvent);
        DataObject data = new DataObject();
        data.addRow(row);
        return (Long) CommonUtil.getPersistenceLite().add(data).getFirstRow(T).get("REPORT_GENERATION_ID");
    }

    /**
     * Returns the single row with the highest sortColumn value for report 104 and account 1 that
     * also meets criteria. The SortColumn flag false sorts descending and Range(1, 1) keeps one
     * row. The tests expect null when nothing matches.
     */
    private static Row firstRow(Criteria criteria, String sortColumn) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(T));
        // Comparator 0 is equality. Each and() wraps both sides in parentheses and appends their
        // bound values in order, so the placeholders line up with their parameters.
        query.setCriteria(new Criteria(Column.getColumn(T, "REPORT_ID"), 104L, 0).and(new Criteria(Column.getColumn(T, "O365_ACCOUNT_ID"), 1L, 0)).and(criteria));
        query.addSortColumn(new SortColumn(Column.getColumn(T, sortColumn), false));
        query.setRange(new Range(1, 1));
        return CommonUtil.getPersistenceLite().get(query).getFirstRow(T);
    }

    @Test
    void latestSuccessfulGeneration() throws Exception {
        addGeneration(1, "SUCCESS", 2000L, null);
        Long id = addGeneration(1, "success", 4000L, null);
        addGeneration(1, "FAILED", 6000L, null);
        addGeneration(2, "SUCCESS", 8000L, null);
        // Comparator 2 is LIKE, with '*' turned into '%'. Passing false wraps both the column and
        // the pattern in LOWER, so "SUCC*" matches "SUCCESS" and "success" but not "FAILED". The
        // 8000 row belongs to account 2 and the 6000 row failed, so 4000 is the greatest remaining
        // end time and the lower-case row wins.
        Criteria criteria = new Criteria(Column.getColumn(T, "STATUS"), "SUCC*", 2, false);
        assertEquals(id, firstRow(criteria, "GENERATION_END_TIME").get("REPORT_GENERATION_ID"));
    }

    @Test
    void greatestLastEventTimeAndUpdate() throws Exception {
        // A null value with comparator 1 becomes IS NOT NULL. The only row so far has a null event
        // time, which is why the next query finds nothing.
        Criteria criteria = new Criteria(Column.getColumn(T, "LAST_EVENT_DATE_IN_MILLIS"), null, 1);
        addGeneration(1, "SUCCESS", 2L, null);
        assertNull(firstRow(criteria, "LAST_EVENT_DATE_IN_MILLIS"));
        Long id = addGeneration(1, "SUCCESS", 2L, 100L);
        addGeneration(1, "SUCCESS", 2L, 300L);
        UpdateQueryImpl update = new UpdateQueryImpl(T);
        update.setCriteria(new Criteria(Column.getColumn(T, "REPORT_GENERATION_ID"), id, 0));
        update.setUpdateColumn("LAST_EVENT_DATE_IN_MILLIS", 500L);
        // update returns the number of rows changed, and the id criterion matches exactly one row.
        assertEquals(1, CommonUtil.getPersistenceLite().update(update));
        // 500 now beats 300, so the updated row sorts first. The lower-case key requires Row.get
        // to ignore the case of column names.
        assertEquals(500L, firstRow(criteria, "LAST_EVENT_DATE_IN_MILLIS").get("last_event_date_in_millis"));
    }

    @Test
    void queuedRowsAreWritten() throws Exception {
        DBTable table = new DBTable("MailDetailReport", null);
        DBQueue queue = DBQueue.getInstance();
        String id = queue.addTableInstance(table);
        for (long i = 1; i <= 2; i++) {
            Hashtable<String, Object> row = new Hashtable<>();
            row.put("Date", i);
            table.addRow(row);
            if (i == 1) {
                // Only row 1 is flushed here. Row 2 goes out through updateTableInstance, and the
                // assertions below prove neither row is written twice.
                queue.updateTable(table);
            }
        }
        queue.updateTableInstance(id);
        SelectQuery query = new SelectQueryImpl(Table.getTable("MailDetailReport"));
        query.addSortColumn(new SortColumn(Column.getColumn("MailDetailReport", "Date"), true));
        var it = CommonUtil.getPersistenceLite().get(query).getRows("MailDetailReport");
        assertEquals(1L, it.next().get("Date"));
        assertEquals(2L, it.next().get("Date"));
        assertFalse(it.hasNext());
    }

    @Test
    void failedWriteIsReported() {
        DBTable table = new DBTable("MailDetailReport", null);
        Hashtable<String, Object> row = new Hashtable<>();
        row.put("NoSuchColumn", 1L);
        table.addRow(row);
        // A column missing from the table must surface as IllegalStateException rather than be
        // dropped silently.
        assertThrows(IllegalStateException.class, () -> DBQueue.getInstance().updateTable(table));
    }
}
