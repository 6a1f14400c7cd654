package bg.market.launcher;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Keeps the services running: while they are neither alive nor paused, it starts them again with a
 * growing backoff (at once, then 10 s, 30 s, 1 min, 2 min and from then on 5 min). The backoff is
 * reset once the services have stayed up for {@link #HEALTHY_AGAIN} after a restart.
 */
final class Supervisor {

    /** Wait before each restart attempt, indexed by the number of recent failures. */
    static final java.util.List<Duration> BACKOFF =
            java.util.List.of(Duration.ZERO, Duration.ofSeconds(10), Duration.ofSeconds(30),
                    Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(5));

    /** Poll cycle. */
    static final Duration CHECK = Duration.ofSeconds(2);

    /** How long the services have to stay up after a restart before the failure count is reset. */
    static final Duration HEALTHY_AGAIN = Duration.ofMinutes(10);

    /** What the supervisor watches and restarts. */
    interface Target {
        /** Whether the services are running. */
        boolean alive();

        /** Whether the services were stopped on purpose and must not be restarted. */
        boolean paused();

        /** Starts the services again; may throw, in which case it is tried again later. */
        void restart() throws Exception;
    }

    private final Target target;
    private final Clock clock;
    /**
     * Indexes BACKOFF. It grows with every attempt, successful or not, and is reset only after
     * HEALTHY_AGAIN.
     */
    private int failures;
    /**
     * Null means no restart is scheduled; a pause or a live check clears it.
     */
    private Instant nextAttempt;
    private Instant restartedAt;
    /**
     * Total attempts, used only in the log; never reset.
     */
    private int restarts;

    Supervisor(Target target, Clock clock) {
        this.target = target;
        this.clock = clock;
    }

    /** One supervision step; returns how long to wait before the next one. */
    synchronized Duration tick() {
        Instant now = clock.instant();
        if (target.paused()) {
            // Stopped on purpose: forget any pending restart.
            nextAttempt = null;
            return CHECK;
        }
        if (target.alive()) {
            nextAttempt = null;
            // Up long enough since the last restart: start the backoff over.
            if (failures > 0 && restartedAt != null
                    && !now.isBefore(restartedAt.plus(HEALTHY_AGAIN))) {
                // Measured from the last restart attempt, not from when the services were first
                // seen alive.
                failures = 0;
            }
            return CHECK;
        }
        if (nextAttempt == null) {
            // Clamped so counts past the table keep the last entry: failures 0 gives zero, 3 gives
            // 1 min, 9 gives 5 min.
            Duration pause = BACKOFF.get(Math.min(failures, BACKOFF.size() - 1));
            // Scheduled once per outage; later ticks only wait for this instant.
            nextAttempt = now.plus(pause);
            Launcher.log("The services are down - starting them again"
                    + (pause.isZero() ? " now." : " in " + pause.toSeconds() + " s."));
        }
        if (now.isBefore(nextAttempt)) {
            Duration left = Duration.between(now, nextAttempt);
            // The shorter of the time left and CHECK, so the attempt is not overshot: 700 ms left
            // returns 700 ms.
            return left.compareTo(CHECK) < 0 ? left : CHECK;
        }
        nextAttempt = null;
        // Counted before the attempt, so a successful restart still lengthens the next backoff
        // until HEALTHY_AGAIN has passed.
        failures++;
        restarts++;
        restartedAt = now;
        try {
            target.restart();
            Launcher.log("The services are up again (restart " + restarts + ").");
        } catch (Exception e) {
            // Counted as a failure; the next attempt follows after the backoff.
            Launcher.log("Starting the services again failed: " + e.getMessage());
        }
        return CHECK;
    }

    /** Supervises until the thread is interrupted. */
    void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Duration wait = tick();
            try {
                // The 50 ms floor keeps a zero wait from spinning the loop.
                Thread.sleep(Math.max(50, wait.toMillis()));
            } catch (InterruptedException e) {
                // Restoring the flag ends the loop at its next check.
                Thread.currentThread().interrupt();
            }
        }
    }
}
