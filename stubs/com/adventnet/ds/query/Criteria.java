// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Comparators: 0 equal (null: IS NULL), 1 not equal (null: IS NOT NULL), 2 like ('*' is the wildcard). */
public class Criteria {
    private static final String[] OPERATORS = {" = ", " <> ", " LIKE "};
    private final String sql;
    private final List<Object> values = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        String col = caseSensitive ? column.toSQL() : "LOWER(" + column.toSQL() + ")";
        if (value == null && comparator != 2) {
            sql = col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
        } else {
            sql = col + OPERATORS[comparator] + (caseSensitive ? "?" : "LOWER(?)");
            values.add(comparator == 2 ? String.valueOf(value).replace('*', '%') : value);
        }
    }

    private Criteria(Criteria left, Criteria right) {
        sql = "(" + left.sql + ") AND (" + right.sql + ")";
        values.addAll(left.values);
        values.addAll(right.values);
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }

    /** The WHERE condition; its values are appended to params in order. */
    String toSQL(List<Object> params) {
        params.addAll(values);
        return sql;
    }
}
