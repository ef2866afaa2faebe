// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Column name (upper case) -> value. */
public class Row {
    final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public Object get(String column) {
        return values.get(column.toUpperCase(Locale.ROOT));
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(Locale.ROOT), value);
    }
}
