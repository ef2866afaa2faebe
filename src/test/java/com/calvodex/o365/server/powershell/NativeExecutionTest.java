/*
 * Checks NativeExecutionQueue scheduling and PSNativeHandler execution against the PowerShell host
 * named by o365.powershell.host. ExecutionPolicy.json in a temporary config directory limits
 * module LIM to one session. Each Q entry writes to the shared log when its session is prepared or
 * fails, and keeps waiting while hold is true. queue adds the entries, checks that nothing ran
 * while they were held, releases them, and then sleeps. The results depend on these fixed sleeps
 * being long enough for the queue thread.
 */
package com.calvodex.o365.server.powershell;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

class NativeExecutionTest {
    /**
     * Synchronized, because the queue thread appends while the test thread clears and reads.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    static class Q extends QueueObject {
        final String name;
        volatile boolean hold = true;
        Q(String name, String module, O365Credential credential) { super(module, false, credential, SessionType.EXCHANGE); this.name = name; canUseSecondCred = true; }
        public void onSessionPrepared() { log.add(name + (sessionInfo.credential.isSecond() ? "@2" : "")); }
        public void onFailed(Exception e) { log.add(name + " failed " + e.getClass().getSimpleName()); }
        public int getType() { return 0; }
        public Boolean getCompleted() { return null; }
        public boolean holdReportGeneration() { return hold; }
        public int getRunningCount() { return log.size(); }
    }

    /**
     * The argument must supply the id and the closing brace; for example "503}" gives
     * {O365_ACCOUNT_ID: 503}.
     */
    static O365Credential credential(String json) { return new O365Credential(new JSONObject("{O365_ACCOUNT_ID: " + json)); }

    @BeforeAll
    static void setUp(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("ExecutionPolicy.json"), "{\"SESSION_LIMIT\": {\"LIM\": 1}}");
        System.setProperty("o365.conf.dir", dir.toString());
        System.setProperty("o365.powershell.host", Path.of("stubs/pwsh").toAbsolutePath().toString());
        // The queue is a Thread singleton shared by every test, and a Thread can be started only
        // once.
        if (NativeExecutionQueue.getInstance().getState() == Thread.State.NEW) NativeExecutionQueue.getInstance().start();
    }

    @BeforeEach
    void clear() { log.clear(); }

    /**
     * Entries are added last to first. Each entry stays held for 700 ms, during which the log must
     * stay empty, and then gets 1200 ms to run.
     */
    static List<Q> queue(O365Credential credential, String module, String... names) throws Exception {
        List<Q> qs = new ArrayList<>();
        for (String name : names) qs.add(new Q(name, module, credential));
        // Newest first: re-adds raise priorities in pass order.
        for (int i = qs.size() - 1; i >= 0; i--) NativeExecutionQueue.getInstance().addToQueue(qs.get(i));
        Thread.sleep(700);
        assertTrue(log.isEmpty());
        qs.forEach(q -> q.hold = false);
        Thread.sleep(1200);
        return qs;
    }

    @Test
    void runsInOrderWithSecondCredentialAndWaitsForASession() throws Exception {
        // Each credential allows one Exchange session. c takes the first credential's session, b
        // falls back to the second, and a has to wait.
        List<Q> qs = queue(credential("501, MAX_SESSIONS: {EXCHANGE: 1}, SECOND_CREDENTIAL: {MAX_SESSIONS: {EXCHANGE: 1}}}"), "M", "a", "b", "c");
        // Later arrivals first; b gets the second credential.
        assertEquals(List.of("c", "b@2"), log);
        // qs.get(2) is c. Releasing its session lets a run on the first credential.
        qs.get(2).sessionInfo.releaseSession();
        Thread.sleep(700);
        assertEquals(List.of("c", "b@2", "a"), log);
    }

    @Test
    void holdsTheSessionLimitAndRemovesAndFails() throws Exception {
        // The account allows three Exchange sessions, but module LIM is limited to one, so only e
        // starts.
        List<Q> qs = queue(credential("502, MAX_SESSIONS: {EXCHANGE: 3}}"), "LIM", "d", "e");
        assertEquals(List.of("e"), log);
        NativeExecutionQueue.getInstance().removeFromQueue(qs.get(0));
        // With a null credential the entry fails with NativeException instead of starting.
        // waitForCompletion must return within five seconds.
        NativeExecutionQueue.getInstance().addToQueue(new Q("f", "M", null));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> NativeExecutionQueue.getInstance().waitForCompletion());
        assertEquals(List.of("e", "f failed NativeException"), log);
    }

    @Test
    void executesCommandsInTheHost() throws Exception {
        SessionInfo session = O365SessionHandler.getSession(credential("503}"), SessionType.EXCHANGE);
        List<Object> rows = new ArrayList<>();
        NativeException ne = new NativeException();
        // Rows must come back newest first, with CreationTime as epoch milliseconds. The column
        // Missing, which the output lacks, is left out of each map rather than stored as null.
        PSNativeHandler.executeCommandAsync("$startDate=([DateTime]'01/02/2024 00:00:00 Z');$endDate=([DateTime]'01/02/2024 03:00:00 Z');Search-UnifiedAuditLog -StartDate $startDate -EndDate $endDate",
                new String[]{"CreationTime", "UserIds", "Missing"}, session, SessionType.EXCHANGE, ne, rows::add, false);
        assertNull(ne.getErrors());
        assertEquals(3, rows.size());
        Map<?, ?> newest = (Map<?, ?>) rows.get(0);
        assertEquals(1704160800000L, newest.get("CreationTime"));
        assertEquals(Set.of("CreationTime", "UserIds"), newest.keySet());

        PSNativeHandler.executeCommandAsync("Get-Mailboxes", new String[]{"Name"}, session, SessionType.EXCHANGE, ne, rows::add, false);
        // An unknown cmdlet leaves the host's message under NATIVE_ERROR_MESSAGE instead of
        // throwing.
        assertTrue(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE").contains("'Get-Mailboxes' is not recognized"));

        NativeException stopped = new NativeException();
        Thread thread = new Thread(() -> PSNativeHandler.executeCommandAsync("Start-Sleep -Seconds 30", new String[]{"Name"}, session, SessionType.EXCHANGE, stopped, rows::add, false));
        thread.start();
        Thread.sleep(1500);
        // Stopping the session must end the sleeping command within the five-second join and mark
        // the session invalid. It must not record this as an error.
        PSNativeHandler.stopOperationsForSession(session);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(session.isValid());
        assertNull(stopped.getErrors());
    }
}
