package com.calvodex.o365.server.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Buffers collected rows (column name -> value) until DBQueue writes them. */
public class DBTable {
    private final String tableName;
    private final String tableIndexName;
    private final List<Hashtable<String, Object>> rows = new ArrayList<>();

    public DBTable(String tableName, String tableIndexName) {
        this.tableName = tableName;
        this.tableIndexName = tableIndexName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableIndexName() {
        return tableIndexName;
    }

    public synchronized void addRow(Hashtable<String, Object> row) {
        rows.add(row);
    }

    /** Hands over the buffered rows and empties the buffer. */
    synchronized List<Hashtable<String, Object>> takeRows() {
        List<Hashtable<String, Object>> taken = new ArrayList<>(rows);
        rows.clear();
        return taken;
    }
}
