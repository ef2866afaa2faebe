/*
 * Runs audit profiles end to end. ProfilesTaskPool queues profile requests, and the
 * NativeExecutionQueue and AlertListener threads carry them out against the configured PowerShell
 * host. Results land in one H2 database named profiles that every test shares, so each test looks
 * only at the newest generation row of its own profile. Messages sent to O365Logger are captured
 * in logs and counted, to see how many cmdlet runs and alert batches a run made. run blocks until
 * both queues report completion.
 */
package com.calvodex.o365.server.profiles;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.jobs.*;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import java.nio.file.*;
import java.sql.DriverManager;
import java.util.*;
import java.util.logging.*;
import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ProfilesTest {
    /**
     * NOW is cut to whole seconds; for example 1234567 becomes 1234000. This lets millisecond
     * values computed from it match stored times exactly.
     */
    static final long DAY = 86400000L, HOUR = 3600000L, NOW = System.currentTimeMillis() / 1000 * 1000;
    static final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    @TempDir static Path dir;

    @BeforeAll static void setUp() throws Exception {
        String p12 = dir.resolve("app.p12").toString();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=t",
                "-storetype", "PKCS12", "-keystore", p12, "-storepass", "secret").start().waitFor();
        JSONObject account = new JSONObject().put("O365_ACCOUNT", "contoso.onmicrosoft.com").put("APPLICATION_ID", "app")
                .put("APPLICATION_CERTIFICATE", p12).put("APPLICATION_CERTIFICATE_PWD", "secret");
        // Accounts 1 and 2 get the same tenant, application and certificate settings.
        Files.writeString(dir.resolve("accounts.json"), new JSONObject().put("1", account).put("2", account).toString());
        System.setProperty("o365.conf.dir", dir.toString());
        System.setProperty("o365.powershell.host", Path.of("stubs/pwsh").toAbsolutePath().toString());
        // A fixed name, rather than a random one, lets the direct JDBC connection below reach the
        // same in-memory database.
        CommonUtil.initPersistence("jdbc:h2:mem:profiles;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        // Profile 99: a second source type 2 child, whose cmdlet the host rejects; 98: a listener that is not here.
        String listener = "'com.calvodex.o365.server.profiles.listener.", row = ", 'CreationTime', '%CustomTimePeriod%;Get-AuditThings', 'SharePointAuditLog', 'sharepointauditlog')";
        // A single INSERT adds both rows. Profile 98 has no source type.
        DriverManager.getConnection("jdbc:h2:mem:profiles", "sa", "").createStatement().execute("INSERT INTO O365ProfileDefinitions (PROFILE_ID, CLASS_NAME,"
                + " PROFILE_SOURCE_TYPE, ATTRIBUTES, CMDLET, TABLE_NAME, TABLE_INDEX_NAME) VALUES (99, " + listener + "ExchangePeriodicListener', 2" + row
                + ", (98, " + listener + "MSOnlineListener', NULL" + row);
        // Each singleton thread is started only if it is still NEW, because a Thread can start
        // only once.
        for (Thread t : new Thread[]{NativeExecutionQueue.getInstance(), AlertListener.getInstance()}) if (t.getState() == Thread.State.NEW) t.start();
        // Every record's raw message is added to logs. count skips null messages.
        Logger.getLogger("O365Logger").addHandler(new StreamHandler() {
            public void publish(LogRecord r) { logs.add(r.getMessage()); }
        });
    }

    static void run(String json, boolean management) throws Exception {
        // Clearing the log first makes the counts cover this run only.
        logs.clear();
        if (management) new ProfilesTaskPool().addManagementProfileToQueue(ProfileHandler.getManagementProfileRequest(new JSONObject(json)));
        else new ProfilesTaskPool().addProfileToQueue(ProfileHandler.getProfileRequest(new JSONObject(json)));
        NativeExecutionQueue.getInstance().waitForCompletion();
        AlertListener.getInstance().waitForCompletion();
    }

    static long count(String text) { return logs.stream().filter(m -> m != null && m.contains(text)).count(); }

    /**
     * Rows come back sorted ascending by AUDIT_GENERATION_ID, so the last one is the newest.
     */
    static List<Row> select(String table, String column, Object value) throws Exception {
        SelectQueryImpl q = new SelectQueryImpl(Table.getTable(table));
        q.addSelectColumn(Column.getColumn(null, "*"));
        q.setCriteria(new Criteria(Column.getColumn(table, column), value, 0));
        q.addSortColumn(new SortColumn(Column.getColumn(table, "AUDIT_GENERATION_ID"), true));
        List<Row> rows = new ArrayList<>();
        CommonUtil.getPersistenceLite().get(q).getRows(table).forEachRemaining(rows::add);
        return rows;
    }

    static Row lastRun(long profileId) throws Exception {
        List<Row> runs = select("O365AuditGenerationDetails", "PROFILE_ID", profileId);
        return runs.get(runs.size() - 1);
    }

    @Test void searchUnifiedAuditLogRunsInFragmentsAndResumes() throws Exception {
        long start = NOW - 4 * DAY;
        run("{PROFILE_ID:1,O365_ACCOUNT_ID:1,START_TIME:" + start + ",END_TIME:" + (start + 3 * DAY) + "}", false);
        // A three-day window yields three cmdlet runs and three alert batches, one per day.
        assertEquals(3, count("Final Audit Cmdlet"));
        assertEquals(3, count("alert batch for profile 1,"));
        Row first = lastRun(1);
        assertEquals("SUCCESS", first.get("STATUS"));
        // 72 is three days times 24, so one row per hour. NEXT_START_TIME is the window's end
        // minus one hour.
        assertEquals(72, select("ExchangeAuditLog", "AUDIT_GENERATION_ID", first.get("AUDIT_GENERATION_ID")).size());
        assertEquals(start + 3 * DAY - HOUR, first.get("NEXT_START_TIME"));

        run("{PROFILE_ID:1,O365_ACCOUNT_ID:1,START_TIME:" + start + "}", false);
        // Without END_TIME, the next run starts at the stored NEXT_START_TIME rather than at the
        // START_TIME passed in.
        assertEquals(first.get("NEXT_START_TIME"), lastRun(1).get("START_TIME"));
    }

    @Test void rejectedCmdletIsTriedFourTimes() throws Exception {
        run("{PROFILE_ID:99,O365_ACCOUNT_ID:1}", false);
        // The host rejects the cmdlet, and it is run four times before the generation is marked
        // FAILED with the host's message.
        assertEquals(4, count("Final Audit Cmdlet"));
        Row run = lastRun(99);
        assertEquals("FAILED", run.get("STATUS"));
        assertTrue(((String) run.get("ERROR_MESSAGE")).contains("'Get-AuditThings' is not recognized"));
    }

    @Test void listenerNotFoundFailsTheJob() throws Exception {
        run("{PROFILE_ID:98,O365_ACCOUNT_ID:1}", false);
        List<Job> jobs = JobManager.getJobs();
        // A listener class that can't be loaded is reported in the MESSAGE of the newest job.
        assertTrue(jobs.get(jobs.size() - 1).toJson(null, null).getString("MESSAGE").contains("MSOnlineListener"));
    }

    @Test void removingOneProfileKeepsTheOthersQueued() throws Exception {
        // With this flag set the queue holds work, so profile 3 can be removed while both profiles
        // are still queued. Clearing the flag lets profile 2 run.
        ArchiveUtil.isArchiveWaitingForNativeQueue = true;
        for (long id : new long[]{2, 3}) new ProfilesTaskPool().addProfileToQueue(ProfileHandler.getProfileRequest(new JSONObject().put("PROFILE_ID", id).put("O365_ACCOUNT_ID", 2)));
        ProfilesTaskPool.removeProfile(3L, 2L);
        assertEquals(Set.of(2L), AbstractListener.getProfilesInQueue().get(2L));
        ArchiveUtil.isArchiveWaitingForNativeQueue = false;
        NativeExecutionQueue.getInstance().waitForCompletion();
        assertEquals("SUCCESS", lastRun(2).get("STATUS"));
    }

    @Test void managementProfileStoresRecordsForEachChild() throws Exception {
        MockWebServer server = new MockWebServer();
        String record = "{\"CreationTime\":\"2024-05-01T1%d:00:00\"}";
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                // Token requests get tok, content listings get one contentUri pointing back to the
                // server, and every other path returns two records whose hour digits are 0 and 1.
                String path = r.getPath(), body = path.contains("/oauth2/") ? "{\"access_token\":\"tok\",\"expires_in\":3600}"
                        : path.contains("/content?") ? "{\"value\":[{\"contentUri\":\"" + server.url("/blob/1") + "\"}]}"
                        : "{\"value\":[" + String.format(record, 0) + "," + String.format(record, 1) + "]}";
                return new MockResponse().setBody(body);
            }
        });
        System.setProperty("o365.login.url", server.url("/").toString());
        System.setProperty("o365.management.url", server.url("/api/v1.0/").toString());
        ProductHandler.isESEnabled = true;
        run("{PROFILE_SOURCE_TYPE:2,O365_ACCOUNT_ID:2}", true);
        ProductHandler.isESEnabled = false;
        // Each child of source type 2 (profiles 1 and 99) must succeed, store both records in its
        // own table, and end with the same NEXT_START_TIME.
        for (Object[] child : new Object[][]{{1L, "ExchangeAuditLog"}, {99L, "SharePointAuditLog"}}) {
            Row run = lastRun((Long) child[0]);
            assertEquals("SUCCESS", run.get("STATUS"));
            assertEquals(1714561200000L, run.get("NEXT_START_TIME"));
            assertEquals(2, select((String) child[1], "AUDIT_GENERATION_ID", run.get("AUDIT_GENERATION_ID")).size());
        }
        server.takeRequest();
        // The first request is the token fetch. The second is the content listing, which must ask
        // for Audit.Exchange with the bearer token.
        RecordedRequest list = server.takeRequest();
        assertEquals("Audit.Exchange", list.getRequestUrl().queryParameter("contentType"));
        assertEquals("Bearer tok", list.getHeader("Authorization"));
        server.shutdown();
    }
}
