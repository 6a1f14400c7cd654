package bg.market.launcher.agent;

import bg.market.boot.SignedManifest;
import bg.market.launcher.agent.update.FilesFetch;
import bg.market.launcher.agent.update.PreMigrationCopy;
import bg.market.launcher.agent.update.ReleaseManifest;
import bg.market.launcher.agent.update.TillLink;
import bg.market.launcher.agent.update.UpdateApplier;
import bg.market.launcher.agent.update.UpdateFetch;
import bg.market.launcher.agent.update.UpdateReasons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * A WHOLE new version of the app, switched like this: stop everything,
 * point the version tree at the new version's folder, and exit.
 *
 * <p>The steps after a switch (firewall, drivers, rights) run under the task
 * {@code \CTRL36\After switch}; while they are missing for the running
 * version, the task is started again.
 *
 * <p>A switch moves only at start-up or in closed hours, and only while no
 * till from {@link TillLink} is in the way. A version that was given up on is
 * never switched to again; a switched version is on trial and is rolled back
 * when it is not healthy after the watch.
 *
 * <p>This object owns the whole-version lifecycle: it builds
 * {@link WholeTrial}, acts on its verdict, and wires itself into
 * {@link FullStopSwitch} as its {@link FullStopSwitch.Steps}.
 */
final class WholeVersions implements FullStopSwitch.Steps {

    /**
     * The task's full path as schtasks shows it: folder {@code CTRL36},
     * task {@code After switch}.
     */
    static final String AFTER_SWITCH_TASK = "\\CTRL36\\After switch";

    /**
     * The post-switch task is started at most once in this window, so a failure
     * cannot turn into a tight loop.
     */
    private static final Duration TASK_AGAIN = Duration.ofMinutes(10);

    /**
     * The window after the start in which a switch may move outside closed hours.
     */
    private static final Duration AT_START = Duration.ofMinutes(10);

    private final AppLayout layout;
    private final VersionTree tree;
    private final FilesFetch files;
    private final Path updatesDir;
    private final Clock clock;

    /**
     * When the agent started - the {@link #AT_START} window.
     */
    private final Instant started;

    private final FullStopSwitch fullStop = new FullStopSwitch(this);

    /**
     * The repeated-failure verdict on whole versions.
     */
    private final WholeTrial trial;

    /**
     * The start of the running version is counted once.
     */
    private volatile boolean startCounted;

    // wired by useEnding

    private volatile Runnable stopEverything;

    /**
     * Leaves the whole agent with a code.
     */
    private volatile IntConsumer exit;

    /**
     * Until useEnding is called, reports go nowhere.
     */
    private volatile BiConsumer<String, String> report = (type, line) -> {
    };

    /**
     * Until useSureReports is called, no sure report counts as delivered, so nothing that waits on
     * a confirmation is marked as told.
     */
    private volatile BiPredicate<String, String> send = (type, line) -> false;

    private final TillLink tills;

    // who was already told, so none is told twice

    /**
     * The last version whose missing post-switch steps was already reported.
     */
    private String missingReported;

    /**
     * The last why-the-switch-waits line, so it is logged only on a change.
     */
    private String inTheWayLogged;

    /**
     * When the post-switch task was last started.
     */
    private Instant lastTask = Instant.EPOCH;

    /**
     * The last version whose hold was already reported.
     */
    private String heldLogged;

    // who copies and who stops, once the service parts exist

    private volatile UpdateApplier.Copies copies;

    private volatile UpdateApplier.Services services;

    /**
     * The version the copy before the migrations was made for.
     */
    private String copyFor;

    /**
     * The copy made for {@link #copyFor}; null = no copy.
     */
    private UpdateApplier.Copy copyMade;

    WholeVersions(AppLayout layout, VersionTree tree, FilesFetch files, Path updatesDir, TillLink tills, Clock clock) {
        this.tills = tills;
        this.trial = new WholeTrial(tree.root());
        this.updatesDir = updatesDir;
        this.layout = layout;
        this.tree = tree;
        this.files = files;
        this.clock = clock;
        this.started = clock.instant();
    }

    /**
     * The channel for reports whose delivery must be confirmed.
     */
    void useSureReports(BiPredicate<String, String> send) {
        this.send = send;
    }

