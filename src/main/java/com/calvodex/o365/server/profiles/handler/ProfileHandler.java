/*
 * Reads profile definitions from O365ProfileDefinitions and keeps one O365AuditGenerationDetails
 * row per run of a profile on an account. A request is completed either from one definition or
 * from every definition of a source type. Both paths then go through queue, which attaches the
 * account's credential and registers the profiles as queued. A run is opened with
 * addProfileExecutionDetails, which needs CMDLET_START_TIME from getExecutionStartTime first.
 * Later writes go through updateExecution, whose null values leave columns untouched, so a failed
 * or stopped run keeps the previous next start time.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.profiles.listener.AbstractListener;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

/** Profile definitions (O365ProfileDefinitions) and the record of each run (O365AuditGenerationDetails). */
public class ProfileHandler {
    private static final String DEFINITIONS = "O365ProfileDefinitions";
    private static final String GENERATIONS = "O365AuditGenerationDetails";
    /** How far back a first run starts unless the request gives START_TIME. */
    private static final long DEFAULT_SPAN = 24L * 60 * 60 * 1000;

    public static Row getBaseTableRow(long profileId) throws Exception {
        // Null when no definition has this id, which getProfileRequest turns into an exception.
        return getDefinitions("PROFILE_ID", profileId).getFirstRow(DEFINITIONS);
    }

