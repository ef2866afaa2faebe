// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    final List<Row> rows = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getFirstRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.stream().filter(r -> r.tableName.equalsIgnoreCase(tableName)).iterator();
    }

    public void addRow(Row row) {
        rows.add(row);
    }
}
