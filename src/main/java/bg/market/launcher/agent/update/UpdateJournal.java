package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Keeps a note of the update in hand: its version, the step it has reached and
 * how many times the new version has been started. On the next start this note
 * and the version named by the start file are compared to tell where an
 * interrupted update stands, so it can be carried on or rolled back.
 * <p>
 * Every step is written on its own, atomically, when it is entered.
 */
public final class UpdateJournal {

    /** The name of the journal file. */
    public static final String FILE = "journal.json";

    /** How many starts the new version may use before it is rolled back. */
    public static final int MAX_TRIALS = 2;

    /** In what step the update stands. */
    public enum State {
        /** No update in hand. */
        IDLE,
        /** A new release is known but not downloaded yet. */
        AVAILABLE,
        /** It is being downloaded. */
        DOWNLOADING,
        /** It has been downloaded. */
        DOWNLOADED,
        /** It has been prepared but not applied yet. */
        PREPARED,
        /** Applying was put off. */
        DEFERRED,
        /** Applying is held. */
        HELD,
        /** The switch to the new version is under way. */
        APPLYING,
        /** The start file has been switched to the new version. */
        SWITCHED,
        /** The new version has been started and is checked for health. */
        VERIFYING,
        /** The new version has been accepted. */
        COMMITTED,
        /** A rollback is under way. */
        ROLLING_BACK,
        /** The new version was rolled back. */
        ROLLED_BACK,
        /** Holding a release that cannot go back. */
        HOLDING;

        /** Whether a switch to the new version is in progress. */
        public boolean switching() {
            // These are the three states that recover() treats as an interrupted switch, and the
            // only ones in which giveBackAttempt() will return a start.
            return this == APPLYING || this == SWITCHED || this == VERIFYING;
        }
    }

    /**
     * One note.
     *
     * @param state       the step
     * @param version     the version being updated to
     * @param from        the version that was in place before
     * @param strategy    the chosen way of applying
     * @param attempts    how many times the new version has been started
     * @param since       the moment this step was entered
     * @param committedAt the moment the version was committed
     * @param error       why the update failed, if it did
     */
    public record Entry(State state,
                        String version,
                        String from,
                        ApplyPlanner.Strategy strategy,
                        int attempts,
                        Instant since,
                        Instant committedAt,
                        String error) {

        /** The same, moved to another step. */
        public Entry to(State next, Instant at) {
            // Every move stamps the new step's time and clears the error. committedAt is set only
            // on entering COMMITTED and is otherwise carried over, so an entry moved on from
            // COMMITTED still records when it was committed.
            return new Entry(next, version, from, strategy, attempts, at,
                    next == State.COMMITTED ? at : committedAt, null);
        }

        /** The same, with a reason. */
        public Entry withError(String text) {
            return new Entry(state, version, from, strategy, attempts, since, committedAt, text);
        }

        /** The same, with another count of starts. */
        public Entry withAttempts(int count) {
            return new Entry(state, version, from, strategy, count, since, committedAt, error);
        }

        /** The same, with the chosen way of applying. */
        public Entry withStrategy(ApplyPlanner.Strategy chosen) {
            return new Entry(state, version, from, chosen, attempts, since, committedAt, error);
        }
    }

    /** What the agent is to do after a fresh start. */
    public enum Action {
        /** Start normally; nothing is pending. */
        NORMAL,

        /** Start normally; a prepared update may be applied at boot. */
        NORMAL_MAY_APPLY_AT_BOOT,

        /** The start file already names the new version; this start is its trial. */
        TRIAL_OF_NEW,

        /** The start file still names the old version; start it and try the update later. */
        START_OLD_RETRY_LATER,

        /** Finish a rollback. */
        FINISH_ROLLBACK
    }

    /**
     * What is to be done next, the entry to write (or null) and why.
     */
    public record Recovery(Action action, Entry write, String reason) {}

    private final Path file;
    private final Clock clock;
    private final Consumer<State> pauseHook;

    /** The journal in the given updates folder, with the default clock and hook. */
    public UpdateJournal(Path updatesDir) {
        this(updatesDir.resolve(FILE), UpdateHooks.clock(), UpdateHooks.pauseHook());
    }

    /** A journal with its own file, clock and hook called after each write. */
    public UpdateJournal(Path file, Clock clock, Consumer<State> pauseHook) {
        this.file = file;
        this.clock = clock;
        this.pauseHook = pauseHook;
    }

    /** Where the journal file is. */
    public Path file() {
        return file;
    }

