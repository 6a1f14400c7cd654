package bg.market.launcher.agent;

import bg.market.boot.Signatures;
import bg.market.boot.SignedManifest;
import bg.market.launcher.agent.update.ApplyPlanner;
import bg.market.launcher.agent.update.Cleanup;
import bg.market.launcher.agent.update.DiskGuard;
import bg.market.launcher.agent.update.FilesFetch;
import bg.market.launcher.agent.update.LoopbackInputs;
import bg.market.launcher.agent.update.SafeMomentPolicy;
import bg.market.launcher.agent.update.TillLink;
import bg.market.launcher.agent.update.UpdateApplier;
import bg.market.launcher.agent.update.UpdateChecker;
import bg.market.launcher.agent.update.UpdateDownloader;
import bg.market.launcher.agent.update.UpdateFetch;
import bg.market.launcher.agent.update.UpdateHistory;
import bg.market.launcher.agent.update.UpdateJournal;
import bg.market.launcher.agent.update.UpdatePreparer;
import bg.market.launcher.agent.update.UpdateReporter;
import bg.market.launcher.agent.update.UpdateScheduler;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/// The agent side of updates. The decision logic lives in
/// `bg.market.launcher.agent.update`; this class wires live machine state
/// into those pieces and steps them every minute on one background thread.
final class AutoUpdates {

    /// The agent's schedule memory inside the updates directory: what is
    /// committed, what was last offered and when, and which version was
    /// already cleaned up for.
    static final String SCHEDULE_FILE = "schedule.properties";

    /// How long a remembered offer counts as fresh evidence for the rollout
    /// pause.
    static final Duration OFFER_FRESH = Duration.ofHours(24);

    /// Without fresh offer evidence, how long after its prepare time a
    /// release stays paused before it may proceed.
    static final Duration OFFLINE_PROCEED = Duration.ofHours(24);

