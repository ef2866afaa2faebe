/*
 * Tests ProfileJob's JSON and display fields, the persisted show-job toggle and the O365Server.run
 * command loop against a temporary config directory. setUp writes the account and execution policy
 * files, points the o365.conf.dir property at them and resets the show-job state; tearDown undoes
 * both. The tests share this setup, so each must leave the flag as it found it.
 */
package com.calvodex.o365.server;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.profiles.ProfileJob;

import java.io.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class O365ServerTest {
    /**
     * Static, so JUnit creates one directory for the whole class.
     */
    @TempDir static Path conf;
    static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @BeforeAll static void setUp() throws Exception {
        // Account 1 has a mixed-case name the display test expects in lower case; account 2 has
        // none.
        Files.writeString(conf.resolve("accounts.json"), "{\"1\":{\"O365_ACCOUNT\":\"Contoso.OnMicrosoft.com\"},\"2\":{}}");
        Files.writeString(conf.resolve("ExecutionPolicy.json"), "{\"SHOW_PROFILE_JOB\":true}");
        System.setProperty("o365.conf.dir", conf.toString());
        ProfileJob.resetShowJob();
    }

    @AfterAll static void tearDown() {
        System.clearProperty("o365.conf.dir");
        ProfileJob.resetShowJob();
    }

    @Test void jsonRoundTripKeepsProfileAndCollectionStart() {
        ProfileJob job = new ProfileJob("o365.profiles.message_trace", 3L, 1L, 1L, false, false);
        job.setCollectionStartTime(1234L);
        ProfileJob back = new ProfileJob();
        back.fromJson(job.toJson(null, SDF));
        assertEquals(1234L, back.getCollectionStartTime());
        // toJson with a null bundle and a null format must still give PROFILE_ID.
        assertEquals(3L, back.toJson(null, null).getLong("PROFILE_ID"));
    }

    @Test void displayFieldsOfSuccessAndFailure() {
        ADSResourceBundle rb = ADSResourceBundle.getBundle();
        ProfileJob ok = new ProfileJob("o365.profiles.message_trace", 3L, 1L, 1L, false, false);
        ok.completeJob();
        JSONObject json = ok.toJson(rb, SDF);
        assertEquals("Audit data collection for Message trace completed", json.getString("TITLE"));
        assertEquals("contoso.onmicrosoft.com", json.getString("ACCOUNT_NAME"));
        assertEquals(rb.getString("o365.common.text.success"), json.getString("ERROR_MESSAGE"));
        ProfileJob bad = new ProfileJob("o365.profiles.admin_audit_log", 2L, 1L, 1L, false, false);
        // Only the text before the {{action}} markup is expected in ERROR_MESSAGE.
        bad.completeJobWithError("No access.{{action href=x}}Fix it{{/action}}", false);
        json = bad.toJson(rb, SDF);
        assertEquals("Audit data collection for Admin audit log failed", json.getString("TITLE"));
        assertEquals("No access.", json.getString("ERROR_MESSAGE"));
        assertFalse(new ProfileJob("o365.profiles.admin_audit_log", 2L, 1L, 2L, false, false).toJson(rb, SDF).has("ACCOUNT_NAME"));
    }

    @Test void toggleFlipsValueAndFile() throws Exception {
        boolean before = ProfileJob.getShowJob();
        assertEquals(!before, ProfileJob.toggleShowJob());
        assertEquals(!before, new JSONObject(Files.readString(conf.resolve("ExecutionPolicy.json"))).getBoolean("SHOW_PROFILE_JOB"));
        // The second toggle restores the starting value, so other tests see it unchanged.
        assertEquals(before, ProfileJob.toggleShowJob());
    }

    @Test void startAnswersJobsAndGoesOnAfterABadLine() throws Exception {
        new ProfileJob("o365.profiles.atp_mail_detail", 4L, 1L, 1L, false, false);
        new ProfileJob("o365.profiles.atp_mail_detail", 44L, 1L, 1L, true, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Five commands: jobs, malformed JSON, an unknown command, a removal, then jobs again;
        // exactly three are expected to print error lines, and the run must still reach the last
        // command.
        O365Server.run(new BufferedReader(new StringReader("jobs\nprofile {oops\nbogus\nremove-profile 1\njobs\n")), new PrintStream(bytes, true));
        String out = bytes.toString();
        // The [,}] after 4 keeps PROFILE_ID 44 from matching.
        assertTrue(out.matches("(?s).*\"PROFILE_ID\":4[,}].*"), out);
        assertFalse(out.contains("\"PROFILE_ID\":44"), out); // report-triggered: hidden
        assertEquals(3, out.lines().filter(l -> l.startsWith("error: ")).count(), out);
        assertTrue(out.contains("error: unknown command: bogus"), out);
        // The last output line, from the final jobs, must start a JSON object.
        assertTrue(out.lines().reduce((a, b) -> b).get().startsWith("{"), out);
    }
}
