package bg.market.launcher.agent;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The licence module's "now".
 *
 * <p>It never goes back past the latest time it has seen: the machine's clock
 * is used only when it is ahead of the stored mark, and a time issued by the
 * server wins when it is ahead of both.
 *
 * <p>The mark is read and written through the given supplier and consumer, so
 * it survives restarts. Writes are throttled to hourly steps.
 */
final class LicenceClock {

    /** How far the machine clock must pass the mark before it is persisted again. */
    static final Duration STEP = Duration.ofHours(1);

    private final Clock clock;
    private final Supplier<Instant> read;
    private final Consumer<Instant> write;
    private Instant seen;               // null = no mark known
    private boolean loaded;

    LicenceClock(Clock clock, Supplier<Instant> read, Consumer<Instant> write) {
        this.clock = clock;
        this.read = read;
        this.write = write;
    }

    /**
     * The latest of the machine clock, the mark and issuedAt. issuedAt may be null, and it is
     * never stored here.
     */
    synchronized Instant now(Instant issuedAt) {
        Instant computer = clock.instant();
        Instant latest = seen();
        // Example: mark at 10:00, clock at 10:59 gives no write and returns 10:59. At 11:01 the
        // clock becomes the new mark.
        if (latest == null || computer.isAfter(latest.plus(STEP))) {
            // Persist a new mark before it is used.
            write.accept(computer);
            seen = computer;
            latest = computer;
        }
        // A clock set back returns the mark instead.
        Instant now = computer.isAfter(latest) ? computer : latest;
        return issuedAt != null && issuedAt.isAfter(now) ? issuedAt : now;
    }

    /** Takes the time the server issued as the new mark. */
    synchronized void heardServer(Instant issuedAt) {
        seen = issuedAt;
        // The server time is kept in memory only. It is persisted once the machine clock passes it
        // by more than STEP.
        loaded = true;              // no need to read the stored mark any more
    }

    private Instant seen() {
        if (!loaded) {
            // A null from read makes the next now() write the machine clock at once.
            seen = read.get();
            loaded = true;
        }
        return seen;
    }
}
