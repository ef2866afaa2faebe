/*
 * Starts the background threads, then serves a line protocol on standard input and output. main
 * reads ES_ENABLED from the execution policy and passes CommonUtil.initPersistence an H2 file URL
 * built from o365.db.path, whose INIT clause runs schema.sql on connect. It then starts the native
 * execution queue and the alert listener before run reads commands until end of input. execute
 * splits each non-blank line into a command word and an argument, dispatches it to the profile
 * pool, report handler or job list, and returns one answer. After input ends, main waits for both
 * threads to drain before exiting.
 */
package com.calvodex.o365.server;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.json.JSONObject;

/** The start: one command a line from standard input, each answered on standard output. */
public class O365Server {

    public static void main(String[] args) throws Exception {
        // A missing policy file reads as an empty object, so isESEnabled stays false; it is set
        // before any command is read.
        ProductHandler.isESEnabled = ProductHandler.getExecutionPolicy().optBoolean("ES_ENABLED");
        // getAbsolutePath resolves a relative o365.db.path against the working directory, so the
        // URL names a fixed file.
        CommonUtil.initPersistence("jdbc:h2:file:" + new File(ProductHandler.getSetting("o365.db.path")).getAbsolutePath()
                + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        NativeExecutionQueue.getInstance().start();
        AlertListener.getInstance().start();
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        // Both threads are daemons, so without these waits the exit would cut off work still
        // queued by the last commands.
        NativeExecutionQueue.getInstance().waitForCompletion();
        AlertListener.getInstance().waitForCompletion();
        System.exit(0);
    }

    /** Answers each command line; a failing line gets one line "error: <message>". */
    static void run(BufferedReader in, PrintStream out) throws IOException {
        // Ends only at end of input; each line read gets exactly one answer line or is skipped
        // when blank.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                out.println(execute(line.trim()));
            } catch (Exception e) {
                // Some exceptions carry no message; toString then gives at least the exception's
                // class name.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                // Line breaks and the whitespace around them become one space, so "a\n  b" answers
                // as "error: a b" on a single line.
                out.println("error: " + message.replaceAll("\\s*\\R\\s*", " "));
            }
            // Flushed after every answer so a reader on the other end of a pipe sees it at once.
            out.flush();
        }
    }

    private static String execute(String line) throws Exception {
        // The limit of 2 keeps spaces inside the argument: "report {\"a\": 1}" gives "report" and
        // "{\"a\": 1}".
        String[] words = line.split("\\s+", 2);
        // A command without an argument gets "", which new JSONObject rejects for the JSON
        // commands, giving an error line.
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "profile":
                new ProfilesTaskPool().addProfileToQueue(ProfileHandler.getProfileRequest(new JSONObject(arg)));
                return "queued";
            case "management-profile":
                new ProfilesTaskPool().addManagementProfileToQueue(ProfileHandler.getManagementProfileRequest(new JSONObject(arg)));
                return "queued";
            case "remove-profile":
                // An empty argument splits into one empty string, so "remove-profile" alone hits
                // the usage error.
                String[] ids = arg.split("\\s+");
                if (ids.length != 2) {
                    throw new IllegalArgumentException("usage: remove-profile <profileId> <accountId>");
                }
                // A non-numeric id throws NumberFormatException, which run turns into an error
                // line.
                ProfilesTaskPool.removeProfile(Long.valueOf(ids[0]), Long.valueOf(ids[1]));
                return "removed";
            case "remove-all-profiles":
                ProfilesTaskPool.removeAllProfiles();
                return "removed";
            case "report":
                ReportHandler.runReport(new JSONObject(arg));
                return "queued";
            case "jobs":
                return jobs();
            case "toggle-show-job":
                return String.valueOf(ProfileJob.toggleShowJob());
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    /** One JSON line per shown job; profile jobs only while SHOW_PROFILE_JOB is on. */
    private static String jobs() {
        ADSResourceBundle rb = ADSResourceBundle.getBundle();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A job is dropped when hidden, and a ProfileJob also while getShowJob is false; other job
        // types ignore that switch.
        String answer = JobManager.getJobs().stream().filter(job -> !job.isHidden() && !(job instanceof ProfileJob && !ProfileJob.getShowJob()))
                .map(job -> job.toJson(rb, sdf).toString()).collect(Collectors.joining("\n"));
        // No shown jobs joins to "", which is answered as "no jobs".
        return answer.isEmpty() ? "no jobs" : answer;
    }
}