    /**
     * Wires the way the whole agent stops: everything off, then an exit code.
     */
    void useEnding(Runnable stopEverything, IntConsumer exit, BiConsumer<String, String> report) {
        this.report = report;
        this.stopEverything = stopEverything;
        this.exit = exit;
    }

    /**
     * Wires who copies and who stops everything, once the service parts exist.
     */
    void useParts(UpdateApplier.Copies copies, UpdateApplier.Services services) {
        this.copies = copies;
        this.services = services;
    }

    /**
     * Whether the whole-version switch runs at all: only once the ending is
     * wired, on a packaged start, with a stub that speaks a protocol.
     */
    boolean active() {
        // exit is set only by useEnding, so an unwired agent never switches.
        return exit != null && layout.packaged() && FullStopSwitch.stubProtocol() > 0;
    }

    /**
     * Asks the whole-version deciders about one fetched version.
     */
    FullStopSwitch.Decision decide(UpdateFetch.Prepared prepared) {
        FullStopSwitch.Decision none = new FullStopSwitch.Decision(
                FullStopSwitch.Need.NONE, EnumSet.noneOf(ReleaseDiff.Kind.class), "");
        if (!active()) {
            return none;
        }
        try {
            Map<String, SignedManifest.Entry> running = SignedManifest
                    .read(layout.appRoot(), TrustedKeys.release())
                    .files();
            String text = Files.readString(manifestOf(prepared.version()), StandardCharsets.UTF_8);
            // Reached only after both manifests were read, so a missing manifest makes the version
            // unjudged rather than failed.
            if (WholeTrial.failed(tree.root(), prepared.version())) {
                return new FullStopSwitch.Decision(FullStopSwitch.Need.FAILED,
                        EnumSet.noneOf(ReleaseDiff.Kind.class),
                        "given up on this till (failed- or stub-reverted-" + prepared.version() + ".txt) - never switched to again");
            }
            // The minimum stub protocol comes from the fetched version's manifest text and is
            // compared with the stub's own.
            return FullStopSwitch.decide(prepared.manifest(), FullStopSwitch.minStub(text),
                    running, FullStopSwitch.stubProtocol());
        } catch (IOException | RuntimeException e) {
            // This fetched version cannot be judged yet: nothing is decided until
            // the next minute. RuntimeException too - the stub line and the SIGNED
            // manifest are read here, and a broken signature must not throw out of it.
            System.out.println("[update] whole version: " + prepared.version()
                    + " cannot be judged now - " + e.getMessage());
            return none;
        }
    }

    /**
     * Records the start of a whole version on trial - once.
     */
    void countStart() {
        // startCounted is set before the attempt, so a failing start record here is not retried by
        // countStart or tick.
        if (!active() || startCounted) {
            return;
        }
        startCounted = true;
        try {
            act(trial.onStart(layout.installedVersion()));
            reportGivenUp(layout.installedVersion());
        } catch (IOException | RuntimeException e) {
            System.out.println("[update] whole version on trial, at start: " + e.getMessage());
        }
    }