    /** What the journal holds now. A missing or unreadable file reads as empty. */
    public synchronized Optional<Entry> read() {
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            // Any parse failure, or a note with no state, reads as empty. A damaged file therefore
            // leads recover() to a NORMAL start.
            Entry entry = Json.MAPPER.readValue(Files.readString(file, StandardCharsets.UTF_8), Entry.class);
            return entry == null || entry.state() == null ? Optional.empty() : Optional.of(entry);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Writes the note atomically and returns it. */
    public synchronized Entry write(Entry entry) throws IOException {
        // The path is made absolute first, so a bare file name still has a parent folder to
        // create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        AppLayout.writeAtomically(file, Json.MAPPER.writeValueAsString(entry));
        // The hook runs only after the file is in place, with the state just written. If it
        // throws, the write still stands.
        pauseHook.accept(entry.state());
        return entry;
    }

    /** The first note: a new version is available. */
    public Entry start(String version, String from) throws IOException {
        // A new note starts with no strategy and no starts counted.
        return write(new Entry(State.AVAILABLE, version, from, null, 0, clock.instant(), null, null));
    }

    /** Moves the entry in hand to another step. */
    public Entry advance(State next) throws IOException {
        // This needs a note to exist: it throws when the journal is missing or unreadable.
        Entry now = read().orElseThrow(() -> new IllegalStateException("no update in the journal"));
        return write(now.to(next, clock.instant()));
    }

    /**
     * Marks the entry {@link State#APPLYING} with the chosen strategy and counts
     * one more start.
     */
    public Entry applying(ApplyPlanner.Strategy strategy) throws IOException {
        // The start is counted when APPLYING is entered. With MAX_TRIALS 2, this takes attempts
        // from 0 to 1. A stop after the switch then gives a trial at 2, and one more stop means
        // rollback.
        Entry now = read().orElseThrow(() -> new IllegalStateException("no update in the journal"));
        return write(now.to(State.APPLYING, clock.instant())
                .withStrategy(strategy)
                .withAttempts(now.attempts() + 1));
    }

    /**
     * Gives back the last counted start, only if the note still names the same
     * version, is still switching and has a start to give back.
     */
    public synchronized Optional<Entry> giveBackAttempt(String version) throws IOException {
        // The whole read-check-write runs under the journal's lock. The nested read() and write()
        // take the same lock again, which Java allows.
        Entry now = read().orElse(null);
        if (now == null || !Objects.equals(now.version(), version)
                || !now.state().switching() || now.attempts() <= 0) {
            return Optional.empty();
        }
        // The guard above keeps this from ever going below zero.
        return Optional.of(write(now.withAttempts(now.attempts() - 1)));
    }

    /**
     * How to carry on after a stop. {@code pointed} is the version the start
     * file names now, or null.
     */
    public static Recovery recover(Entry entry, String pointed, Instant now) {
        // This writes nothing itself. The caller is to write Recovery.write when it is not null.
        if (entry == null || entry.state() == null) {
            return new Recovery(Action.NORMAL, null, "no journal");
        }
        return switch (entry.state()) {
            case IDLE, AVAILABLE, DOWNLOADING, DOWNLOADED, COMMITTED, ROLLED_BACK ->
                    new Recovery(Action.NORMAL, null, entry.state() + ": nothing switched");
            case PREPARED ->
                    new Recovery(Action.NORMAL_MAY_APPLY_AT_BOOT, null, "prepared, not applied yet");
            // A deferral or hold ends with the stop; the update goes back to PREPARED.
            case DEFERRED, HELD ->
                    new Recovery(Action.NORMAL_MAY_APPLY_AT_BOOT,
                            entry.to(State.PREPARED, now),
                            entry.state() + " ended with the stop - back to PREPARED");
            // A null pointer never equals a set version, so it leads to START_OLD_RETRY_LATER.
            case APPLYING, SWITCHED, VERIFYING ->
            // A switch was interrupted; the version the start file names decides what runs.
            Objects.equals(pointed, entry.version())
                    ? (entry.attempts() >= MAX_TRIALS
                            // Out of trials: roll back.
                            ? new Recovery(Action.FINISH_ROLLBACK, entry.to(State.ROLLING_BACK, now)
                                    .withError("did not come up in " + entry.attempts()
                                            + " starts"),
                                    "the pointer names the new version, " + entry.attempts()
                                            + " starts used - rollback")
                            // This start counts as a trial of the new version.
                            : new Recovery(Action.TRIAL_OF_NEW,
                                    entry.to(State.VERIFYING, now).withAttempts(entry.attempts() + 1),
                                    "the pointer names the new version - this start is its trial"))
                    // The counted start is dropped, so the next switch begins without it. A core
                    // swap (S4) keeps it: the applier counts there how often the new core did not run.
                    : new Recovery(Action.START_OLD_RETRY_LATER,
                            entry.to(State.PREPARED, now).withAttempts(
                                    entry.strategy() == ApplyPlanner.Strategy.S4 ? entry.attempts() : 0),
                            "the pointer still names the old version - back to PREPARED");
            // Nothing is written, so the note stays ROLLING_BACK. Every stop before the rollback
            // is finished asks for FINISH_ROLLBACK again.
            case ROLLING_BACK ->
                    new Recovery(Action.FINISH_ROLLBACK, null, "a rollback was under way - finished now");
            // A release on hold stays as it is: nothing is written and the start is normal.
            case HOLDING ->
                    new Recovery(Action.NORMAL, null,
                            "holding a release that cannot go back - waiting for the vendor");
        };
    }
}
