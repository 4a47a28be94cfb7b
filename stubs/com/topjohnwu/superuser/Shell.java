// Stands in for libsu's Shell (com.topjohnwu.superuser): runs jobs in this machine's sh as the current user; root only if that user is root.
package com.topjohnwu.superuser;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Shell {
    private static final int FLAG_REDIRECT_STDERR = 8;
    private static Shell cached;

    private final ReentrantLock running = new ReentrantLock();
    private final boolean root;
    private volatile boolean closed;

    /**
     * Only sh as the current user is started here, unlike libsu, which tries su first to get a
     * root shell.
     */
    private Shell() {
        List<String> output = new ArrayList<>();
        root = run(output, Collections.singletonList("id -u")) && output.contains("0");
    }

    public static synchronized Shell getShell() {
        if (cached == null || !cached.isAlive())
            cached = new Shell();
        return cached;
    }

    public static synchronized Shell getCachedShell() {
        return cached;
    }

    public static boolean rootAccess() {
        return getShell().root;
    }

    public boolean isAlive() {
        return !closed;
    }

    /** Waits up to the given time for a running job, then closes this shell. */
    public void waitAndClose(long timeout, TimeUnit unit) throws InterruptedException {
        if (running.tryLock(timeout, unit))
            running.unlock();
        closed = true;
        synchronized (Shell.class) {
            if (cached == this)
                cached = null;
        }
    }

    public Job newJob() {
        return new Job();
    }

    /** Runs the commands in one sh process, killed after the configured timeout; true when it exits with 0. */
    private boolean run(List<String> output, List<String> commands) {
        running.lock();
        File out = null;
        try {
            out = File.createTempFile("shell", ".out");
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", TextUtils.join("\n", commands)).redirectOutput(out);
            if ((Config.flags & FLAG_REDIRECT_STDERR) != 0)
                builder.redirectErrorStream(true);
            else
                builder.redirectError(new File("/dev/null"));
            Process process = builder.start();
            if (!process.waitFor(Config.timeout, TimeUnit.SECONDS)) {
                process.destroy();
                return false;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(out))) {
                for (String line; (line = reader.readLine()) != null; )
                    output.add(line);
            }
            if (Config.verbose)
                Log.d("Shell", commands + " -> " + output);
            return process.exitValue() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        } finally {
            if (out != null)
                out.delete();
            running.unlock();
        }
    }

    public class Job {
        private final List<String> commands = new ArrayList<>();

        public Job add(String... commands) {
            Collections.addAll(this.commands, commands);
            return this;
        }

        /**
         * A boolean here, unlike libsu's exec, which returns a Result.
         */
        public boolean exec() {
            return run(new ArrayList<>(), commands);
        }
    }

    public static class Config {
        private static int flags;
        private static boolean verbose;
        private static long timeout = 20;

        public static void setFlags(int flags) {
            Config.flags = flags;
        }

        public static void verboseLogging(boolean verbose) {
            Config.verbose = verbose;
        }

        /** Seconds a job may run before it is killed. */
        public static void setTimeout(long timeout) {
            Config.timeout = timeout;
        }
    }
}
