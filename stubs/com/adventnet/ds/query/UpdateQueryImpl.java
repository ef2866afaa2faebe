// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UpdateQueryImpl {
    private final String tableName;
    private final Map<String, Object> updates = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String column, Object value) {
        updates.put(column, value);
    }

    public String toSQL(List<Object> params) {
        String sets = updates.keySet().stream().map(column -> Column.quote(column) + " = ?").collect(Collectors.joining(", "));
        params.addAll(updates.values());
        String sql = "UPDATE " + Column.quote(tableName) + " SET " + sets;
        return criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params);
    }
}
