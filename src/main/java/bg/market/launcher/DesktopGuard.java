package bg.market.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

/**
 * Guards the cold start of a till program version other than the installed one.
 *
 * <ul>
 *   <li>A version that does not write {@code desktop-ok} is started without being watched.</li>
 *   <li>A watched version gets {@link #WAIT} to write its {@code desktop-ok} marker.</li>
 *   <li>A version that fails gets a {@code desktop-failed} marker and is not started again;
 *       the newest earlier version that came up before, or the installed one, is started
 *       instead.</li>
 * </ul>
 */
final class DesktopGuard {

    /** How long a new version gets to write its {@code desktop-ok} marker. */
    static final Duration WAIT = Duration.ofSeconds(60);

    /** How often the marker and the process are checked while waiting. */
    static final Duration POLL = Duration.ofMillis(250);

    /** The class whose presence in a jar means that version writes {@code desktop-ok}. */
    static final String DESKTOP_OK_CLASS = "bg/market/desktop/update/DesktopOk.class";

    private final Path handoverDir;
    private final Starter starter;
    private final Sleeper sleeper;
    private final Clock clock;
    private final Duration wait;
    private final BiConsumer<String, String> report;
    /**
     * This can be replaced so that checking a jar does not require opening it.
     */
    private final Predicate<Path> writesOk;

    /** A jar that could be started, with its version ({@code null} for the installed one). */
    record Candidate(String version, Path jar) {
    }

    /** A till program that was started. */
    interface Started {
        /** Is the process still running? */
        boolean alive();

        /** Ends the process. */
        void end();
    }

    @FunctionalInterface
    interface Starter {
        Started start(Path jar) throws IOException;
    }

    @FunctionalInterface
    interface Sleeper {
        void sleep(Duration pause) throws InterruptedException;
    }

    /**
     * started is the jar actually started. waited means the watch loop ran. fellBack means a jar
     * other than the chosen one was started.
     */
    record Result(Path started, String version, boolean waited, boolean fellBack,
                  String reason) {
    }

    /** Uses {@link #writesDesktopOk} to tell whether a jar writes {@code desktop-ok}. */
    DesktopGuard(Path handoverDir, Starter starter, Sleeper sleeper,
                 Clock clock, Duration wait, BiConsumer<String, String> report) {
        this(handoverDir, starter, sleeper, clock, wait, report,
                DesktopGuard::writesDesktopOk);
    }

    DesktopGuard(Path handoverDir, Starter starter, Sleeper sleeper,
                 Clock clock, Duration wait, BiConsumer<String, String> report,
                 Predicate<Path> writesOk) {
        this.handoverDir = handoverDir;
        this.starter = starter;
        this.sleeper = sleeper;
        this.clock = clock;
        this.wait = wait;
        this.report = report;
        this.writesOk = writesOk;
    }

