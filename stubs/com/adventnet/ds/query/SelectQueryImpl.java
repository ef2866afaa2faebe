// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {
    private final String tableName;
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.tableName = table.tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSelectColumn(Column column) {
        // Every caller selects all columns ("*"), which the query always does.
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public String getTableName() {
        return tableName;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(Column.quote(tableName));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (!sortColumns.isEmpty()) {
            sql.append(" ORDER BY ").append(sortColumns.stream()
                    .map(s -> s.column.toSQL() + (s.ascending ? " ASC" : " DESC")).collect(Collectors.joining(", ")));
        }
        if (range != null) {
            sql.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
            params.add(range.startIndex - 1);
            params.add(range.numOfObjects);
        }
        return sql.toString();
    }
}
