// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

import java.util.Locale;

public class Column {
    private final String tableName;
    private final String columnName;

    private Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    /** Quoted upper-case identifier, so that reserved words such as DATE work. */
    public static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    String toSQL() {
        return tableName == null ? quote(columnName) : quote(tableName) + "." + quote(columnName);
    }
}