    /**
     * The whole-version lane of the update loop: records the start of a whole
     * version on trial and watches it, starts the post-switch task while its
     * steps are missing, and moves the switch one step toward a fetched version
     * that needs a whole switch.
     */
    void tick(Optional<UpdateFetch.Prepared> prepared, BooleanSupplier closedHour, BooleanSupplier healthy) {
        if (!active()) {
            return;
        }
        // Everything else runs even with nothing fetched: the version already
        // running may never have had its start record or its next watch.
        String running = layout.installedVersion();
        try {
            // If onStart throws, startCounted stays false and this minute's watch is skipped, so
            // the next tick tries the start record again before any watch.
            act(startCounted ? WholeTrial.Action.NONE : trial.onStart(running));
            startCounted = true;
            // The watch time is measured from this agent's start, not from the switch.
            act(trial.onMinute(running, Duration.between(started, clock.instant()), healthy.getAsBoolean()));
        } catch (IOException e) {
            System.out.println("[update] whole version on trial: " + e.getMessage());
        }
        reportRevertRefused(running);
        reportGivenUp(running);

        // The post-switch steps run whether or not a new version is fetched this
        // minute: as long as they are missing for the running version, the task
        // is started again, at most once per TASK_AGAIN.
        if (running != null && !FullStopSwitch.afterSwitchDone(tree.root(), running) && due()) {
            String line = "версия " + running + ": стъпките след смяната (стена, драйвери, права) още не са направени - задачата \\CTRL36\\After switch е пусната";
            System.out.println("[update] AFTER_SWITCH_MISSING " + line);
            if (!running.equals(missingReported)) {
                missingReported = running;
                report.accept("AFTER_SWITCH_MISSING", line);
            }
            runTask();
        }

        // Everything above has already run; only the switch itself needs a fetched version.
        if (prepared.isEmpty()) {
            return;
        }
        UpdateFetch.Prepared p = prepared.get();
        FullStopSwitch.Decision d = decide(p);
        // heldLogged keeps one version only, so a held version is reported again once another held
        // version has been seen in between.
        if (d.need() == FullStopSwitch.Need.HELD) {
            // A held version is reported once per version.
            if (!p.version().equals(heldLogged)) {
                heldLogged = p.version();
                System.out.println("[update] UPDATE_HELD " + p.version() + " - " + d.why());
                report.accept("UPDATE_HELD", d.why());
            }
        } else if (d.need() == FullStopSwitch.Need.WHOLE) {
            try {
                // A till in the way holds the switch back.
                String inTheWay = FullStopSwitch.tillsInTheWay(tills.tills(), clock.instant());
                // inTheWayLogged is not cleared when nothing is in the way, so the same reason
                // coming back later is not logged again.
                if (inTheWay != null && !inTheWay.equals(inTheWayLogged)) {
                    inTheWayLogged = inTheWay;
                    System.out.println("[update] whole version " + p.version() + " waits: " + inTheWay);
                }
                // step is called even when moving is not allowed; the flag allows it only in the
                // start window or closed hours, and only with no till in the way.
                FullStopSwitch.Phase phase = fullStop.step(p.version(),
                        (atStart() || closedHour.getAsBoolean()) && inTheWay == null);
                System.out.println("[update] whole version " + p.version() + ": " + phase + " (" + d.why() + ")");
            } catch (IOException | RuntimeException e) {
                // A failure here must not cut the next tick.
                System.out.println("[update] whole version " + p.version() + ": " + e.getMessage()
                        + " - tried again in a minute");
            }
        }
    }

    private void act(WholeTrial.Action action) throws IOException {
        // A commit is only logged here.
        if (action == WholeTrial.Action.COMMIT) {
            System.out.println("[update] whole version " + layout.installedVersion()
                    + " COMMITTED - healthy after the watch");
        } else if (action == WholeTrial.Action.ROLL_BACK) {
            String running = layout.installedVersion();
            // The floor is read now, and the anonymous Ending passes on to the handlers wired by
            // useEnding.
            WholeGoBack.roll(trial, running, floorOf(running), copies, services, report, new WholeGoBack.Ending() {
                @Override
                public void stopEverything() {
                    WholeVersions.this.stopEverything.run();
                }

                @Override
                public void pointAt(String version) throws IOException {
                    tree.switchTo(version);
                }

                @Override
                public void exit(int code) {
                    WholeVersions.this.exit.accept(code);
                }
            });
        }
    }

    /**
     * The rollback floor from the running version's manifest. Read at roll,
     * not cached.
     */
    private String floorOf(String running) {
        try {
            return ReleaseManifest.parse(Files.readString(
                    layout.appRoot().resolve("manifest.json"), StandardCharsets.UTF_8)).rollbackFloor();
        } catch (IOException | RuntimeException e) {
            // An unreadable manifest must not block GETTING BACK from a bad
            // version: the running version itself is taken as the floor.
            System.out.println("[update] whole version " + running + ": its rollbackFloor cannot be read - " + e.getMessage());
            // With the running version as the floor, the rollback still goes ahead.
            return running;
        }
    }

