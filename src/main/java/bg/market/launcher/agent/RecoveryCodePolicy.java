/*
 * Tracks the recovery-code prompt times and the confirmation; afterShown returns a new State
 * rather than changing one.
 */
package bg.market.launcher.agent;

import java.time.Instant;

/** When the recovery code was shown to the customer and whether it was confirmed. */
public final class RecoveryCodePolicy {

    public record State(boolean confirmed, Instant firstPromptAt, Instant lastPromptAt) {
    }

    private RecoveryCodePolicy() {
    }

    /** The state after the prompt was shown at {@code now}: the first time is kept once set. */
    public static State afterShown(State state, Instant now) {
        // Shown first at t1 and again at t2, the state holds first t1 and last t2, and confirmed
        // is carried over unchanged.
        Instant first = state.firstPromptAt() != null ? state.firstPromptAt() : now;
        return new State(state.confirmed(), first, now);
    }
}
