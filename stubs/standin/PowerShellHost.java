// Stand-in for the PowerShell host (pwsh) connected to Exchange Online: answers PSNativeHandler's -Command
// script from its dates, -Filter and Select-Object list and exchange-objects.json, as ConvertTo-Json does.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerShellHost {
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    public static void main(String[] args) throws Exception {
        String script = args[args.length - 1];
        Map<String, Long> dates = new HashMap<>();
        Matcher assignment = Pattern.compile("\\$(\\w+)=\\(\\[DateTime\\]'([^']*)'\\)").matcher(script);
        while (assignment.find()) {
            dates.put(assignment.group(1), parseDate(assignment.group(2)));
        }
        String call = script.substring(script.lastIndexOf(';') + 1).split("\\|")[0].trim();
        String cmdlet = call.split("\\s+")[0];
        Matcher select = Pattern.compile("\\| Select-Object ([\\w,]+)").matcher(script);
        String[] attributes = select.find() ? select.group(1).split(",") : new String[0];
        JSONArray rows = new JSONArray();
        try {
            switch (cmdlet.toLowerCase()) {
                case "search-unifiedauditlog": case "search-adminauditlog": case "get-messagetrace": timeRows(rows, call, dates, attributes, true); break;
                case "get-maildetailatpreport": case "get-maildetailspamreport": case "get-maildetaildlppolicyreport":
                case "get-maildetailtransportrulereport": timeRows(rows, call, dates, attributes, false); break;
                case "get-mailbox": case "get-exomailbox":
                    objects(rows, call, attributes, o -> o.optString("RecipientTypeDetails").endsWith("Mailbox")); break;
                case "get-recipient": case "get-exorecipient": objects(rows, call, attributes, o -> o.has("RecipientType")); break;
                case "get-user": objects(rows, call, attributes, o -> o.has("UserPrincipalName")); break;
                // Every digit of the call is read as seconds, so Start-Sleep -Milliseconds 500
                // sleeps 500 seconds here, unlike pwsh.
                case "start-sleep": Thread.sleep(Long.parseLong(call.replaceAll("\\D", "")) * 1000); break;
                default:
                    throw new IllegalArgumentException("The term '" + cmdlet + "' is not recognized as a name of a cmdlet, function, script file, or executable program.");
            }
        } catch (RuntimeException e) {
            System.err.println(cmdlet + " : " + e.getMessage());
            System.exit(1);
        }
        // Like ConvertTo-Json: nothing for no object, the object itself for one, an array for more.
        if (!rows.isEmpty()) {
            System.out.println(rows.length() == 1 ? rows.get(0) : rows);
        }
    }

    /** One row per hour of the window (at least one), spread through [$startDate, $endDate). */
    private static void timeRows(JSONArray rows, String call, Map<String, Long> dates, String[] attributes, boolean newestFirst) {
        long end = dates.getOrDefault("endDate", System.currentTimeMillis());
        // Search-UnifiedAuditLog requires both -StartDate and -EndDate, but here a missing end is
        // now and a missing start is an hour before it. No ResultSize cap applies, while the
        // cmdlet returns 100 results by default.
        long start = dates.getOrDefault("startDate", end - 3600000L);
        long count = Math.max(1, (end - start + 3599999L) / 3600000L);
        Matcher recordType = Pattern.compile("-RecordType\\s+(\\w+)").matcher(call);
        String type = recordType.find() ? recordType.group(1) : "ExchangeAdmin";
        String[] operations = type.startsWith("SharePoint") ? new String[]{"FileAccessed", "FileModified", "FileUploaded", "FileDeleted"}
                : new String[]{"New-Mailbox", "Set-Mailbox", "Add-MailboxPermission", "Set-TransportRule", "Remove-InboxRule"};
        for (long i = 0; i < count; i++) {
            long time = start + (end - start) * (newestFirst ? count - 1 - i : i) / count;
            int hour = (int) (time / 3600000L);
            String date = Instant.ofEpochMilli(time).toString();
            String user = "user" + (hour % 5 + 1) + "@contoso.com";
            String operation = operations[hour % operations.length];
            JSONObject row = new JSONObject().put("CreationTime", date).put("RunDate", date).put("Received", date).put("Date", date)
                    .put("UserIds", user).put("Caller", user).put("RecipientAddress", user).put("SenderAddress", "sender" + (hour % 3 + 1) + "@fabrikam.com")
                    .put("Operations", operation).put("CmdletName", operation).put("RecordType", type).put("ObjectModified", "mailbox" + (hour % 7))
                    .put("AuditData", "{\"CreationTime\":\"" + date + "\",\"UserId\":\"" + user + "\",\"Operation\":\"" + operation + "\"}")
                    .put("Succeeded", "True").put("Subject", "Quarterly update " + hour).put("Status", hour % 6 == 0 ? "Failed" : "Delivered")
                    .put("MessageTraceId", UUID.nameUUIDFromBytes(Long.toString(time).getBytes()).toString())
                    .put("EventType", call.split("\\s+")[0].replaceAll("(?i)Get-MailDetail|Report", ""));
            // org.json copies only the listed names the source has. A missing property is
            // therefore left out, not written as null as Select-Object and ConvertTo-Json do. With
            // no Select-Object, each row is empty rather than carrying every property.
            rows.put(new JSONObject(row, attributes));
        }
    }

    /** The objects of exchange-objects.json of one kind that pass every -and clause of the -Filter. */
    private static void objects(JSONArray rows, String call, String[] attributes, Predicate<JSONObject> kind) throws Exception {
        JSONArray objects = new JSONObject(Files.readString(Path.of(System.getProperty("standin.data")))).getJSONArray("objects");
        Matcher filter = Pattern.compile("-Filter\\s+\"([^\"]*)\"").matcher(call);
        String[] clauses = filter.find() ? filter.group(1).trim().split("(?i)\\s+-and\\s+") : new String[0];
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            boolean match = kind.test(object);
            for (String clause : clauses) {
                // Clauses are joined only by -and; -or and parentheses, which Exchange filters
                // accept, are not understood.
                match = match && (clause.isBlank() || matches(object, clause.trim()));
            }
            if (match) {
                rows.put(new JSONObject(object, attributes));
            }
        }
    }

    private static boolean matches(JSONObject object, String clause) {
        Matcher parts = Pattern.compile("(\\w+)\\s+-(\\w+)\\s+'([^']*)'").matcher(clause);
        if (!parts.matches()) {
            throw new IllegalArgumentException("Invalid filter syntax: " + clause);
        }
        String value = object.optString(parts.group(1));
        String wanted = parts.group(3);
        switch (parts.group(2).toLowerCase()) {
            case "like": return like(value, wanted);
            case "notlike": return !like(value, wanted);
            case "eq": return value.equalsIgnoreCase(wanted);
            case "ne": return !value.equalsIgnoreCase(wanted);
            case "gt": return Instant.parse(value).toEpochMilli() > parseDate(wanted);
            // -lt, -le and -ge, which Exchange filters also accept, are refused here.
            default: throw new IllegalArgumentException("The operator '-" + parts.group(2) + "' is not supported in a filter.");
        }
    }

    private static boolean like(String value, String pattern) {
        return value.toLowerCase().matches(Pattern.quote(pattern.toLowerCase()).replace("*", "\\E.*\\Q"));
    }

    /** 'MM/dd/yyyy HH:mm:ss' with or without a trailing Z, always UTC. */
    private static long parseDate(String text) {
        return LocalDateTime.parse(text.replaceAll("\\s*Z$", "").trim(), US_DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
