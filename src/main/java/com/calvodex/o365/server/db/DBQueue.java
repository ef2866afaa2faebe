/*
 * Flushes rows buffered in DBTable objects to the database. updateTable takes a table's rows,
 * turns each column map into a Row named after the table, and adds them all through one
 * persistence call. A table can also be registered under a generated id with addTableInstance.
 * updateTableInstance later removes it and flushes whatever it still holds, logging failures
 * instead of throwing them.
 */
package com.calvodex.o365.server.db;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes the rows buffered in DBTables; a registered table instance is written when its run ends. */
public class DBQueue {
    private static Logger logger = Logger.getLogger("O365Logger");
    private static final DBQueue INSTANCE = new DBQueue();
    private final Map<String, DBTable> instances = new ConcurrentHashMap<>();
    private final AtomicLong lastInstanceId = new AtomicLong();

    public static DBQueue getInstance() {
        return INSTANCE;
    }

    /** Inserts the table's buffered rows in one transaction. */
    public void updateTable(DBTable table) {
        // takeRows empties the buffer before the write, so rows from a failed write are not kept
        // for a retry.
        List<Hashtable<String, Object>> rows = table.takeRows();
        // With no rows, no DataObject is built and the database is not called.
        if (rows.isEmpty()) {
            return;
        }
        DataObject data = new DataObject();
        for (Hashtable<String, Object> values : rows) {
            Row row = new Row(table.getTableName());
            values.forEach(row::set);
            data.addRow(row);
        }
        try {
            CommonUtil.getPersistenceLite().add(data);
        } catch (SQLException e) {
            throw new IllegalStateException("Writing to " + table.getTableName() + " failed: " + e.getMessage(), e);
        }
    }

    public String addTableInstance(DBTable table) {
        // Ids come from a counter as "1", "2" and so on, unique within this run.
        String id = String.valueOf(lastInstanceId.incrementAndGet());
        instances.put(id, table);
        return id;
    }

    /** Writes what the instance still buffers and forgets it; a null or unknown id does nothing. */
    public void updateTableInstance(String id) {
        // remove makes a second call with the same id a no-op.
        DBTable table = id == null ? null : instances.remove(id);
        if (table == null) {
            return;
        }
        try {
            updateTable(table);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Could not write the rows of table instance " + id, e);
        }
    }
}