    /** Does this jar contain the {@code DesktopOk} class, either plainly or under
     *  {@code BOOT-INF/classes/}? */
    static boolean writesDesktopOk(Path jar) {
        // A file that is not a zip throws ZipException, an IOException, and so counts as not
        // writing the marker; it is then started unwatched.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry(DESKTOP_OK_CLASS) != null
                    || zip.getEntry("BOOT-INF/classes/" + DESKTOP_OK_CLASS) != null;
        } catch (IOException | RuntimeException e) {
            return false;   // an unreadable jar counts as one that does not write it
        }
    }

    /** The version is part of a file name, so everything but letters, digits,
     *  dots, underscores and dashes is replaced. */
    static String safe(String version) {
        // For example, "1.2+b/4" becomes "1.2_b_4". Versions that differ only in replaced
        // characters share the same markers.
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static Path okMarker(Path handover, String version) {
        return handover.resolve("desktop-ok-" + safe(version) + ".txt");
    }

    static Path failedMarker(Path handover, String version) {
        return handover.resolve("desktop-failed-" + safe(version) + ".txt");
    }

    /**
     * Starts the chosen version, watching it if needed, and falls back to an
     * earlier one if it fails.
     *
     * @param chosen    the version chosen to start
     * @param earlier   earlier versions to fall back to, in order of preference
     * @param installed the installed till, the last fallback
     */
    Result start(Candidate chosen, List<Candidate> earlier,
                 Candidate installed) throws IOException {
        // The installed till, or no version: nothing to watch.
        if (chosen.version() == null || chosen.jar().equals(installed.jar())) {
            starter.start(chosen.jar());
            return new Result(chosen.jar(), chosen.version(), false, false,
                    "the installed till");
        }

        // Failed before on this till: fall back straight away.
        if (Files.exists(failedMarker(handoverDir, chosen.version()))) {
            // The failed marker is checked before the ok marker, so a version that has both
            // markers falls back.
            Candidate before = before(chosen, earlier, installed);
            starter.start(before.jar());
            return new Result(before.jar(), before.version(), false, true,
                    "version " + chosen.version() + " is marked failed on this till");
        }

        // Came up before on this till: no need to watch it.
        if (Files.exists(okMarker(handoverDir, chosen.version()))) {
            starter.start(chosen.jar());
            return new Result(chosen.jar(), chosen.version(), false, false,
                    "came up here before");
        }

        // A version that never writes the marker cannot be watched.
        if (!writesOk.test(chosen.jar())) {
            starter.start(chosen.jar());
            return new Result(chosen.jar(), chosen.version(), false, false,
                    "a till that does not write desktop-ok - not watched");
        }

        Started till = starter.start(chosen.jar());
        // The deadline comes from the injected clock. A start at 10:00:00 with a 60 s wait gives
        // up at the first check at or after 10:01:00.
        Instant deadline = clock.instant().plus(wait);
        String reason = null;
        while (true) {
            // The marker is checked before the process, so one that wrote it
            // and then ended still counts as having come up.
            if (Files.exists(okMarker(handoverDir, chosen.version()))) {
                return new Result(chosen.jar(), chosen.version(), true, false,
                        "came up");
            }
            if (!till.alive()) {
                reason = "the till program of version " + chosen.version()
                        + " ended before its login screen";
                break;
            }
            if (!clock.instant().isBefore(deadline)) {
                reason = "the till program of version " + chosen.version()
                        + " showed no login screen within " + wait.toSeconds() + " s";
                break;
            }
            try {
                sleeper.sleep(POLL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt, the process is left running and no failed marker is written, so
                // the next start watches this version again.
                return new Result(chosen.jar(), chosen.version(), true, false,
                        "interrupted");
            }
        }

        // One last look: the marker may have appeared just now.
        if (Files.exists(okMarker(handoverDir, chosen.version()))) {
            return new Result(chosen.jar(), chosen.version(), true, false, "came up");
        }
        if (till.alive()) {
            till.end();
        }
        // The marker is written before the fallback starts, so the next start goes straight to the
        // fallback even if this one fails too.
        markFailed(chosen.version(), reason);
        Candidate before = before(chosen, earlier, installed);
        try {
            report.accept("DESKTOP_COLD_START_FAILED", reason
                    + " - started "
                    + (before.version() == null ? "the installed till" : before.version())
                    + " instead.");
        } catch (RuntimeException ignored) {
            // a failed report must not keep the fallback from starting
        }
        // The fallback is started unwatched. An IOException from the starter propagates after the
        // failed marker has been written.
        starter.start(before.jar());
        return new Result(before.jar(), before.version(), true, true, reason);
    }

    /** The first earlier version that came up on this till and is not marked
     *  failed, or the installed till if there is none. */
    private Candidate before(Candidate chosen, List<Candidate> earlier,
                             Candidate installed) {
        for (Candidate step : earlier) {
            // Null versions and the chosen version are skipped. A step qualifies only with an ok
            // marker and no failed marker, taken in list order.
            if (step.version() != null && !step.version().equals(chosen.version())
                    && Files.exists(okMarker(handoverDir, step.version()))
                    && !Files.exists(failedMarker(handoverDir, step.version()))) {
                return step;
            }
        }
        return installed;
    }

    private void markFailed(String version, String reason) {
        try {
            // The handover directory may not exist yet.
            Files.createDirectories(handoverDir);
            Path target = failedMarker(handoverDir, version);
            // Written to a temporary file and moved, so no half-written marker is ever seen.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temp, clock.instant() + " launcher cold-start guard: "
                    + reason + System.lineSeparator(), StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets a repeat failure overwrite the marker. If the atomic move is
            // refused, the version stays unmarked and is watched again next time.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A marker that could not be written is only logged; the fallback still starts.
            Launcher.log("desktop-failed-" + version
                    + " could not be written: " + e.getMessage());
        }
    }
}