    /**
     * Reports once that the stub refused to revert a version that did not start
     * twice; a {@code .reported} marker is written once the report went out.
     */
    private void reportRevertRefused(String running) {
        if (running == null) {
            return;
        }
        Path refused = tree.root().resolve("stub-revert-refused-" + running + ".txt");
        Path reported = tree.root().resolve("stub-revert-refused-" + running + ".reported");
        try {
            if (Files.isRegularFile(refused) && !Files.exists(reported)) {
                String line = "версия " + running + " не тръгна два пъти, стартовият файл не я върна назад: "
                        + UpdateReasons.bg(
                        Files.readString(refused, StandardCharsets.UTF_8).strip());
                System.out.println("[update] UPDATE_HELD " + line);
                // The marker is written only when delivery is confirmed; an unconfirmed send
                // leaves no marker and is sent again next tick.
                if (send.test("UPDATE_HELD", line)) {
                    AppLayout.writeAtomically(reported, clock.instant() + "\n");
                }
            }
        } catch (IOException e) {
            System.out.println("[update] stub-revert-refused-" + running + ": " + e.getMessage());
        }
    }

    /**
     * Reports the versions this machine gave up on or held back. This call site
     * runs every minute; {@code WholeTrial.tellVendor} decides what is due.
     */
    private void reportGivenUp(String running) {
        if (running == null) {
            return;
        }
        try {
            int told = trial.tellVendor(running, send);
            if (told > 0) {
                System.out.println("[update] told the vendor " + told + " of a whole version given up or held");
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[update] the versions given up cannot be told now: " + e.getMessage());
        }
    }

    /**
     * The copy a rollback depends on: while one is on trial, its prune must
     * not reach the folder.
     */
    Optional<Path> copyInUse() {
        try {
            String state = trial.state();
            // Only a trial still in progress protects its copy; an empty or finished state, or a
            // null copy, gives empty.
            return state.isEmpty() || state.equals("COMMITTED")
                    || state.equals("ROLLED_BACK") || state.equals("ABANDONED")
                    ? Optional.empty() : Optional.ofNullable(trial.copy());
        } catch (IOException e) {
            // An unreadable trial state counts as no copy in use.
            return Optional.empty();
        }
    }

    // ---------------------------------------------------------------------
    // The trigger: the files, the clock and the task.
    // ---------------------------------------------------------------------

    /**
     * Whether the post-switch task is due again.
     */
    private boolean due() {
        // lastTask starts at EPOCH, so the first check after start is always due.
        return Duration.between(lastTask, clock.instant()).compareTo(TASK_AGAIN) >= 0;
    }

    /**
     * True only in the {@link #AT_START} window after the start.
     */
    private boolean atStart() {
        // Strictly less than AT_START: at exactly 10 minutes the start window is closed.
        return Duration.between(started, clock.instant()).compareTo(AT_START) < 0;
    }

    private Path manifestOf(String version) {
        return layout.overlayRoot().resolve(version).resolve("manifest.json");
    }

    // ---------------------------------------------------------------------
    // The Steps, one per seam of FullStopSwitch.
    // ---------------------------------------------------------------------

    @Override
    public boolean sealed(String version) {
        return tree.sealed(version);
    }

    @Override
    public boolean ready(String version) {
        Path ready = tree.ready(version);
        // The ready folder is checked again, not trusted by its presence.
        return Files.isDirectory(ready) && tree.check(ready, version).ok();
    }

    @Override
    public void layOut(String version) throws IOException {
        // The new version's signed manifest sits in its overlay folder.
        Path agentApp = layout.overlayRoot().resolve(version);
        String text = Files.readString(agentApp.resolve("manifest.json"), StandardCharsets.UTF_8);
        // The signature is read as ASCII and trimmed, so a trailing newline in the file does not
        // reach prepare.
        String signature = Files.readString(agentApp.resolve("manifest.sig"), StandardCharsets.US_ASCII).trim();

        // Disk space: the sum of file sizes from the signed manifest is one full
        // release folder; twice that plus a 2 GB reserve must be free.
        long nominal = ReleaseManifest.parse(text).files().values().stream()
                .mapToLong(ReleaseManifest.FileEntry::size).sum();
        // The folder is created first because getFileStore needs an existing path.
        Files.createDirectories(tree.root());
        long free = Files.getFileStore(tree.root()).getUsableSpace();
        // Needs twice the release size plus 2 GiB (2147483648 bytes): a 1,500 MB release needs
        // 3,000 MB plus 2 GB free, or the lay-out stops here before anything is written.
        if (free < 2 * nominal + 2147483648L) {
            throw new IOException("не стига място за цялата версия " + version + ": нужни "
                    + (2 * nominal >> 20) + " MB + 2 GB, свободни " + (free >> 20) + " MB");
        }

        VersionTree.Result laid;
        try {
            laid = tree.prepare(version, text, signature, files);
        } catch (FilesFetch.Unavailable offline) {
            // The zip fallback: when the files cannot be fetched, the version's
            // downloaded zip is laid out instead.
            Path zip = updatesDir.resolve(version + ".zip");
            if (!Files.isRegularFile(zip)) {
                // Rethrown unchanged, so the caller sees the fetch's offline verdict and not a
                // missing-zip error.
                throw offline; // neither the fetch nor a zip - keep the fetch's offline verdict
            }
            laid = tree.prepareFromZip(version, text, signature, zip);
        }
        System.out.println("[update] whole version " + version + " laid out in "
                + laid.dir() + " (" + laid.linked() + " files linked)");
    }

    @Override
    public void askSystemToSeal() throws IOException {
        // Sealing is left to the After switch task.
        runTask();
    }

    /**
     * Starts the task, waiting at most 30 seconds for schtasks to return.
     */
    private void runTask() {
        // The time is taken before the start, so a start that fails still counts toward TASK_AGAIN
        // and cannot be retried every minute.
        lastTask = clock.instant();
        try {
            Process run = new ProcessBuilder("schtasks", "/run", "/tn", AFTER_SWITCH_TASK)
                    .redirectErrorStream(true).start();
            // Only the wait is bounded: a schtasks that hangs is destroyed. Whether the task did
            // its steps is judged later, through afterSwitchDone and sealed.
            if (!run.waitFor(30, TimeUnit.SECONDS)) {
                run.destroy();
            }
        } catch (IOException e) {
            System.out.println("[update] the task " + AFTER_SWITCH_TASK + " could not be started: " + e.getMessage());
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the loop that runs this tick.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean copyBeforeMigrations(String version) throws IOException {
        // Both are reset first, so an exception or a failed make below never leaves a copy from an
        // earlier call in place.
        copyFor = version;
        copyMade = null;
        if (copies == null) {
            System.out.println("[update] whole version " + version + ": no backups on this launcher - no copy before the migrations");
            // Without backups the switch goes on with no copy; point() then records a null copy.
            return true;
        }
        ReleaseManifest release = ReleaseManifest.parse(
                Files.readString(manifestOf(version), StandardCharsets.UTF_8));
        String running = layout.installedVersion();
        switch (PreMigrationCopy.decide(release, running, copies.lastBackupAt(), copies.writes())) {
            case MAKE:
                copyMade = copies.make("преди обновление");
                if (copyMade == null) {
                    System.out.println("[update] whole version " + version
                            + ": the copy before the migrations failed - " + copies.lastError()
                            + "; tried again in a minute");
                    // False keeps the switch from moving on this minute; copyFor is set but
                    // copyMade stays null.
                    return false;
                }
                break;
            case SKIP_BACKUP_IS_CURRENT:
                // The backup covers THIS state now - and on trial it will itself
                // be the rollback copy.
                copyMade = copies.latest();
                break;
            default:
                copyMade = null;
                break;
        }
        System.out.println("[update] whole version " + version + ": copy before the migrations "
                + (copyMade == null ? "not needed" : copyMade.file()));
        return true;
    }

    @Override
    public void stopEverything() {
        stopEverything.run();
    }

    @Override
    public void point(String version) throws IOException {
        // Only the copy made for THIS target counts, or none.
        UpdateApplier.Copy copy = version.equals(copyFor) ? copyMade : null;
        // The trial is recorded before the tree moves, with the version the tree points at now
        // (null if none) as the one to go back to.
        trial.switched(tree.current().orElse(null), version,
                copy == null ? null : copy.file(), copy == null ? null : copy.at());
        tree.switchTo(version);
    }

    @Override
    public void exit(int code) {
        exit.accept(code);
    }
}
