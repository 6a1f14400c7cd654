package bg.market.launcher.agent.update;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Drives the installation of a prepared release: asks {@link SafeMomentPolicy} whether
 * the moment is safe and, when it is, applies the plan's strategies under one lock.
 *
 * Does NOT call System.exit or start anything itself. Everything here works on the
 * injected parts, so it can be tested with fake inputs, a fake clock and a fake sleeper.
 */
public final class UpdateScheduler {
    /** Pause between hold polls; {@link #REAL} sleeps the current thread. */
    @FunctionalInterface
    public interface Sleeper {
        /**
         * Thread.sleep rejects negative millis, hence the clamp to zero.
         */
        Sleeper REAL = d -> Thread.sleep(Math.max(0L, d.toMillis()));

        void sleep(Duration duration) throws InterruptedException;
    }

    /** The applier as seen by the scheduler; {@link #of} wraps the real UpdateApplier. */
    public interface Applier {
        boolean busy();

        String phase();

        boolean servicesDown();

        int expectedSeconds();

        boolean watching();

        UpdateApplier.Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release,
                                    UpdateApplier.Window window);

        /**
         * Runs the before-stop check first: a non-null answer aborts with the journal
         * still PREPARED, otherwise the plan is applied as usual.
         */
        default UpdateApplier.Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release,
                                            UpdateApplier.Window window,
                                            UpdateApplier.BeforeStop beforeStop) {
            // A null check means nothing to verify, so the plan is applied directly.
            var notReady = beforeStop == null ? null : beforeStop.ready();
            if (notReady != null) {
                return new UpdateApplier.Outcome(UpdateApplier.Result.ABORTED,
                        release.version(), null, UpdateJournal.State.PREPARED.name(),
                        notReady, 0L, 0L);
            }
            return apply(plan, release, window);
        }

        /** Adapter over the real UpdateApplier (forwards apply as-is). */
        static Applier of(UpdateApplier applier) {
            return new Applier() {
                @Override
                public boolean busy() {
                    return applier.busy();
                }

                @Override
                public String phase() {
                    return applier.phase();
                }

                @Override
                public boolean servicesDown() {
                    return applier.servicesDown();
                }

                @Override
                public int expectedSeconds() {
                    return applier.expectedSeconds();
                }

                @Override
                public boolean watching() {
                    return applier.watching();
                }

                @Override
                public UpdateApplier.Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release,
                                                   UpdateApplier.Window window) {
                    return applier.apply(plan, release, window);
                }

                @Override
                public UpdateApplier.Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release,
                                                   UpdateApplier.Window window,
                                                   UpdateApplier.BeforeStop beforeStop) {
                    return applier.apply(plan, release, window, beforeStop);
                }
            };
        }
    }

    /** Version management: prepared, plan, desktop, done. */
    public interface Releases {
        Optional<UpdateFetch.Prepared> prepared();

        /** Plans the release against what is installed; a failure makes the tick defer. */
        ApplyPlanner.Plan plan(UpdateFetch.Prepared release) throws IOException;

        /** Strategy 3: switches the desktop launcher to the given version. */
        void useDesktop(String version) throws IOException;

        void done(String version);

        /** The running launcher version, or null when unknown. */
        default String running() {
            return null;
        }
    }

    /** Everything outside the scheduler that the policy looks at. */
    public interface Inputs {
        SafeMomentPolicy.Activity activity();

        SafeMomentPolicy.Activity bootActivity();

        SafeMomentPolicy.Gateway gateway();

        SafeMomentPolicy.Backup backup();

        List<SafeMomentPolicy.Peer> peers();

        /** A fresh reading of the peers; defaults to {@link #peers()}. */
        default List<SafeMomentPolicy.Peer> peersNow() {
            return peers();
        }

        /** Non-null = why the vendor's word on the release is missing; null = confirmed. */
        String unconfirmed(UpdateFetch.Prepared release, boolean checkNow);

        /** Whether the vendor's word is missing because the vendor could not be reached. */
        default boolean unreachable(UpdateFetch.Prepared release) {
            return false;
        }

        /** This till's place in the stagger order; 0 by default. */
        default int rank() {
            return 0;
        }

        DiskGuard.Verdict disk();

        /** Whether the rollout of the release is paused. */
        boolean rolloutPaused(UpdateFetch.Prepared release);
    }

    /** How long a wake keeps counting as a boot (before the stagger is added). */
    static final Duration WAKE_COUNTS = Duration.ofMinutes(10);
    /** Pause before another hold request after an aborted one. */
    static final Duration DEADLINE_AGAIN = WAKE_COUNTS;

    private final Parts parts;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * These fields are volatile because the getters are read from other threads without the lock.
     */
    private volatile SafeMomentPolicy.Decision lastDecision;
    private volatile UpdateFetch.Prepared lastRelease;
    private volatile ApplyPlanner.Plan lastPlan;
    private volatile UpdateApplier.Outcome lastOutcome;
    /** Boot reported by {@link #woke}, valid until {@link #wakeUntil} plus the stagger. */
    private volatile SafeMomentPolicy.Boot wake;
    private volatile Instant wakeUntil;
    /** No new hold request before this. {@code null} = no wait. */
    private volatile Instant deadlineAgainAt;
    /** Activity read for the latest decision; used to choose the apply window. */
    private volatile SafeMomentPolicy.Activity lastActivity;

    /** The scheduler's collaborators, gathered in one place. */
    public record Parts(Applier applier, Releases releases, Inputs inputs, TillLink tills,
                        Supplier<SafeMomentPolicy.Settings> settings,
                        Supplier<SafeMomentPolicy.Tunables> tunables,
                        BooleanSupplier trial, UpdateHistory history, Runnable afterOutcome,
                        Sleeper sleeper, Clock clock) {
    }

    public UpdateScheduler(Parts parts) {
        this.parts = parts;
    }

    /** The decision of the latest tick that had a prepared version; kept in memory only. */
    public SafeMomentPolicy.Decision lastDecision() {
        return lastDecision;
    }

    public UpdateFetch.Prepared lastRelease() {
        return lastRelease;
    }

    public ApplyPlanner.Plan lastPlan() {
        return lastPlan;
    }

    public UpdateApplier.Outcome lastOutcome() {
        return lastOutcome;
    }

    /** True while this scheduler holds its lock or the applier is busy. */
    public boolean busy() {
        // isLocked() is true whichever thread holds the lock, so busy() also covers installNow,
        // exclusive and ifQuiet running elsewhere.
        return lock.isLocked() || parts.applier().busy();
    }

    /** A fresh policy built with the current tunables. */
    public SafeMomentPolicy policy() {
        return new SafeMomentPolicy(parts.clock(), parts.tunables().get());
    }

    /**
     * One update check. APPLY applies the plan, REQUEST_HOLD asks the tills for a hold
     * and decides again once it is held; anything else gives back a held till.
     * A busy pass is a no-op (returns the last decision).
     *
     * @return the decision of the check, or null (nothing prepared or nothing left to do).
     */
    public synchronized SafeMomentPolicy.Decision tick() {
        // A pass while busy changes nothing and reports the previous decision.
        if (busy()) {
            return lastDecision;
        }

        Optional<UpdateFetch.Prepared> prepared;
        prepared = parts.releases().prepared();
        if (prepared.isEmpty()) {
            forget();
            return null;
        }

        var release = prepared.get();

        ApplyPlanner.Plan plan;
        try {
            plan = parts.releases().plan(release);
        } catch (IOException | RuntimeException e) {
            // The plan is stored as null, so lastPlan() reads null after a planning failure.
            remember(release, null, new SafeMomentPolicy.Decision(SafeMomentPolicy.Kind.DEFER,
                    null, "версията не можа да се сравни с текущата: " + e.getMessage(),
                    false, false, false, null));
            return lastDecision;
        }

        // An empty order marks the release done. forget() then gives back any hold.
        if (plan.order().isEmpty()) {
            /*
             * Nothing left to apply for this release.
             */
            parts.releases().done(release.version());
            forget();
            return null;
        }

        var policy = policy();

        // Ticks use the stored vendor answer (checkNow false); a live check happens only at boot
        // and in installNow.
        var decision = confirmed(release, policy.decide(inputs(release, plan, bootNow(),
                false)), false);

        remember(release, plan, decision);

        switch (decision.kind()) {
            // A plain APPLY still re-reads the peers right before services stop.
            case APPLY -> apply(release, plan, decision, policy, this::peersNotReady);
            case REQUEST_HOLD -> {
                var now = parts.clock().instant();
                /*
                 * After an aborted attempt, wait DEADLINE_AGAIN before asking for another hold.
                 */
                if (deadlineAgainAt == null || !now.isBefore(deadlineAgainAt)) {
                    // This check runs inside the applier, right before services stop. It asks for
                    // the hold, waits for it, then decides again with a fresh peer reading. Null
                    // lets the stop go ahead; a reason aborts with the journal still PREPARED.
                    apply(release, plan, decision, policy, () -> {
                        if (!holdAndWait(release)) {
                            return "касата не потвърди задържането";
                        }
                        var afterHold = policy.decide(inputs(release, plan, bootNow(), true));
                        // This overwrites the decision of the tick, so tick() returns the decision
                        // made after the hold.
                        remember(release, plan, afterHold);
                        return afterHold.kind() == SafeMomentPolicy.Kind.APPLY ? null : afterHold.reason();
                    });
                    // Only an ABORTED outcome sets the pause; any other outcome clears it.
                    // Example: an abort at 10:00 blocks the next hold request until 10:10.
                    var out = lastOutcome;
                    deadlineAgainAt = (out != null
                            && out.result() == UpdateApplier.Result.ABORTED)
                            ? now.plus(DEADLINE_AGAIN) : null;
                }
            }
            default -> {
                /*
                 * Give back a hold that is not going to be used.
                 */
                if (parts.tills().hold().state() != TillLink.HoldState.NONE) {
                    parts.tills().release();
                }
            }
        }

        return lastDecision;
    }

    /**
     * Applies the decided strategy under the scheduler lock; S3 only switches the desktop.
     * Afterwards any hold is given back and afterOutcome runs.
     *
     * @param beforeStop checked right before services stop; null = no check.
     */
    private void apply(UpdateFetch.Prepared release, ApplyPlanner.Plan plan,
                       SafeMomentPolicy.Decision decision, SafeMomentPolicy policy,
                       UpdateApplier.BeforeStop beforeStop) {
        // tryLock never blocks. tick() is synchronized, but atBoot, installNow, exclusive and
        // ifQuiet are not. This lock is what keeps them apart, so a contended apply is skipped
        // silently.
        if (!lock.tryLock()) {
            return;
        }
        try {
            if (parts.applier().busy()) {
                return;
            }
            // S3 never goes through the applier, so no window or before-stop check applies to it.
            if (decision.strategy() == ApplyPlanner.Strategy.S3) {
                desktop(release);
                return;
            }
            var window = window(decision, release, policy);
            lastOutcome = beforeStop == null ? parts.applier().apply(plan, release.manifest(), window)
                    : parts.applier().apply(plan, release.manifest(), window, beforeStop);
            /*
             * A wake is used up once a boot install ran.
             */
            if (decision.atBoot()) {
                wake = null;
            }
        } finally {
            /*
             * Always give back the hold, also after an abort.
             */
            parts.tills().release();
            lock.unlock();
            after();
        }
    }

    /**
     * DEADLINE when a banner is shown, QUIET for S4 outside the closed hours (not at boot),
     * otherwise CLOSED.
     */
    private UpdateApplier.Window window(SafeMomentPolicy.Decision decision,
                                        UpdateFetch.Prepared release, SafeMomentPolicy policy) {
        if (decision.banner()) {
            return UpdateApplier.Window.DEADLINE;
        }
        // lastActivity is the reading made for this tick's first decision, not the one made after
        // the hold. The banner check above wins over the S4 quiet rule.
        if (decision.strategy() == ApplyPlanner.Strategy.S4 && !decision.atBoot()
                && !policy.closedHour(lastActivity,
                LocalDateTime.ofInstant(parts.clock().instant(), parts.clock().getZone()))) {
            return UpdateApplier.Window.QUIET;
        }
        return UpdateApplier.Window.CLOSED;
    }

    /**
     * S3: switches the desktop launcher and records it; a failure gives RETRY_LATER.
     */
    private void desktop(UpdateFetch.Prepared release) {
        try {
            parts.releases().useDesktop(release.version());
            lastOutcome = new UpdateApplier.Outcome(UpdateApplier.Result.COMMITTED,
                    release.version(), ApplyPlanner.Strategy.S3, UpdateJournal.State.COMMITTED.name(),
                    null, 0L, 0L);
            // A history entry is written only on success; the failure branch below leaves history
            // untouched.
            parts.history().append(new UpdateHistory.Entry(parts.clock().instant(),
                    null, release.version(), ApplyPlanner.Strategy.S3.name(),
                    UpdateJournal.State.COMMITTED.name(), "COMMITTED", null, 0L, 0L));
        } catch (IOException | RuntimeException e) {
            lastOutcome = new UpdateApplier.Outcome(UpdateApplier.Result.RETRY_LATER,
                    release.version(), ApplyPlanner.Strategy.S3, null, e.getMessage(), 0L, 0L);
        }
    }

    /**
     * Re-reads the peers right before services stop. Non-null = why not now.
     */
    private String peersNotReady() {
        var off = parts.tunables().get().peerOff();
        for (var peer : parts.inputs().peersNow()) {
            if (peer.updating()) {
                return "друга каса на магазина се обновява";
            }
            // A silent peer blocks the install unless it counts as switched off under the peerOff
            // tunable.
            if (!peer.up() && !peer.switchedOff(off)) {
                return "друга каса не отговаря";
            }
        }
        return null;
    }

    /**
     * Turns APPLY/REQUEST_HOLD into DEFER unless the vendor's word on the release is there.
     */
    private SafeMomentPolicy.Decision confirmed(UpdateFetch.Prepared release,
                                                SafeMomentPolicy.Decision decision, boolean checkNow) {
        // Only APPLY and REQUEST_HOLD need the vendor's word; every other kind passes through
        // unchanged.
        if (decision.kind() != SafeMomentPolicy.Kind.APPLY
                && decision.kind() != SafeMomentPolicy.Kind.REQUEST_HOLD) {
            return decision;
        }
        String why;
        try {
            why = parts.inputs().unconfirmed(release, checkNow);
        } catch (RuntimeException e) {
            why = "отговорът на доставчика не можа да се провери: " + e.getMessage();
        }
        return why == null ? decision
                : new SafeMomentPolicy.Decision(SafeMomentPolicy.Kind.DEFER, null,
                why, false, false, decision.notice(), decision.deadline());
    }

    /**
     * Asks the tills for a hold (announcing the expected downtime) and polls every 500 ms
     * until it is held, refused, or the confirmation time has passed.
     */
    private boolean holdAndWait(UpdateFetch.Prepared release) {
        if (!parts.tills().requestHold(parts.applier().expectedSeconds())) {
            return false;
        }
        // The count cap ends the loop even when a fake sleeper never moves the clock. Example: a
        // 30 s confirm window plus the 2 s grace is 32 000 / 500 = 64 polls at most.
        var confirmAt = parts.clock().instant().plus(TillLink.CONFIRM_WITHIN).plusSeconds(2);
        var iterations = TillLink.CONFIRM_WITHIN.plusSeconds(2).toMillis() / 500;
        for (long i = 0; i < iterations && parts.clock().instant().isBefore(confirmAt); i++) {
            var state = parts.tills().hold().state();
            if (state == TillLink.HoldState.HELD) {
                return true;
            }
            // NONE while waiting means the till refused or dropped the request.
            if (state == TillLink.HoldState.NONE) {
                /*
                 * Refused.
                 */
                return false;
            }
            try {
                parts.sleeper().sleep(Duration.ofMillis(500));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop ends. The final state check below
                // still decides the result.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The state is read once more, so a hold granted during the last sleep or after an
        // interrupt still counts.
        return parts.tills().hold().state() == TillLink.HoldState.HELD;
    }

    /**
     * Called at a cold start: installs the services (S1) if the policy allows it at boot.
     *
     * @return the applied Outcome or empty (nothing applied).
     */
    public Optional<UpdateApplier.Outcome> atBoot(Duration offFor) {
        if (!lock.tryLock()) {
            return Optional.empty();
        }
        try {
            if (parts.applier().busy()) {
                return Optional.empty();
            }
            var prepared = parts.releases().prepared();
            if (prepared.isEmpty()) {
                return Optional.empty();
            }
            var release = prepared.get();
            var plan = parts.releases().plan(release);
            if (!plan.services()) {
                /*
                 * Only services are installed at boot.
                 */
                return Optional.empty();
            }
            /*
             * The core (S4) is left out of the boot plan.
             */
            var services = without(plan, ApplyPlanner.Strategy.S4);

            // At boot there is no gateway or peer reading, and no rank or tillExpected. The boot
            // activity becomes lastActivity.
            var decision = policy().decide(SafeMomentPolicy.Inputs.builder()
                    .release(SafeMomentPolicy.Release.of(release.manifest(),
                            parts.releases().running(), parts.applier().expectedSeconds(),
                            release.preparedAt(), parts.inputs().rolloutPaused(release)))
                    .plan(services)
                    .boot(new SafeMomentPolicy.Boot(true, offFor))
                    .activity(lastActivity = parts.inputs().bootActivity())
                    .gateway(SafeMomentPolicy.Gateway.UNKNOWN)
                    .tills(parts.tills().tills())
                    .hold(parts.tills().hold())
                    .backup(parts.inputs().backup())
                    .peers(List.of())
                    .disk(parts.inputs().disk())
                    .settings(parts.settings().get())
                    .trial(parts.trial().getAsBoolean())
                    .build());

            /*
             * The vendor's word is checked live before a boot install.
             */
            if (decision.kind() == SafeMomentPolicy.Kind.APPLY
                    && decision.strategy() == ApplyPlanner.Strategy.S1
                    && decision.atBoot()) {
                // checkNow is true here, so the vendor is asked live before a boot install.
                decision = confirmed(release, decision, true);
            }

            remember(release, services, decision);
            // The decision is remembered even when nothing is applied, so lastDecision() reflects
            // the boot check.
            if (decision.kind() != SafeMomentPolicy.Kind.APPLY
                    || decision.strategy() != ApplyPlanner.Strategy.S1 || !decision.atBoot()) {
                return Optional.empty();
            }

            // Unlike apply(), this path does not give back a hold or clear the wake.
            var outcome = parts.applier().apply(services, release.manifest(),
                    UpdateApplier.Window.BOOT);
            lastOutcome = outcome;
            return Optional.of(outcome);
        } catch (IOException | RuntimeException e) {
            /*
             * A failure leaves the scheduler running; the next tick tries again.
             */
            return Optional.empty();
        } finally {
            lock.unlock();
            after();
        }
    }

    /**
     * Records a wake: the following ticks treat it as a boot for {@link #WAKE_COUNTS}
     * plus this till's stagger.
     */
    public void woke(Duration offFor) {
        var now = parts.clock().instant();
        wake = new SafeMomentPolicy.Boot(true, offFor, true, now);
        wakeUntil = now.plus(WAKE_COUNTS);
    }

    /**
     * The current wake, or NONE once it has expired (the wake is then dropped).
     */
    private SafeMomentPolicy.Boot bootNow() {
        // The volatile fields are copied to locals so the null check and the expiry check use one
        // reading.
        var boot = wake;
        var until = wakeUntil;
        if (boot == null || until == null) {
            wake = null;
            return SafeMomentPolicy.Boot.NONE;
        }
        /*
         * Each rank waits one stagger longer; an unreadable rank counts as 0.
         */
        int rank;
        try {
            // A negative rank is clamped to 0. Example: a 2 min stagger at rank 3 keeps a wake
            // counting for 10 + 6 = 16 minutes.
            rank = Math.max(0, parts.inputs().rank());
        } catch (RuntimeException e) {
            rank = 0;
        }
        until = until.plus(parts.tunables().get().stagger().multipliedBy(rank));
        // At exactly the end instant the wake has expired and is dropped.
        if (parts.clock().instant().isBefore(until)) return boot;
        wake = null;
        return SafeMomentPolicy.Boot.NONE;
    }

    /**
     * Installs the prepared release right away, bypassing the safe-moment policy.
     *
     * @return the last Outcome, or null when the plan had nothing to apply.
     * @throws IllegalStateException when an update is running, nothing is prepared,
     *                               the vendor has not confirmed, or a step fails.
     */
    public UpdateApplier.Outcome installNow() throws Exception {
        return installNow(false);
    }

    /**
     * Same immediate installation, but optionally with the manager's explicit
     * confirmation when the vendor cannot be reached. Without it, no part of the
     * update is started and {@link OfflineConfirmationNeeded} is thrown.
     */
    public UpdateApplier.Outcome installNow(boolean confirmOffline) throws Exception {
        if (!lock.tryLock()) {
            throw new IllegalStateException("В момента тече обновление - изчакай да свърши.");
        }
        try {
            if (parts.applier().busy()) {
                throw new IllegalStateException(
                        "В момента тече автоматично обновление - изчакай да свърши.");
            }
            var release = parts.releases().prepared().orElseThrow(()
                    -> new IllegalStateException("Няма подготвено обновление за инсталиране."));
            // The vendor check runs before planning, so a veto starts no part of the update.
            vendorWord(release, confirmOffline);

            ApplyPlanner.Plan plan = parts.releases().plan(release);
            UpdateApplier.Outcome outcome = null;
            // A pointer-only plan also goes through the applier, even with no services to install.
            if (plan.services() || plan.order().contains(ApplyPlanner.Strategy.POINTER_ONLY)) {
                // S4 is removed here so the core runs last, on its own, after services and
                // desktop.
                outcome = parts.applier().apply(without(plan, ApplyPlanner.Strategy.S4),
                        release.manifest(), UpdateApplier.Window.CLOSED);
                lastOutcome = outcome;
                if (outcome.result() != UpdateApplier.Result.COMMITTED) {
                    throw new IllegalStateException(failure(outcome));
                }
            }
            // desktop() records a failure as RETRY_LATER instead of throwing, so the core step
            // below still runs.
            if (plan.desktop()) {
                desktop(release);
                outcome = lastOutcome;
            }
            if (plan.core()) {
                // This plan holds only S4: core true, services and desktop false.
                outcome = parts.applier().apply(
                        new ApplyPlanner.Plan(true, false, false,
                                List.of(ApplyPlanner.Strategy.S4)),
                        release.manifest(), UpdateApplier.Window.CLOSED);
                lastOutcome = outcome;
                // For the core, a handover or a deferral to the next start counts as success; any
                // other result throws.
                if (outcome.result() != UpdateApplier.Result.HANDED_OVER
                        && outcome.result() != UpdateApplier.Result.CORE_AT_NEXT_START) {
                    throw new IllegalStateException(failure(outcome));
                }
            }
            // Null when the plan had no services, pointer, desktop or core step. installNow never
            // gives back a hold.
            return outcome;
        } finally {
            lock.unlock();
            after();
        }
    }

    /**
     * Thrown when the vendor cannot be reached and the manager has not confirmed the install.
     */
    public static final class OfflineConfirmationNeeded extends IllegalStateException {
        private final String version;

        public OfflineConfirmationNeeded(String version) {
            super(offlineQuestion(version));
            this.version = version;
        }

        public String version() {
            return version;
        }

        public String question() {
            return getMessage();
        }
    }

    public static String offlineQuestion(String version) {
        return "Сървърът на доставчика не отговаря, затова не може да се провери дали "
                + "версия " + version + " не е задържана от доставчика (например заради "
                + "промяна в закона или в изискванията към касите). Инсталирай я само "
                + "ако си сигурен - например доставчикът ти е казал, че версията е наред.";
    }

    /** Checks the vendor's word on the prepared release without installing it. */
    public void checkInstall(boolean confirmOffline) {
        // No lock is taken; this only reads and checks, and can run during an update.
        var release = parts.releases().prepared().orElseThrow(()
                -> new IllegalStateException("Няма подготвено обновление за инсталиране."));
        vendorWord(release, confirmOffline);
    }

    private void vendorWord(UpdateFetch.Prepared release, boolean confirmOffline) {
        // Unlike confirmed(), an exception from this live check reaches the caller.
        var veto = parts.inputs().unconfirmed(release, true);
        if (veto == null) {
            return;
        }
        boolean offline;
        try {
            // A failing reachability check counts as reachable, so the veto becomes a plain
            // refusal.
            offline = parts.inputs().unreachable(release);
        } catch (RuntimeException e) {
            offline = false;
        }
        if (!offline) {
            throw new IllegalStateException("Обновлението не е потвърдено от доставчика: "
                    + veto + ".");
        }
        // OfflineConfirmationNeeded is an IllegalStateException. Callers that want to ask the
        // manager must catch it before the general case.
        if (!confirmOffline) {
            throw new OfflineConfirmationNeeded(release.version());
        }
        // An install made without the vendor's word always leaves a line in the log.
        System.out.println("[update] „Инсталирай сега“ of " + release.version()
                + " without the vendor's word (" + veto + ") - the manager confirmed it");
    }

    /**
     * Runs work under the update lock; throws when an update is running.
     */
    public void exclusive(Work work) throws Exception {
        if (!lock.tryLock()) {
            throw new IllegalStateException("В момента тече обновление - изчакай да свърши.");
        }
        try {
            if (parts.applier().busy()) {
                throw new IllegalStateException(
                        "В момента тече автоматично обновление - изчакай да свърши.");
            }
            // Unlike installNow, exclusive work does not trigger the afterOutcome hook.
            work.run();
        } finally {
            lock.unlock();
        }
    }

    /** A throwing task for {@link #exclusive}. */
    @FunctionalInterface
    public interface Work {
        void run() throws Exception;
    }

    /**
     * A non-blocking write under the scheduler lock. Unlike {@link #exclusive} it does
     * not throw but just skips when the lock is taken or the applier is busy or watching.
     */
    public void ifQuiet(Runnable write) {
        if (!lock.tryLock()) {
            return;
        }
        try {
            // A watching applier also skips the write, not just a busy one.
            if (!parts.applier().busy() && !parts.applier().watching()) {
                write.run();
            }
        } finally {
            lock.unlock();
        }
    }

    private static String failure(UpdateApplier.Outcome outcome) {
        return switch (outcome.result()) {
            case BUSY -> "В момента тече друго обновление.";
            case NOTHING -> "Няма какво да се инсталира: " + outcome.error();
            case ABORTED -> "Обновлението не започна: " + outcome.error()
                    + ". Опитай отново, когато касата е свободна.";
            default -> "Обновлението не мина (" + outcome.result() + ")"
                    + (outcome.error() == null ? "" : ": " + outcome.error());
        };
    }

    /**
     * Policy inputs for a regular tick; {@code peersNow} selects a fresh peer reading.
     */
    private SafeMomentPolicy.Inputs inputs(UpdateFetch.Prepared release, ApplyPlanner.Plan plan,
                                           SafeMomentPolicy.Boot boot, boolean peersNow) {
        // Every policy input records its activity, so window() uses the reading of the latest
        // decision.
        var activity = parts.inputs().activity();
        lastActivity = activity;
        return SafeMomentPolicy.Inputs.builder()
                .release(SafeMomentPolicy.Release.of(release.manifest(),
                        parts.releases().running(), parts.applier().expectedSeconds(),
                        release.preparedAt(), parts.inputs().rolloutPaused(release)))
                .plan(plan)
                .boot(boot)
                .activity(activity)
                .gateway(parts.inputs().gateway())
                .tills(parts.tills().tills())
                .tillExpected(true)
                .hold(parts.tills().hold())
                .backup(parts.inputs().backup())
                .peers(peersNow ? parts.inputs().peersNow() : parts.inputs().peers())
                .rank(parts.inputs().rank())
                .disk(parts.inputs().disk())
                .settings(parts.settings().get())
                .trial(parts.trial().getAsBoolean())
                .build();
    }

    static ApplyPlanner.Plan without(ApplyPlanner.Plan plan, ApplyPlanner.Strategy strategy) {
        var order = new ArrayList<>(plan.order());
        // remove(Object) drops only the first match. Example: order [S1, S4] without S4 gives [S1]
        // with core false.
        order.remove(strategy);
        return new ApplyPlanner.Plan(
                plan.core() && strategy != ApplyPlanner.Strategy.S4,
                plan.services() && strategy != ApplyPlanner.Strategy.S1,
                plan.desktop() && strategy != ApplyPlanner.Strategy.S3, order);
    }

    private void remember(UpdateFetch.Prepared release, ApplyPlanner.Plan plan,
                          SafeMomentPolicy.Decision decision) {
        lastRelease = release;
        lastPlan = plan;
        lastDecision = decision;
    }

    /**
     * Clears the remembered state, so lastDecision() reads null when nothing is prepared.
     */
    private void forget() {
        lastRelease = null;
        lastPlan = null;
        lastDecision = null;
        /*
         * Nothing to install: give back a held till right away.
         */
        if (parts.tills().hold().state() != TillLink.HoldState.NONE) {
            parts.tills().release();
        }
    }

    /** Runs the afterOutcome hook; its failures are ignored. */
    private void after() {
        // Only RuntimeExceptions are swallowed; an Error from the hook still propagates.
        try {
            parts.afterOutcome().run();
        } catch (RuntimeException e) {
        }
    }
}
