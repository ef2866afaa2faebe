/*
 * Looks up one report definition row by REPORT_ID in O365ReportDefinitions and serves values from
 * it: the row itself, its comma-separated COLUMNS as an array, and the CMDLET text taken from the
 * caller's props.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

/** Reads report definitions; the report's listener fills the cmdlet's placeholders. */
public class CommandHandler {

    public static Row getDefinition(Long reportId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("O365ReportDefinitions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("O365ReportDefinitions", "REPORT_ID"), reportId, 0));
        // Only the first matching row is returned; with none, the id goes into the thrown message.
        Row row = CommonUtil.getPersistenceLite().get(query).getFirstRow("O365ReportDefinitions");
        if (row == null) {
            throw new Exception("Unknown report: " + reportId);
        }
        return row;
    }

    public static String buildCommand(Long reportId, Long loginId, JSONObject props) {
        // Returns the CMDLET value of props as it is, or null when props has no such key.
        return props.optString("CMDLET", null);
    }

    public static String[] getColumns(Long reportId) {
        try {
            // Example: "NAME,SIZE," gives [NAME, SIZE], as split drops trailing empty strings; any
            // failure, a missing COLUMNS value included, comes out as IllegalStateException.
            return ((String) getDefinition(reportId).get("COLUMNS")).split(",");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
