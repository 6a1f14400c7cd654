package bg.market.launcher;

import bg.market.launcher.agent.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Watches a till process from a separate JVM. When the till exits, a {@code hs_err_pid<pid>.log}
 * in the crash folder means the JVM crashed: the crash is reported to the agent and the till is
 * started again, unless it crashed too often within {@link #WINDOW}. Old crash files are tidied afterwards.
 */
public final class TillWatch {

    /** More crashes than this within {@link #WINDOW} and the till is not started again. */
    static final int MAX_CRASHES = 3;

    /** Time window in which crashes are counted. */
    static final Duration WINDOW = Duration.ofMinutes(10);

    /** Pause before starting the till again. */
    static final Duration BEFORE_RESTART = Duration.ofSeconds(3);

    /** How much of a crash file is sent with the report. */
    static final int MAX_REPORT_CHARS = 19_000;

    /** Crash files kept: at most this many, and none older than {@link #KEEP}. */
    static final int KEEP_FILES = 20;
    static final Duration KEEP = Duration.ofDays(30);

    /** Size above which {@code till-watch.log} is emptied. */
    static final long MAX_LOG_BYTES = 256 * 1024;

    /** Issue type sent to the agent. */
    static final String ISSUE_TYPE = "CRASH";

    /** What to do after the till exited. */
    enum Decision { CLOSED, RESTART, GIVE_UP }

    private TillWatch() {}

    /** The {@code crash} folder inside the given folder. */
    static Path crashDir(Path handoverDir) {
        return handoverDir.resolve("crash");
    }

    /** The JVM crash file of the given process. */
    static Path crashFile(Path crashDir, long pid) {
        return crashDir.resolve("hs_err_pid" + pid + ".log");
    }

    /** JVM argument that writes crash files into the crash folder. */
    static String errorFileArg(Path crashDir) {
        // The JVM expands %p to the process id, so the file name matches crashFile for that pid.
        // The path is absolute, so the till's working folder does not matter.
        return "-XX:ErrorFile=" + crashDir.toAbsolutePath().resolve("hs_err_pid%p.log");
    }

    /** The watcher's log in the same folder. */
    static Path logFile(Path crashDir) {
        return crashDir.resolve("till-watch.log");
    }

    // ---- Decisions ---------------------------------------------------------------------

    /**
     * No crash file for the process means it was closed normally; otherwise it is restarted unless
     * there were more than {@link #MAX_CRASHES} crashes within {@link #WINDOW}.
     */
    static Decision decide(Path crashDir, long crashedPid, Instant now) throws IOException {
        // A crash file for this exact pid is the only crash signal; the exit code is not looked
        // at.
        if (!Files.exists(crashFile(crashDir, crashedPid))) return Decision.CLOSED;
        // The count includes the current crash file when it is recent. With MAX_CRASHES 3, the
        // first three crashes within WINDOW restart and the fourth gives up.
        return recentCrashes(crashDir, now) > MAX_CRASHES ? Decision.GIVE_UP : Decision.RESTART;
    }

    /** Number of crash files modified within {@link #WINDOW} before {@code now}. */
    static long recentCrashes(Path crashDir, Instant now) throws IOException {
        Instant since = now.minus(WINDOW);
        try (Stream<Path> files = crashFiles(crashDir)) {
            // Strictly after: a file exactly WINDOW old does not count. Unreadable files read as
            // the epoch, so they never count.
            return files.filter(f -> modified(f).isAfter(since)).count();
        }
    }

    /**
     * The command that starts the till again: {@code javaw}, every {@code launcher.*} system property
     * except {@code launcher.core.*} and {@code launcher.boot.*}, and {@code -jar} with the given jar.
     */
    static List<String> relaunchCommand(Path javaw, Path corePath, Properties systemProperties) {
        List<String> command = new ArrayList<>();
        command.add(javaw.toString());
        // Sorted, so the relaunch arguments come out in the same order every time.
        Map<String, String> toCopy = new TreeMap<>();
        for (String name : systemProperties.stringPropertyNames()) {
            if (name.startsWith("launcher.")
                    && !name.startsWith("launcher.core.")
                    && !name.startsWith("launcher.boot.")) {
                toCopy.put(name, systemProperties.getProperty(name));
            }
        }
        // Each property is a single list element, so values with spaces need no quoting.
        toCopy.forEach((k, v) -> command.add("-D" + k + "=" + v));
        command.add("-jar");
        command.add(corePath.toString());
        return command;
    }

    /** The command that starts {@link TillWatch} from the launcher's class path. */
    static List<String> watcherCommand(Path java, String classpath, long crashedPid, Path crashDir,
                                       int agentPort, List<String> relaunch) {
        // The order must match main: pid, crash folder, agent port, "--", then the relaunch
        // command.
        List<String> command = new ArrayList<>(List.of(
                java.toString(),
                // The watcher only waits, so it runs with a small heap and a light JVM setup.
                "-Xmx16m", "-XX:+UseSerialGC", "-XX:TieredStopAtLevel=1",
                "-cp", classpath, TillWatch.class.getName(),
                Long.toString(crashedPid), crashDir.toAbsolutePath().toString(), Integer.toString(agentPort),
                "--"));
        command.addAll(relaunch);
        return command;
    }

    // ---- Execution ---------------------------------------------------------------------

    /** Arguments: till pid, crash folder, agent port, {@code --}, then the relaunch command. */
    public static void main(String[] args) throws Exception {
        // Fewer than four arguments, or a non-numeric pid or port, throws before anything is
        // watched.
        long crashedPid = Long.parseLong(args[0]);
        Path crashDir = Path.of(args[1]);
        int agentPort = Integer.parseInt(args[2]);
        // args[3] is the "--" separator and is skipped; the relaunch command starts at index 4.
        List<String> relaunch = List.of(args).subList(4, args.length);

        // Empty when the till has already exited; the decision is then made at once.
        Optional<ProcessHandle> target = ProcessHandle.of(crashedPid);
        log("watching till " + crashedPid);
        target.ifPresent(handle -> handle.onExit().join());

        Decision decision = decide(crashDir, crashedPid, Instant.now());
        act(decision, crashDir, crashedPid, relaunch,
                (type, message, stack) -> report(agentPort, type, message, stack),
                cmd -> new ProcessBuilder(cmd).start());
        // Tidied only after acting, so the current crash file is counted and reported before old
        // files are deleted.
        tidy(crashDir, Instant.now());
    }

    /**
     * Carries out the decision.
     *
     * @param reporter sends the crash report
     * @param runner starts the relaunch command
     */
    static void act(Decision decision, Path crashDir, long crashedPid, List<String> relaunch,
                    Reporter reporter, Runner runner) throws IOException, InterruptedException {
        Path file = crashFile(crashDir, crashedPid);
        switch (decision) {
            case CLOSED -> log("till " + crashedPid + " was closed - nothing to do");
            case RESTART -> {
                log("till " + crashedPid + " crashed (" + file + ") - starting it again");
                // Sent before the pause and restart. In main, report failures are only logged, so
                // they cannot stop the restart.
                reporter.report(ISSUE_TYPE,
                        "\u041a\u0430\u0441\u0430\u0442\u0430 \u0441\u043f\u0440\u044f \u043e\u0442 \u0441\u0440\u0438\u0432 \u043d\u0430 Java (" + file.getFileName()
                                + ") \u0438 \u0435 \u043f\u0443\u0441\u043d\u0430\u0442\u0430 \u043e\u0442\u043d\u043e\u0432\u043e.", head(file));
                // Blocks the watcher thread; an interrupt here propagates and the till is not
                // started.
                Thread.sleep(BEFORE_RESTART.toMillis());
                // Only starts the process; the watcher neither waits for the new till nor watches
                // it.
                runner.run(relaunch);
            }
            case GIVE_UP -> {
                // Counted again for the message, so it can differ from the count decide used.
                long crashes = recentCrashes(crashDir, Instant.now());
                log("till " + crashedPid + " crashed (" + file + ") - " + crashes + " crashes within "
                        + WINDOW.toMinutes() + " minutes, not started again");
                reporter.report(ISSUE_TYPE,
                        "\u041a\u0430\u0441\u0430\u0442\u0430 \u0441\u043f\u0440\u044f \u043e\u0442 \u0441\u0440\u0438\u0432 \u043d\u0430 Java (" + file.getFileName() + ") - " + crashes
                                + " \u043f\u044a\u0442\u0438 \u0437\u0430 " + WINDOW.toMinutes()
                                + " \u043c\u0438\u043d\u0443\u0442\u0438, \u043d\u0435 \u0435 \u043f\u0443\u0441\u043d\u0430\u0442\u0430 \u043e\u0442\u043d\u043e\u0432\u043e.",
                        head(file));
            }
        }
    }

    /** The start of a crash file, at most {@link #MAX_REPORT_CHARS} characters; empty if unreadable. */
    static String head(Path file) {
        try {
            // ISO-8859-1 maps every byte to one character, so malformed bytes never fail the read.
            // The whole file is read before truncating.
            String text = Files.readString(file, java.nio.charset.StandardCharsets.ISO_8859_1);
            // Characters equal bytes here, so this keeps at most the first 19,000 bytes.
            return text.length() > MAX_REPORT_CHARS ? text.substring(0, MAX_REPORT_CHARS) : text;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Keeps the newest {@link #KEEP_FILES} crash files not older than {@link #KEEP}, and empties
     * {@code till-watch.log} once it grows past {@link #MAX_LOG_BYTES}. Failures are only logged.
     */
    static void tidy(Path crashDir, Instant now) {
        try (Stream<Path> files = crashFiles(crashDir)) {
            List<Path> newestFirst = files
                    .sorted(Comparator.comparing(TillWatch::modified).reversed())
                    .toList();
            for (int i = 0; i < newestFirst.size(); i++) {
                Path file = newestFirst.get(i);
                boolean overCount = i >= KEEP_FILES;
                // Age is checked on its own: a file among the newest 20 still goes if older than
                // 30 days. Unreadable files read as the epoch and are deleted.
                boolean overAge = modified(file).isBefore(now.minus(KEEP));
                if (overCount || overAge) Files.deleteIfExists(file);
            }
            Path log = logFile(crashDir);
            // Emptied, not rotated, so all earlier lines are lost.
            if (Files.exists(log) && Files.size(log) > MAX_LOG_BYTES) Files.writeString(log, "");
        } catch (IOException | RuntimeException e) {
            log("crash files not tidied: " + e.getMessage());
        }
    }

    private static Stream<Path> crashFiles(Path crashDir) throws IOException {
        // A missing crash folder means no crash files, not an error.
        if (!Files.isDirectory(crashDir)) return Stream.empty();
        // The stream holds the directory open; every caller closes it with try-with-resources.
        return Files.list(crashDir).filter(f -> {
            String name = f.getFileName().toString();
            return name.startsWith("hs_err_pid") && name.endsWith(".log");
        });
    }

    private static Instant modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            return FileTime.fromMillis(0).toInstant(); // Unreadable files count as the oldest.
        }
    }

    /** Posts the issue to the local agent; failures are only logged. */
    private static void report(int agentPort, String type, String message, String stackTrace) {
        try {
            Map<String, String> body = new LinkedHashMap<>();
            body.put("type", type);
            body.put("message", message);
            body.put("stackTrace", stackTrace);
            // A new client per report. The 2 s connect and 5 s request timeouts keep a dead agent
            // from stalling the watcher.
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
                    .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/agent/issue"))
                                    .timeout(Duration.ofSeconds(5))
                                    .header("Content-Type", "application/json")
                                    .POST(HttpRequest.BodyPublishers.ofString(
                                            Json.MAPPER.writeValueAsString(body)))
                                    .build(),
                            HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            log("the report could not reach the agent: " + e.getMessage());
        }
    }

    private static void log(String message) {
        System.out.println(Instant.now() + " [till-watch] " + message);
    }

    // ---- Interfaces --------------------------------------------------------------------

    @FunctionalInterface
    interface Reporter {
        void report(String type, String message, String stackTrace);
    }

    @FunctionalInterface
    interface Runner {
        /**
         * An IOException from starting the till propagates out of act and main, and tidy is then
         * skipped.
         */
        void run(List<String> command) throws IOException;
    }
}
