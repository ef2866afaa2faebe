/*
 * Runs one command at a time per session in a separate shell process named by the
 * o365.powershell.host setting, and turns its JSON output into one Hashtable per row for a
 * PSDataListener. A shared map ties each SessionInfo to its running process so that
 * stopOperationsForSession can kill it from another thread. The session's valid flag is checked
 * and the process registered under the same lock. Host failures and non-zero exits are recorded in
 * the caller's NativeException. Date strings in the output become epoch milliseconds before they
 * reach the listener.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Runs each command in its own o365.powershell.host process and hands the JSON result rows to a listener. */
public class PSNativeHandler {
    private static final Logger logger = Logger.getLogger("O365Logger");
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)\\)/");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d.*");
    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);
    /**
     * Guarded by its own monitor; holds a session's process only while that command runs.
     */
    private static final Map<SessionInfo, Process> running = new HashMap<>();

    public static boolean proxyConfigured = "true".equalsIgnoreCase(ProductHandler.getSetting("o365.proxy.configured"));

    /** The execution policy's SESSION_LIMIT for the module, -1 when none is set. */
    public static int getSessionLimit(String module) {
        try {
            // A missing execution policy or SESSION_LIMIT object throws and ends in the same -1 as
            // a missing module key.
            return ProductHandler.getExecutionPolicy().getJSONObject("SESSION_LIMIT").optInt(module, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean canUseEXOModule(O365Credential credential, String sessionId, boolean proxyConfigured) {
        return "true".equalsIgnoreCase(ProductHandler.getSetting("o365.exo.module"));
    }

    /** Ends the command running in the session; the session is no longer valid. */
    public static void stopOperationsForSession(SessionInfo sessionInfo) {
        Process process;
        // Invalidating and looking up under the same lock as the start means either the command
        // sees the invalid flag and never starts, or its process is already in the map here.
        synchronized (running) {
            sessionInfo.invalidate();
            process = running.get(sessionInfo);
        }
        if (process != null) {
            // Child processes are killed first, so none are left running after the parent is gone.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    /** Returns when the command has finished; host failures go into ne, nothing is recorded for an invalid session. */
    public static void executeCommandAsync(String command, String[] attributes, SessionInfo sessionInfo, SessionType sessionType, NativeException ne, PSDataListener listener, boolean quiet) {
        // For command Get-Mailbox with attributes Name,Alias this gives "Get-Mailbox |
        // Select-Object Name,Alias | ConvertTo-Json -Compress -Depth 3".
        String script = command + " | Select-Object " + String.join(",", attributes) + " | ConvertTo-Json -Compress -Depth 3";
        if (!quiet) {
            logger.log(Level.FINE, "Running in session " + sessionInfo + ": " + script);
        }
        Process process;
        try {
            synchronized (running) {
                if (!sessionInfo.isValid()) {
                    return;
                }
                process = new ProcessBuilder(ProductHandler.getSetting("o365.powershell.host"), "-NoProfile", "-NonInteractive", "-Command", script).start();
                running.put(sessionInfo, process);
            }
        } catch (Exception e) {
            ne.setErrorList("POWERSHELL", "SEVERE", "-1", "", "", e.getMessage());
            return;
        }
        try {
            // Standard error is drained on another thread while standard output is read here, so a
            // full error pipe cannot stall the process.
            CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return "";
                }
            });
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            // A stopped session records nothing, since its process was killed on purpose; empty
            // output with exit 0 simply means no rows.
            if (!sessionInfo.isValid() || output.isEmpty() && exitCode == 0) {
                return;
            }
            if (exitCode != 0) {
                ne.setErrorList("POWERSHELL", "SEVERE", String.valueOf(exitCode), "", "", error.get().trim());
                return;
            }
            Object result = new JSONTokener(output).nextValue();
            // A single object comes back as a JSON object rather than an array, so it is wrapped
            // to go through the same loop.
            JSONArray rows = result instanceof JSONArray ? (JSONArray) result : new JSONArray().put(result);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject object = rows.getJSONObject(i);
                Hashtable<String, Object> row = new Hashtable<>();
                for (String attribute : attributes) {
                    Object value = object.opt(attribute);
                    // Missing and JSON null attributes are left out, as a Hashtable cannot hold
                    // null values.
                    if (value != null && value != JSONObject.NULL) {
                        row.put(attribute, toValue(value));
                    }
                }
                listener.updateData(row);
            }
        } catch (Exception e) {
            // Failures caused by killing the process are not reported once the session is invalid.
            if (sessionInfo.isValid()) {
                logger.log(Level.INFO, "Exception while running " + script, e);
                ne.setErrorList("POWERSHELL", "SEVERE", "-1", "", "", String.valueOf(e.getMessage()));
            }
        } finally {
            synchronized (running) {
                // The two-argument remove only drops the entry if it still maps to this process,
                // so a later command on the same session is not unregistered.
                running.remove(sessionInfo, process);
            }
        }
    }

    /** Dates (ISO-8601, UTC when no offset, or /Date(ms)/) become epoch ms; nested values their JSON text. */
    private static Object toValue(Object value) {
        // Nested objects and arrays are kept as their compact JSON text.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof String) {
            String text = (String) value;
            Matcher matcher = MS_DATE.matcher(text);
            if (matcher.matches()) {
                // For example "/Date(-1000)/" becomes -1000L.
                return Long.parseLong(matcher.group(1));
            }
            if (ISO_DATE.matcher(text).matches()) {
                try {
                    // ISO_UTC supplies UTC only when the text carries no offset; an explicit
                    // offset is still honoured.
                    return Instant.from(ISO_UTC.parse(text)).toEpochMilli();
                } catch (DateTimeException e) {
                    // Text that looks like a date but does not parse is kept as the string.
                    return text;
                }
            }
        }
        return value;
    }
}