    private final AgentSettings settings;
    private final AppLayout layout;
    private final BackupAgent backups;
    private final UpdateApplier applier;
    private final UpdateJournal journal;
    private final UpdateHistory history;
    private final UpdateReporter reporter;
    private final LoopbackInputs loopback;
    private final DiskGuard disk;
    private final Path updatesDir;
    private final Path logDir;
    private final Path pgData;
    private final Clock clock;
    private final UpdateFetch fetch;
    private final WholeVersions whole;
    private final Releases releases = new Releases();
    private final UpdateScheduler scheduler;
    private final ScheduledExecutorService thread =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // The threads are daemons, so they never keep the process alive on their own.
                Thread t = new Thread(r, "agent-update"); t.setDaemon(true); return t; });
    /// Outgoing update reports leave on their own thread, not the minute tick,
    /// so a slow or unreachable cloud does not stall deciding and applying.
    /// The minute tick only nudges this thread.
    private final ScheduledExecutorService reports =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "agent-update-report"); t.setDaemon(true); return t; });
    private volatile long pgBytes = -1;
    private volatile Instant pgBytesAt;
    private String planKey;
    private ApplyPlanner.Plan plan;

    AutoUpdates(AgentSettings settings, VendorClient client, AppLayout layout,
                StackControl stack, BackupAgent backups, UpdateApplier applier,
                TillLink tills, UpdateJournal journal, UpdateHistory history,
                UpdateReporter reporter, LoopbackInputs loopback, DiskGuard disk,
                Path updatesDir, Path logDir, Path pgData, Clock clock,
                Supplier<Duration> bootOffFor) {
        this.settings = settings;
        this.layout = layout; this.backups = backups; this.applier = applier;
        this.journal = journal; this.history = history; this.reporter = reporter;
        this.loopback = loopback; this.disk = disk; this.updatesDir = updatesDir;
        this.logDir = logDir; this.pgData = pgData; this.clock = clock;

        Supplier<String> clusterId = loopback::clusterId;
        UpdateChecker checker = new UpdateChecker(
                UpdateChecker.anonymous(client, clusterId), settings::updateChannel,
                layout::version, v -> Files.exists(updatesDir.resolve("failed-" + v + ".txt")),
                clock);
        // The scheduler does not exist yet when the fetch is built, so the fetch's quiet-write
        // callback reads it through this one-slot array at call time. The slot is filled right
        // after the scheduler is constructed, and any call before that point would fail on a null
        // scheduler.
        UpdateScheduler[] self = new UpdateScheduler[1];
        // The downloader is shared by the package fetch and both files plans.
        UpdateDownloader downloader = downloader(tills, settings);
        // Per-file fetch against the version folders rooted in this install.
        FilesFetch files = new FilesFetch(() -> localVersions(layout), updatesDir.resolve("files"),
                downloader,
                (m, sha, size, target) -> UpdateChecker.fileRequest(client, m, sha, size, target,
                        clusterId));
        this.whole = new WholeVersions(layout,
                VersionTree.under(layout.overlayRoot().getParent().getParent()),
                FilesFetch.wholeTree(() -> wholeVersionRoots(layout), updatesDir.resolve("files"),
                        downloader,
                        (m, sha, size, target) -> UpdateChecker.fileRequest(client, m, sha, size, target,
                                clusterId)),
                updatesDir, tills, clock);
        // The stack is handed on only when it also implements Services, and null is passed
        // otherwise.
        whole.useParts(applier.copies(),
                stack instanceof UpdateApplier.Services s ? s : null);
        this.fetch = new UpdateFetch(checker, downloader,
                new UpdatePreparer(layout.overlayRoot(), stack::prepare),
                m -> UpdateChecker.packageRequest(client, m, updatesDir, clusterId),
                disk, journal,
                () -> layout.currentName().orElse(null),
                layout::installedVersion,
                v -> Files.exists(updatesDir.resolve("failed-" + v + ".txt")),
                (version, phase, result, error) ->
                        reporter.add(layout.version(), version, null, phase, result, error),
                write -> self[0].ifQuiet(write),
                updatesDir, clock, files, bootVersion(layout), history);
        this.scheduler = new UpdateScheduler(new UpdateScheduler.Parts(
                UpdateScheduler.Applier.of(applier), releases, new Inputs(),
                tills, this::policySettings, () -> tunables(settings),
                () -> settings.licenseKey().isBlank(), history, this::nudgeReports,
                UpdateScheduler.Sleeper.REAL, clock));
        self[0] = scheduler;
        applier.useTillLink(tills);

        // Every boot hands the scheduler how long the machine was off before it.
        applier.onBoot(boot -> scheduler.atBoot(bootOffFor == null ? null : bootOffFor.get()));
        // Backups keep the copies the applier or the whole-version side still use.
        backups.keep(file ->
                applier.copyInUse().map(c -> c.getFileName().toString()
                        .equals(file.getFileName().toString())).orElse(false)
                || whole.copyInUse().map(c -> c.getFileName().equals(file.getFileName()))
                        .orElse(false));
    }

    /// The downloader every plan shares, so the speed cap and the
    /// payment-in-progress rule apply from this one place.
    static UpdateDownloader downloader(TillLink tills, AgentSettings settings) {
        return new UpdateDownloader(tills::paymentInProgress, settings::updateMaxKBps);
    }

    /// The version folders under the overlay that carry a manifest and are
    /// not mid-preparation, newest first, followed by the installed app root.
    static List<Path> localVersions(AppLayout layout) {
        List<Path> roots = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(layout.overlayRoot())) {
            // Folders ending in .preparing or .unpacking are skipped, so a half-written version is
            // never used as a source. Comparing b against a sorts newest first.
            dirs.filter(Files::isDirectory)
                    .filter(d -> !d.getFileName().toString().endsWith(".preparing")
                            && !d.getFileName().toString().endsWith(".unpacking"))
                    .filter(d -> Files.isRegularFile(d.resolve("manifest.json")))
                    .sorted((a, b) -> AppLayout.compare(
                            b.getFileName().toString(), a.getFileName().toString()))
                    .forEach(roots::add);
        } catch (IOException | RuntimeException e) {
            // No overlay this instant: fall back to the installed root alone.
        }
        // The installed app root is always last and is present even when the overlay cannot be
        // listed.
        roots.add(layout.appRoot());
        return roots;
    }

    /// The core version the fetch runs against.
    static Supplier<String> bootVersion(AppLayout layout) {
        return layout::coreVersion;
    }

    /// How fresh the customer's answer to an offer must be: the
    /// `update.offerFreshMinutes` setting, defaulting to
    /// [`UpdateFetch#CONFIRM_FRESH`] and bounded to 5..1440 minutes.
    static Duration offerFresh(AgentSettings settings) {
        return Duration.ofMinutes(settings.intValue("update.offerFreshMinutes",
                (int) UpdateFetch.CONFIRM_FRESH.toMinutes(), 5, 1440));
    }

    UpdateScheduler scheduler() { return scheduler; }

    UpdateFetch fetch() { return fetch; }

    /// Whether the prepared version is not newer than the installed one, so
    /// there is nothing left to apply.
    static boolean runningAlready(String prepared, String installed) {
        // When either version is unknown, the release is never treated as already running.
        return installed != null && prepared != null && AppLayout.compare(prepared, installed) <= 0;
    }

    void start() {
        // The first check comes 90 seconds after start, then 60 seconds after each run ends. With
        // a fixed delay, a slow minute never overlaps the next one.
        thread.scheduleWithFixedDelay(guarded("update", this::minute),
                90, 60, TimeUnit.SECONDS);
        // Reports wait 2 minutes after start, then sweep every 5 minutes. Nudges can run them
        // sooner.
        reports.scheduleWithFixedDelay(guarded("update report", this::sendReports),
                2, 5, TimeUnit.MINUTES);
    }

    /// One failing run must not kill the schedule: a recurring
    /// [ScheduledExecutorService] cancels every future execution when a run
    /// throws, so every scheduled task is wrapped here.
    static Runnable guarded(String name, Runnable task) {
        return () -> {
            // Throwable is caught, including errors, so nothing escapes and cancels the recurring
            // task.
            try { task.run(); }
            catch (Throwable e) { System.out.println("[" + name + "] " + e); }
        };
    }

    void stop() {
        // shutdownNow interrupts a tick or a report that is already running.
        thread.shutdownNow();
        reports.shutdownNow();
        fetch.close();
    }

    /// Lets the whole-version side count this start.
    void wholeVersionAtStart() { whole.countStart(); }

    void useSureReports(BiPredicate<String, String> send) { whole.useSureReports(send); }

    /// Wires the full-stop ending: stopping everything, exiting and reporting
    /// (see [WholeVersions#useEnding]).
    void useFullStopEnding(Runnable stopEverything, IntConsumer exit,
                           BiConsumer<String, String> report) {
        whole.useEnding(stopEverything, exit, report);
    }

    /// Whether the current hour counts as closed under the policy, using the
    /// live activity or, failing that, the activity seen at boot.
    private boolean closedHourNow() {
        SafeMomentPolicy.Activity activity = loopback.activity();
        // The activity seen at boot stands in only when no live activity is available.
        return scheduler.policy().closedHour(
                activity != null ? activity : loopback.atBoot(), LocalDateTime.now(clock));
    }

    /// The roots the whole-version walk reads: the sibling version folders,
    /// then the local version folders and app root.
    private static List<Path> wholeVersionRoots(AppLayout layout) {
        List<Path> roots = new ArrayList<>(
                VersionTree.under(layout.overlayRoot().getParent().getParent()).versionFolders());
        roots.addAll(localVersions(layout));
        return roots;
    }

    /// The machine resumed from suspend after being off for `offFor`.
    void woke(Duration offFor) { scheduler.woke(offFor); }

    /// Hands the gateway's answer to our telemetry post to the checker.
    void telemetryAnswer(JsonNode answer) {
        fetch.checker().onTelemetryAnswer(answer);
    }

    /// The manual "check now": one forced check, then remember its offer.
    void checkNow() { fetch.tick(true); rememberOffer(); }

    /// One minute of update business on the update thread: schedule memory
    /// and cleanup first, then the check, the whole-version side and the
    /// scheduler.
    void minute() {
        try {
            rememberCommitted();
            cleanupIfDue();
            fetch.tick(false);
            rememberOffer();
            // The whole-version side runs after the check, so it sees this minute's prepared
            // release.
            whole.tick(fetch.prepared(), this::closedHourNow,
                    () -> loopback.gateway() != SafeMomentPolicy.Gateway.UNKNOWN);
            // The scheduler steps last, after schedule memory, cleanup, the offer and the
            // whole-version side have been updated this minute.
            scheduler.tick();
        } catch (RuntimeException e) {
            System.out.println("[update] " + e.toString());
        }
    }

    /// Wakes the report thread now instead of waiting for its periodic sweep.
    private void nudgeReports() {
        // After stop, execute is rejected, and the nudge is simply dropped.
        try { reports.execute(this::sendReports); }
        catch (RuntimeException e) { /* shutting down */ }
    }

    private void sendReports() {
        try { reporter.flush(); }
        catch (RuntimeException e) { /* retried on the next sweep */ }
    }

    /// Once a version commits, remember it and its commit time in the
    /// schedule memory so cleanup can run when it is due.
    private void rememberCommitted() {
        journal.read()
                .filter(e -> e.state() == UpdateJournal.State.COMMITTED
                        && e.committedAt() != null)
                .ifPresent(e -> {
                    Properties s = schedule();
                    // The entry is written only for a newly committed version. This keeps the
                    // first committedAt stable and avoids rewriting the file every minute.
                    if (!e.version().equals(s.getProperty("committedVersion"))) {
                        s.setProperty("committedVersion", e.version());
                        s.setProperty("committedAt", e.committedAt().toString());
                        saveSchedule(s);
                    }
                });
    }

    /// Runs cleanup once per committed version when [Cleanup#due] says so and
    /// the scheduler is not busy, then prints the summary.
    private void cleanupIfDue() {
        Properties s = schedule();
        String version = s.getProperty("committedVersion");
        Instant at = instant(s.getProperty("committedAt"));
        // Cleanup runs at most once per committed version, keyed by cleanedFor. It is skipped
        // while the scheduler is busy and deferred to a later minute when any precondition fails.
        if (version == null || at == null || version.equals(s.getProperty("cleanedFor"))
                || scheduler.busy() || !Cleanup.due(at, clock.instant())) {
            return;
        }
        // cleanedFor is only written when the run yields a result, so an empty result is tried
        // again on the next minute.
        Cleanup.run(layout, logDir, updatesDir, at, clock.instant()).ifPresent(result -> {
            s.setProperty("cleanedFor", version);
            saveSchedule(s);
            result.versions().summary().ifPresent(line -> System.out.println("[update] " + line));
        });
    }

    /// Remember what the cloud last offered and when — the rollout pause's
    /// reference. Only copies the checker's last outcome.
    private void rememberOffer() {
        UpdateChecker.Result last = fetch.checker().last();
        if (last == null) {
            return;
        }
        // An empty string records express evidence that nothing usable was offered, which pauses
        // the rollout while it is fresh. Null means the outcome says nothing either way, so the
        // remembered offer is left untouched.
        String offered = switch (last.outcome()) {
            case NEWER, NOT_NEWER, FAILED_HERE -> last.manifest() == null
                    ? "" : last.manifest().version();
            case NOTHING, HELD -> "";
            default -> null; // no express evidence: the memory stands
        };
        if (offered == null) {
            return;
        }
        Properties s = schedule();
        // Rewriting when only the time changes moves offeredAt forward on every check, even when
        // the same version is offered again. This keeps repeated offers fresh evidence for the
        // rollout pause.
        if (!offered.equals(s.getProperty("offered"))
                || !last.at().toString().equals(s.getProperty("offeredAt"))) {
            s.setProperty("offered", offered);
            s.setProperty("offeredAt", last.at().toString());
            saveSchedule(s);
        }
    }

    /// The rollout pause for `release`, read from the schedule memory.
    boolean rolloutPaused(UpdateFetch.Prepared release) {
        return rolloutPaused(schedule().getProperty("offered"),
                instant(schedule().getProperty("offeredAt")), release, clock.instant());
    }

    /// The rollout pause as a pure rule. With a fresh offer it pauses unless
    /// the offered version is at least the release's version; without one it
    /// pauses until [`#OFFLINE_PROCEED`] has passed since the release was
    /// prepared.
    static boolean rolloutPaused(String offered, Instant offeredAt, UpdateFetch.Prepared release,
                          Instant now) {
        // With no remembered offer, or one older than OFFER_FRESH, the release stays paused until
        // OFFLINE_PROCEED has passed since it was prepared. For example, a release prepared at
        // 10:00 is still paused at 09:59 the next day and may proceed from 10:00 on.
        if (offeredAt == null || offeredAt.isBefore(now.minus(OFFER_FRESH))) {
            return release.preparedAt().isAfter(now.minus(OFFLINE_PROCEED));
        }
        // With a fresh offer, a blank offered version pauses, because blank is how an express
        // "nothing offered" is stored. An offered version older than the release also pauses, so
        // offered 2.3 against release 2.4 pauses while 2.4 against 2.4 proceeds.
        return offered == null || offered.isBlank()
                || AppLayout.compare(offered, release.version()) < 0;
    }

    /// The scheduler's view of releases: prepared by the fetch, planned by
    /// [#planFor], installed through [AppLayout].
    private final class Releases implements UpdateScheduler.Releases {
        public Optional<UpdateFetch.Prepared> prepared() {
            Optional<UpdateFetch.Prepared> p = fetch.prepared();
            // A version the journal holds is not offered again.
            Optional<UpdateJournal.Entry> held = journal.read();
            // A version the journal is holding is hidden first. It is therefore neither treated as
            // running already nor forgotten below.
            if (p.isPresent() && held.isPresent()
                    && held.get().state() == UpdateJournal.State.HOLDING
                    && held.get().version().equals(p.get().version())) {
                return Optional.empty();
            }
            // A release marked hold, or the one the fetch holds, is not executable.
            if (p.isPresent() && (p.get().manifest().hold()
                    || p.get().version().equals(fetch.held()))) {
                return Optional.empty();
            }
            // A release the machine already runs is forgotten, not applied.
            if (p.isPresent() && runningAlready(p.get().version(), layout.installedVersion())) {
                // Forgetting is the only side effect here. A release that is already installed is
                // dropped from the fetch instead of being applied again.
                fetch.forget(p.get().version());
                return Optional.empty();
            }
            // Releases that need a whole-version switch are left to that side.
            if (p.isPresent() && whole.decide(p.get()).need()
                    != FullStopSwitch.Need.NONE) {
                return Optional.empty();
            }
            return p;
        }

        public ApplyPlanner.Plan plan(UpdateFetch.Prepared release) throws IOException {
            return planFor(release.version());
        }

        public void useDesktop(String version) throws IOException {
            layout.useDesktop(version);
        }

        public void done(String version) {
            fetch.forget(version);
        }

        public String running() {
            return layout.version();
        }
    }

    /// Which parts applying `version` changes — core, services, desktop — and
    /// in what order. Memoized on the version, the pointers and the running
    /// core, since each replan walks the disk.
    synchronized ApplyPlanner.Plan planFor(String version) throws IOException {
        Path dir = layout.overlayRoot().resolve(version);
        Path runningCore = UpdateAgent.runningCore();
        // The key includes both pointers and the running core path, so moving either pointer or
        // running a different core forces a fresh disk walk. The method is synchronized because
        // planKey and plan are shared by every caller.
        String key = version + "|" + layout.currentName().orElse("") + "|"
                + layout.pointed("desktop.txt").orElse("") + "|"
                + layout.pointed("core.txt").orElse("") + "|" + runningCore;
        if (key.equals(planKey) && plan != null) {
            return plan;
        }
        List<String> keys = TrustedKeys.release();
        // A version the core pointer already names is never counted as a core change, and the core
        // is then not compared at all.
        boolean core = !layout.pointed("core.txt").equals(Optional.of(version))
                && ReleaseDiff.coreChanges(dir, runningCore, keys);
        boolean pointed = layout.currentName().equals(Optional.of(version));
        boolean services = !pointed && ReleaseDiff.servicesChange(layout, dir, keys);
        boolean desktop = desktopChanges(version, dir, keys);
        // The order list always runs core first, then either services or a pointer move, then
        // desktop. An empty list means nothing needs to change.
        List<ApplyPlanner.Strategy> order = new ArrayList<>();
        if (core) order.add(ApplyPlanner.Strategy.S4);
        // Without a services change, an unpointed version still needs its pointer moved.
        if (services) order.add(ApplyPlanner.Strategy.S1); else if (!pointed) order.add(ApplyPlanner.Strategy.POINTER_ONLY);
        if (desktop) order.add(ApplyPlanner.Strategy.S3);
        plan = new ApplyPlanner.Plan(core, services, desktop, order);
        planKey = key;
        return plan;
    }

    /// Whether `version`'s signed desktop jar differs from the desktop jar in
    /// use, by size and then SHA-256. A version the desktop pointer already
    /// names, or one without a desktop jar, is no change.
    private boolean desktopChanges(String version, Path dir, List<String> keys) throws IOException {
        if (layout.pointed("desktop.txt").equals(Optional.of(version))) {
            return false;
        }
        SignedManifest.Entry next = SignedManifest.read(dir, keys).files().get("desktop-app.jar");
        if (next == null) {
            return false;
        }
        Path now = layout.desktopJar(layout.appRoot().resolve("desktop-app.jar"));
        // Sizes are compared first, so hashing only happens for same-size files. A missing jar or
        // a size mismatch counts as a change.
        if (Files.isRegularFile(now) && Files.size(now) == next.size()) {
            return !next.sha256().equals(Signatures.sha256(now));
        }
        return true;
    }

    /// The live inputs for one scheduler decision: activity, gateway, backup
    /// state, peers, offer answers and the disk verdict.
    private final class Inputs implements UpdateScheduler.Inputs {
        public SafeMomentPolicy.Activity activity() {
            return loopback.activity();
        }

        public SafeMomentPolicy.Activity bootActivity() {
            return loopback.atBoot();
        }

        public SafeMomentPolicy.Gateway gateway() {
            return loopback.gateway();
        }

        public SafeMomentPolicy.Backup backup() {
            try {
                // A failure reading backup state returns null instead of a partial state.
                return new SafeMomentPolicy.Backup(backups.running(), backups.due(Instant.now()));
            } catch (RuntimeException e) {
                return null;
            }
        }

        public List<SafeMomentPolicy.Peer> peers() {
            return loopback.peers();
        }

        public List<SafeMomentPolicy.Peer> peersNow() {
            return loopback.peersNow();
        }

        public String unconfirmed(UpdateFetch.Prepared release, boolean checkNow) {
            // checkNow runs a forced check first so the answer is current.
            if (checkNow) {
                fetch.tick(true);
                // The forced check's outcome is remembered right away, so the rollout pause and
                // the offer answer read the same check.
                rememberOffer();
            }
            return fetch.unconfirmed(release.version(), offerFresh(settings));
        }

        public boolean unreachable(UpdateFetch.Prepared release) {
            return fetch.unreachable(release.version(), offerFresh(settings));
        }

        public int rank() {
            return loopback.rank();
        }

        public DiskGuard.Verdict disk() {
            return disk.apply(postgresBytes());
        }

        public boolean rolloutPaused(UpdateFetch.Prepared release) {
            return AutoUpdates.this.rolloutPaused(release);
        }
    }

    /// The size of the Postgres data directory, cached for an hour.
    private long postgresBytes() {
        Instant now = clock.instant();
        // The value -1 marks "not measured yet". A negative result from sizeOf is therefore
        // measured again on the next call instead of being cached.
        if (pgBytesAt == null || pgBytes < 0
                || now.isAfter(pgBytesAt.plus(Duration.ofHours(1)))) {
            pgBytes = DiskGuard.sizeOf(pgData);
            pgBytesAt = now;
        }
        return pgBytes;
    }

    SafeMomentPolicy.Settings policySettings() { return policySettings(settings); }

    /// The update mode and the two panel timestamps as the policy takes them;
    /// unknown mode texts fall to AUTO.
    static SafeMomentPolicy.Settings policySettings(AgentSettings settings) {
        SafeMomentPolicy.Mode mode = switch (settings.updateMode()) {
            case "closedOnly" -> SafeMomentPolicy.Mode.CLOSED_ONLY;
            case "off" -> SafeMomentPolicy.Mode.OFF;
            default -> SafeMomentPolicy.Mode.AUTO;
        };
        return new SafeMomentPolicy.Settings(mode,
                settings.updatePostponeUntil(), settings.updateOnSince());
    }

    /// The policy tunables, read from settings on each call with bounded
    /// ranges, the rest taken from [SafeMomentPolicy.Tunables#DEFAULT].
    static SafeMomentPolicy.Tunables tunables(AgentSettings s) {
        SafeMomentPolicy.Tunables d = SafeMomentPolicy.Tunables.DEFAULT;
        // The tunables are rebuilt on every call, so a changed setting takes effect on the next
        // decision.
        return new SafeMomentPolicy.Tunables(
                Duration.ofMinutes(s.intValue("update.noSaleMinutes", (int) d.noSale().toMinutes(), 1, 1440)),
                Duration.ofMinutes(s.intValue("update.quietGatewayMinutes", (int) d.quietGateway().toMinutes(), 1, 1440)),
                Duration.ofMinutes(s.intValue("update.idleMinutes", (int) d.idle().toMinutes(), 1, 1440)),
                d.bootOff(), d.bootFastSeconds(),
                Duration.ofDays(s.intValue("update.deadlineDays", (int) d.deadline().toDays(), 1, 60)),
                Duration.ofDays(s.intValue("update.securityDeadlineDays", (int) d.securityDeadline().toDays(), 1, 60)),
                d.notice(), d.postponeCap(), d.securityPostponeCap(), d.heartbeatFresh(),
                s.intValue("update.minHistoryDays", d.minHistoryDays(), 0, 365),
                d.fallbackClosedFrom(), d.fallbackClosedUntil(),
                Duration.ofMinutes(s.intValue("update.peerOffMinutes", (int) d.peerOff().toMinutes(), 1, 10080)),
                Duration.ofMinutes(s.intValue("update.staggerMinutes", (int) d.stagger().toMinutes(), 0, 360)));
    }

    /// The pending release, or none.
    Optional<UpdateFetch.Prepared> prepared() { return releases.prepared(); }

    /// What the update is doing right now, for the screen: the applier's
    /// phase while it is busy (COMMITTED shows as WATCHING), a HOLDING
    /// journal entry, the fetch phase, a till hold, or WAITING for a pending
    /// release.
    String phase(TillLink tills) {
        if (applier.busy() && applier.phase() != null) {
            return UpdateJournal.State.COMMITTED.name().equals(applier.phase())
                    ? "WATCHING" : applier.phase();
        }
        java.util.Optional<UpdateJournal.Entry> held = journal.read();
        if (held.isPresent()
                && held.get().state() == UpdateJournal.State.HOLDING) {
            return UpdateJournal.State.HOLDING.name();
        }
        if (fetch.phase() != null) {
            return fetch.phase().name();
        }
        if (tills.hold().state() != TillLink.HoldState.NONE) {
            return "HOLD";
        }
        return prepared().isPresent() ? "WAITING" : null;
    }

    /// When the window next opens for `release` (`null` when there is no
    /// decision or release, updates are off, or the decision is HOLD): now for
    /// APPLY and REQUEST_HOLD, otherwise the next closed hour, moved earlier
    /// to a daytime deadline and later to a postpone.
    Instant nextWindow(UpdateFetch.Prepared release) {
        SafeMomentPolicy.Decision d = scheduler.lastDecision();
        // The "off" text here matches the mode that policySettings maps to OFF.
        if (d == null || release == null || "off".equals(settings.updateMode())) {
            return null;
        }
        Instant now = clock.instant();
        if (d.kind() == SafeMomentPolicy.Kind.APPLY
                || d.kind() == SafeMomentPolicy.Kind.REQUEST_HOLD) {
            return now;
        }
        if (d.kind() == SafeMomentPolicy.Kind.HOLD) {
            return null;
        }
        SafeMomentPolicy policy = scheduler.policy();
        SafeMomentPolicy.Activity activity = loopback.activity();
        if (activity == null) activity = loopback.atBoot();
        // Scan at most 192 hours ahead for the next closed hour.
        Instant hour = null;
        Instant baseHour = now.truncatedTo(ChronoUnit.HOURS);
        // The scan starts at the next whole hour, so the current hour is never chosen. It runs up
        // to 192 hours, which is eight days: at 14:20, the first candidate is 15:00. When no
        // closed hour is found, hour stays null.
        for (int i = 1; i <= 192 && hour == null; i++) {
            Instant candidate = baseHour.plus(Duration.ofHours(i));
            if (policy.closedHour(activity,
                    LocalDateTime.ofInstant(candidate, clock.getZone()))) {
                hour = candidate;
            }
        }
        // A services step that may run in daytime opens at the decision's deadline if that is sooner.
        ApplyPlanner.Plan runningPlan = scheduler.lastPlan();
        boolean sideDaytime = runningPlan != null
                && runningPlan.next() == ApplyPlanner.Strategy.S1
                && !release.manifest().contract(layout.version());
        if (sideDaytime && d.deadline() != null
                && (hour == null || d.deadline().isBefore(hour))) {
            // A deadline that has already passed opens the window now instead of in the past.
            hour = d.deadline().isBefore(now) ? now : d.deadline();
        }
        Instant due = policy.postponedUntil(
                SafeMomentPolicy.Release.of(release.manifest(), 0,
                        release.preparedAt(), false),
                policySettings());
        // A postpone can only push the window later, and it is ignored when no hour was found.
        if (hour != null && due != null && due.isAfter(hour)) {
            hour = due;
        }
        return hour;
    }

    /// Days left of the postpone cap for this release: 3 for security
    /// releases, 14 otherwise, counted from its prepare time.
    int postponeMaxDays(UpdateFetch.Prepared release) {
        boolean security = release != null && release.manifest().security();
        int cap = security ? 3 : 14;
        // Without a release, the non-security cap of 14 is returned as is.
        if (release == null) {
            return cap;
        }
        Instant limit = release.preparedAt().plus(Duration.ofDays(cap));
        // toDays truncates, and the result is clamped to 0..cap. For example, 3.9 days left of a
        // 3-day security cap reads as 3, and a limit already past reads as 0.
        long left = Duration.between(clock.instant(), limit).toDays();
        return (int) Math.max(0, Math.min(cap, left));
    }

    UpdateReporter reporter() { return reporter; }

    UpdateHistory history() { return history; }

    /// The agent's schedule memory ([#SCHEDULE_FILE]); synchronized because
    /// it is read and written from more than one thread.
    private synchronized Properties schedule() {
        // The memory is read from disk on every call, so each reader sees the last saved state.
        Properties p = new Properties();
        Path file = updatesDir.resolve(SCHEDULE_FILE);
        // A missing file reads as an empty memory, the same as an unreadable one.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException ignored) {
                // An unreadable memory reads as empty.
            }
        }
        return p;
    }

    private synchronized void saveSchedule(Properties p) {
        StringBuilder text = new StringBuilder();
        // Keys are written in sorted order, so the same memory always produces the same file text.
        p.stringPropertyNames().stream().sorted()
                .forEach(k -> text.append(k).append('=').append(p.getProperty(k)).append('\n'));
        try {
            // The directory is created before the write, so a fresh install can save its first
            // memory.
            java.nio.file.Files.createDirectories(updatesDir);
            AppLayout.writeAtomically(updatesDir.resolve(SCHEDULE_FILE), text.toString());
        } catch (IOException ignored) {
            // A lost write is retried on a later minute.
        }
    }

    private static Instant instant(String text) {
        try {
            // Missing, blank or unparseable text reads as null. Callers treat null as "no time
            // remembered".
            return text == null || text.isBlank() ? null : Instant.parse(text.strip());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
