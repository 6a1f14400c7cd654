package bg.market.launcher;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An ordered stop that only one caller may begin; others can wait, up to a limit, until
 * it is over.
 */
final class OrderedStop {

    /** How long {@link #awaitOver()} waits by default for the stop to finish. */
    static final Duration WAIT = Duration.ofSeconds(200);

    /**
     * Starting and finishing are separate: one caller wins begin(), and finished() releases every
     * waiter at once. Further calls to finished() change nothing.
     */
    private final AtomicBoolean begun = new AtomicBoolean(false);
    private final CountDownLatch over = new CountDownLatch(1);
    private final Duration wait;

    OrderedStop() {
        this(WAIT);
    }

    OrderedStop(Duration wait) {
        this.wait = wait;
    }

    /** Whether the stop has begun. */
    boolean get() {
        return begun.get();
    }

    /** Begins the stop; false when it had already begun. */
    boolean begin() {
        // Only the first caller gets true, however many threads call at once.
        return begun.compareAndSet(false, true);
    }

    /** Marks the stop as over and releases those waiting for it. */
    void finished() {
        over.countDown();
    }

    /**
     * Waits up to the limit for the stop to be over; true when it finished in time.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    boolean awaitOver() throws InterruptedException {
        // False after the limit (200 s by default) when finished() was never called. A zero or
        // negative limit returns the current state at once.
        return over.await(wait.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** How long {@link #awaitOver()} waits. */
    Duration waitLimit() {
        return wait;
    }
}
