// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

public class Table {
    final String tableName;

    private Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }
}
