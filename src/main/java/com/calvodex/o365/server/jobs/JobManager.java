package com.calvodex.o365.server.jobs;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the jobs of this run, and says for which modules jobs are shown. */
public class JobManager {
    private static final Set<String> SHOWN_MODULES = Set.of("AUDIT", "REPORTS");
    private static final List<Job> jobs = new CopyOnWriteArrayList<>();

    public static boolean isModuleSupported(String module) {
        return module != null && SHOWN_MODULES.contains(module);
    }

    public static void addJob(Job job) {
        jobs.add(job);
    }

    public static List<Job> getJobs() {
        return List.copyOf(jobs);
    }
}
