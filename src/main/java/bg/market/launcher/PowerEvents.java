package bg.market.launcher;

import bg.market.launcher.agent.AppLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Records in {@code power.properties} when the launcher started and pulsed, and when the
 * computer woke up or shut down, so that the times it was off or asleep can be told
 * afterwards.
 *
 * <p>A gap between two pulses is told apart from a clock that was set by comparing it
 * with the monotonic time that passed - see {@link #pulse()}.
 */
final class PowerEvents {

    /** A gap between two pulses longer than this counts as a sleep or a clock jump. */
    static final Duration GAP = Duration.ofMinutes(5);

    /**
     * At 1 minute, ordinary pulses stay well under GAP.
     */
    private static final Duration PULSE = Duration.ofMinutes(1);

    private final Path file;
    private final Clock clock;
    private final LongSupplier monotonic;
    private ScheduledExecutorService pulses;
    /**
     * Volatile because the pulse thread writes these fields and the wake handling reads them from
     * another thread.
     */
    private volatile Instant lastPulse;
    private volatile long lastPulseNanos;
    private volatile Consumer<Duration> onWake = gap -> {};

    PowerEvents(Path agentDir, Clock clock) {
        this(agentDir, clock, System::nanoTime);
    }

    PowerEvents(Path agentDir, Clock clock, LongSupplier monotonic) {
        this.file = agentDir.resolve("power.properties");
        this.clock = clock;
        this.monotonic = monotonic;
    }

    /**
     * At start: records the start and returns how long the launcher was not running since
     * its last pulse, or {@code null} when that is not known.
     */
    Duration started() {
        Properties values = read();
        Instant now = clock.instant();
        // Null when no pulse was ever recorded or the value is not a timestamp.
        Duration away = parse(values.getProperty("lastPulse"))
                .map(last -> Duration.between(last, now))
                .orElse(null);
        values.setProperty("lastStart", now.toString());
        // A negative time means the clock is now behind the last pulse, so it is not reported.
        if (away == null || away.isNegative()) {
            values.remove("lastStartAwayMinutes");
        } else {
            // Rounded down to whole minutes, so 90 s is recorded as 1.
            values.setProperty("lastStartAwayMinutes", String.valueOf(away.toMinutes()));
            Launcher.log("The launcher was not running for " + describe(away) + " before this start.");
        }
        // The start counts as a pulse, so the next start measures from here.
        values.setProperty("lastPulse", now.toString());
        lastPulse = now;
        // The monotonic reading only means something against later readings in this JVM, so it is
        // never written to the file.
        lastPulseNanos = monotonic.getAsLong();
        write(values);
        return away;
    }

    /** Who is told how long the computer was asleep when it wakes; {@code null} tells no one. */
    void onWake(Consumer<Duration> listener) {
        this.onWake = listener == null ? gap -> {} : listener;
    }

    /** The computer woke up; {@code source} says what reported it. */
    void resumed(String source) {
        Duration asleep;
        synchronized (this) {
            Instant now = clock.instant();
            Instant before = lastPulse;
            // Null when there was no pulse yet or the clock is behind it.
            asleep = before == null || before.isAfter(now) ? null : Duration.between(before, now);
            Duration ran = before == null ? null : Duration.ofNanos(monotonic.getAsLong() - lastPulseNanos);
            // The monotonic time since the last pulse is taken instead when it is over GAP and
            // shorter than the time on the clock.
            if (asleep != null && ran != null && ran.compareTo(GAP) > 0 && ran.compareTo(asleep) < 0) {
                // For example, 60 min on the clock but 20 min monotonic gives 20 min. With only 3 min
                // monotonic, the clock's 60 min stands.
                asleep = ran;
            }
            Properties values = read();
            values.setProperty("lastWake", now.toString());
            values.setProperty("lastWakeSource", source);
            // The wake counts as a pulse, so the next pulse does not report the same sleep again.
            values.setProperty("lastPulse", now.toString());
            lastPulse = now;
            lastPulseNanos = monotonic.getAsLong();
            // Written before the listener runs, so a failing listener cannot lose the record.
            write(values);
        }
        Launcher.log("The computer woke up (" + source + ").");
        try {
            // The listener may get null when the time asleep is not known.
            onWake.accept(asleep);
        } catch (RuntimeException e) {
            // A failing listener must not break the wake handling.
            Launcher.log("wake: " + e.getMessage());
        }
    }

    /** Records that the computer is shutting down. */
    synchronized void shuttingDown() {
        Properties values = read();
        values.setProperty("lastShutdown", clock.instant().toString());
        write(values);
    }

    /**
     * Records a pulse and returns the time on the clock since the previous one when it is
     * longer than {@link #GAP} either way, otherwise zero. A forward gap during which the
     * monotonic time also ran longer than {@link #GAP} is recorded as a wake; anything else
     * as a clock jump.
     */
    synchronized Duration pulse() {
        Instant now = clock.instant();
        long nanos = monotonic.getAsLong();
        Instant previous = lastPulse;
        long previousNanos = lastPulseNanos;
        // With no previous pulse the gap is zero, so the first pulse never reports.
        Duration gap = previous == null ? Duration.ZERO : Duration.between(previous, now);
        Properties values = read();
        // Recorded even when a gap is found, so each gap is reported once.
        values.setProperty("lastPulse", now.toString());
        lastPulse = now;
        lastPulseNanos = nanos;
        // abs makes a clock set back by more than 5 minutes count too.
        if (gap.abs().compareTo(GAP) > 0) {
            Duration ran = previous == null ? Duration.ZERO : Duration.ofNanos(nanos - previousNanos);
            // 30 min on both the clock and the monotonic time is recorded as a wake, but onWake is
            // not called. 30 min on the clock with 1 min monotonic is a clock jump.
            if (!gap.isNegative() && ran.compareTo(GAP) > 0) {
                values.setProperty("lastWake", now.toString());
                values.setProperty("lastWakeSource", "a gap of " + describe(gap) + " between two pulses");
                Launcher.log("A gap of " + describe(gap) + " between two pulses (the computer slept?)"
                        + " - not taken for a wake.");
            } else {
                values.setProperty("lastClockJump", now.toString());
                // Negative when the clock was set back.
                values.setProperty("lastClockJumpMinutes", String.valueOf(gap.toMinutes()));
                Launcher.log("The clock was set by " + gap.toMinutes() + " min between two pulses"
                        + " - not a sleep.");
            }
            write(values);
            return gap;
        }
        write(values);
        return Duration.ZERO;
    }

    /** Records a pulse without looking at the gap. */
    void mark() {
        Instant now = clock.instant();
        Properties values = read();
        values.setProperty("lastPulse", now.toString());
        lastPulse = now;
        lastPulseNanos = monotonic.getAsLong();
        write(values);
    }

    /** Records a pulse now and then runs {@link #pulse()} every minute. */
    void startPulses() {
        // Sets the baseline now, so the first scheduled pulse measures from here.
        mark();
        pulses = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "power-pulse");
            // A daemon thread, so the pulses never keep the JVM running.
            t.setDaemon(true);
            return t;
        });
        // The first pulse comes after 1 minute, and each later one 1 minute after the previous one
        // ends.
        pulses.scheduleWithFixedDelay(() -> {
            try {
                pulse();
            } catch (RuntimeException e) {
                // A failed pulse must not stop the next ones.
                Launcher.log("power pulse: " + e.getMessage());
            }
        }, PULSE.toSeconds(), PULSE.toSeconds(), TimeUnit.SECONDS);
    }

    /** Stops the pulses. */
    void stop() {
        if (pulses != null) {
            pulses.shutdownNow();
        }
    }

    /**
     * Read again each time, so keys written by the other methods are kept when one value changes.
     */
    Properties read() {
        Properties values = new Properties();
        if (Files.isRegularFile(file)) {
            try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                values.load(in);
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file counts as empty.
            }
        }
        return values;
    }

    private void write(Properties values) {
        try {
            Files.createDirectories(file.getParent());
            StringWriter text = new StringWriter();
            values.store(text, "Written by the launcher - when the computer was off, asleep or woke (see PowerEvents)");
            AppLayout.writeAtomically(file, text.toString());
        } catch (IOException e) {
            Launcher.log("cannot write " + file + ": " + e.getMessage());
        }
    }

    private static Optional<Instant> parse(String text) {
        try {
            // Surrounding whitespace is ignored.
            return text == null ? Optional.empty() : Optional.of(Instant.parse(text.trim()));
        } catch (RuntimeException e) {
            // Not a timestamp: treated as missing.
            return Optional.empty();
        }
    }

    /** Minutes, or hours and minutes from two hours on: "40 min", "21 h 54 min". */
    static String describe(Duration duration) {
        long minutes = duration.toMinutes();
        // 119 min gives "119 min", 120 gives "2 h 0 min", and 1314 gives "21 h 54 min".
        return minutes >= 120 ? minutes / 60 + " h " + minutes % 60 + " min" : minutes + " min";
    }
}