    private static DataObject getDefinitions(String column, Object value) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(DEFINITIONS));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn(DEFINITIONS, column), value, 0));
        return CommonUtil.getPersistenceLite().get(query);
    }

    /** Completes a request {PROFILE_ID, O365_ACCOUNT_ID, flags...} from the definition and the account. */
    public static JSONObject getProfileRequest(JSONObject request) throws Exception {
        long profileId = request.getLong("PROFILE_ID");
        Row definition = getBaseTableRow(profileId);
        if (definition == null) {
            throw new Exception("Unknown profile: " + profileId);
        }
        // Works on a clone, so the caller's request object is not changed.
        JSONObject props = JSONUtil.clone(request);
        for (String column : new String[]{"CLASS_NAME", "PROFILE_DISPLAY_NAME", "CMDLET", "TABLE_NAME", "TABLE_INDEX_NAME"}) {
            // putOpt skips columns that are null in the definition, so they stay absent from
            // props.
            props.putOpt(column, definition.get(column));
        }
        // Stored as a String[]; the listener takes its first element as the attribute holding each
        // row's event time.
        props.put("ATTRIBUTES", ((String) definition.get("ATTRIBUTES")).split(","));
        return queue(props, profileId);
    }

    /** Completes a request {PROFILE_SOURCE_TYPE, O365_ACCOUNT_ID} with the profiles of that source type. */
    public static JSONObject getManagementProfileRequest(JSONObject request) throws Exception {
        int sourceType = request.getInt("PROFILE_SOURCE_TYPE");
        HashSet<Long> children = new HashSet<>();
        for (Iterator<Row> rows = getDefinitions("PROFILE_SOURCE_TYPE", sourceType).getRows(DEFINITIONS); rows.hasNext(); ) {
            // Collected in a set, so each profile id appears once.
            children.add(((Number) rows.next().get("PROFILE_ID")).longValue());
        }
        if (children.isEmpty()) {
            throw new Exception("No profile has source type " + sourceType);
        }
        JSONObject props = JSONUtil.clone(request);
        // ManagementAPIListener casts CHILD_PROFILES back to a HashSet, so the set itself must
        // stay in props.
        props.put("CHILD_PROFILES", (Object) children); // kept a HashSet, not made a JSONArray
        // The request's own display name wins; otherwise the source type's value is used.
        props.put("PROFILE_DISPLAY_NAME", request.optString("PROFILE_DISPLAY_NAME", AuditLogSourceType.getAuditLogSoureType(sourceType).getValue()));
        return queue(props, children.toArray(new Long[0]));
    }

    /** Adds the account's credential to props and notes the profiles in getProfilesInQueue. */
    private static JSONObject queue(JSONObject props, Long... profileIds) throws Exception {
        Long accountId = props.getLong("O365_ACCOUNT_ID");
        // The credential object itself goes into props, where listeners cast it back to
        // O365Credential.
        props.put("O365_CREDENTIAL", O365CredentialProvider.getCredential(accountId));
        AbstractListener.add(AbstractListener.getProfilesInQueue(), accountId, profileIds);
        return props;
    }

    /** Puts and returns CMDLET_START_TIME: the profile's last NEXT_START_TIME on the account, else a default span back. */
    public static Long getExecutionStartTime(JSONObject props) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(GENERATIONS));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn(GENERATIONS, "PROFILE_ID"), props.getLong("PROFILE_ID"), 0)
                .and(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), props.getLong("O365_ACCOUNT_ID"), 0))
                .and(new Criteria(Column.getColumn(GENERATIONS, "NEXT_START_TIME"), null, 1)));
        // Sorted descending and limited to one row, so the largest NEXT_START_TIME among this
        // profile's runs on the account is used.
        query.addSortColumn(new SortColumn(Column.getColumn(GENERATIONS, "NEXT_START_TIME"), false));
        query.setRange(new Range(1, 1));
        Row last = CommonUtil.getPersistenceLite().get(query).getFirstRow(GENERATIONS);
        Long startTime = last != null ? ((Number) last.get("NEXT_START_TIME")).longValue()
                : props.optLong("START_TIME", System.currentTimeMillis() - DEFAULT_SPAN);
        props.put("CMDLET_START_TIME", startTime);
        return startTime;
    }

    public static Long addProfileExecutionDetails(JSONObject props) throws Exception {
        Row row = new Row(GENERATIONS);
        row.set("PROFILE_ID", props.getLong("PROFILE_ID"));
        row.set("O365_ACCOUNT_ID", props.getLong("O365_ACCOUNT_ID"));
        row.set("STATUS", "RUNNING");
        // Needs CMDLET_START_TIME in props, so getExecutionStartTime must have run for these props
        // first.
        row.set("START_TIME", props.getLong("CMDLET_START_TIME"));
        row.set("GENERATION_TIME", System.currentTimeMillis());
        DataObject data = new DataObject();
        data.addRow(row);
        CommonUtil.getPersistenceLite().add(data);
        // The generated id is read back from the added row and later identifies the run to
        // updateExecution.
        return ((Number) row.get("AUDIT_GENERATION_ID")).longValue();
    }

    /** A finished batch's END_TIME, NEXT_START_TIME (startDate, unless stopped) and errorMessage; ne holds no error then. */
    public static void updateNextStartDate(Long generationId, Long startDate, Long endDate, JSONObject props, NativeException ne, String errorMessage, boolean isStopped) throws Exception {
        // A stopped batch passes null, so updateExecution leaves the earlier NEXT_START_TIME in
        // place.
        updateExecution(generationId, "END_TIME", endDate, "NEXT_START_TIME", isStopped ? null : startDate, "ERROR_MESSAGE", errorMessage);
    }

    /** Sets a run's columns from (name, value) pairs: the first always, the others when their value is not null. */
    public static void updateExecution(Long generationId, Object... columnValues) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(GENERATIONS);
        query.setCriteria(new Criteria(Column.getColumn(GENERATIONS, "AUDIT_GENERATION_ID"), generationId, 0));
        // Arguments are read as pairs; ("STATUS", "SUCCESS", "NEXT_START_TIME", null) sets only
        // STATUS.
        for (int i = 0; i < columnValues.length; i += 2) {
            // The first pair is written even when its value is null.
            if (i == 0 || columnValues[i + 1] != null) {
                query.setUpdateColumn((String) columnValues[i], columnValues[i + 1]);
            }
        }
        CommonUtil.getPersistenceLite().update(query);
    }
}
