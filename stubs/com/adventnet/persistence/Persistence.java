// Stand-in for the maker's persistence layer, on an embedded H2 database.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

public class Persistence {
    private final JdbcConnectionPool pool;

    /** Opens the database at once, so that a bad URL fails at the start. */
    public Persistence(String jdbcUrl) {
        pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
        try (Connection c = pool.getConnection()) {
            c.isValid(0);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the database: " + e.getMessage(), e);
        }
    }

    public DataObject get(SelectQuery query) throws SQLException {
        SelectQueryImpl select = (SelectQueryImpl) query;
        List<Object> params = new ArrayList<>();
        try (Connection c = pool.getConnection(); PreparedStatement ps = prepare(c, select.toSQL(params), params);
             ResultSet rs = ps.executeQuery()) {
            return readRows(rs, select.getTableName());
        }
    }

    public int update(UpdateQueryImpl query) throws SQLException {
        List<Object> params = new ArrayList<>();
        try (Connection c = pool.getConnection(); PreparedStatement ps = prepare(c, query.toSQL(params), params)) {
            return ps.executeUpdate();
        }
    }

    /** Inserts every row in one transaction; generated identity values are set back into the rows. */
    public DataObject add(DataObject data) throws SQLException {
        // Closing a pooled connection rolls back what was not committed.
        try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            for (Row row : data.rows) {
                List<String> columns = row.values.keySet().stream().map(Column::quote).toList();
                String sql = "INSERT INTO " + Column.quote(row.tableName) + " (" + String.join(", ", columns)
                        + ") VALUES (" + String.join(", ", columns.stream().map(col -> "?").toList()) + ")";
                try (PreparedStatement ps = prepare(c, sql, new ArrayList<>(row.values.values()))) {
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        readRows(keys, row.tableName).rows.forEach(r -> row.values.putAll(r.values));
                    }
                }
            }
            c.commit();
        }
        return data;
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            // Values H2 can't map (JSON objects, lists...) are stored as their text.
            boolean plain = value == null || value instanceof Number || value instanceof String || value instanceof Boolean;
            ps.setObject(i + 1, plain ? value : value.toString());
        }
        return ps;
    }

    private static DataObject readRows(ResultSet rs, String tableName) throws SQLException {
        DataObject result = new DataObject();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Row row = new Row(tableName);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.set(md.getColumnLabel(i), rs.getObject(i));
            }
            result.addRow(row);
        }
        return result;
    }
}
