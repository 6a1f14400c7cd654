package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and prepares newer releases without touching the running install.
 *
 * <p>A {@code prepared.properties} marker keeps a version downloaded and
 * verified across restarts, so preparation runs once. Journal steps are
 * written only while quiet ({@link Gate}). A verification refusal marks the
 * version in {@code failed-<version>.txt}.
 */
public final class UpdateFetch implements AutoCloseable{

    /**
     * The prepared marker holds a "version=" line and a "preparedAt=" line. It is written
     * atomically by remember and deleted by forget, or by prepared() once it turns stale.
     */
    public static final String FILE = "prepared.properties";

    /**
     * The signer's held versions - one "version=since" per line, rewritten
     * atomically.
     */
    public static final String HELD_FILE = "held.properties";

    /** How old the last answer may be to count as confirming an offer. */
    public static final Duration CONFIRM_FRESH = Duration.ofMinutes(120L);

    /**
     * preparedAt is when the version was first prepared; preparing the same version again keeps
     * the earlier instant.
     */
    public record Prepared(String version, ReleaseManifest manifest, java.time.Instant preparedAt){}

    /**
     * What the update is doing right now; {@code null} when idle.
     */
    public enum Phase{CHECKING, DOWNLOADING, PREPARING}

    /**
     * Runs the work only while quiet.
     */
    @FunctionalInterface
    public interface Gate{
        void ifQuiet(Runnable work);
    }

    /**
     * Appends one audit entry: version, step, result, detail.
     */
    @FunctionalInterface
    public interface Report{
        void report(String version, String step, String result, String detail);
    }

    private final UpdateChecker checker;
    private final UpdateDownloader downloader;
    private final UpdatePreparer preparer;
    private final java.util.function.Function<ReleaseManifest, UpdateDownloader.Request> request; // full-zip download
    private final DiskGuard disk;
    private final UpdateJournal journal;
    private final java.util.function.Supplier<String> current; // live player version
    private final java.util.function.Supplier<String> installed;
    private final java.util.function.Predicate<String> failedHere;
    private final Report report;
    private final Gate gate;
    private final Path dir;
    private final java.time.Clock clock;

    private final FilesFetch files; // per-file path; null = full zip only
    private final java.util.function.Supplier<String> boot; // live launcher.core (null: gate off)
    private final UpdateHistory history; // refusal records; null = report instead
    /**
     * One daemon thread at the lowest priority, so preparations run one after another and never
     * keep the process alive.
     */
    private final ExecutorService preparing = Executors.newSingleThreadExecutor(
            r -> {var t = new Thread(r, "agent-update-prepare");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;});

    /**
     * These fields are volatile because the status getters read them from other threads while the
     * check, the download worker and the preparing worker write them.
     */
    private volatile Phase phase;
    private volatile String available, lastError, held;
    private volatile java.util.concurrent.CompletableFuture<?> running;
    private volatile bg.market.launcher.agent.update.UpdateChecker.Result lastAnswer;
    /**
     * True while the running fetch goes per file rather than as one package.
     */
    private volatile boolean small;
    /**
     * Kept only in memory, so after a restart each disk-low case is reported again; refuseOnce
     * also checks the history.
     */
    private String reportedLow; // version/step of the last disk-low report
    private String refusedBoot; // last version reported as boot-floor refused

    /**
     * The short form passes the installed version as the boot supplier, so minBoot is compared
     * against it. It has no per-file fetching, and without a history a boot refusal goes to the
     * report.
     */
    public UpdateFetch(
            UpdateChecker checker, UpdateDownloader downloader, UpdatePreparer preparer,
            java.util.function.Function<ReleaseManifest, UpdateDownloader.Request> request,
            DiskGuard disk, UpdateJournal journal, java.util.function.Supplier<String> current,
            java.util.function.Supplier<String> installed,
            java.util.function.Predicate<String> failedHere, Report report, Gate gate, Path updatesDir, java.time.Clock clock){this(
                checker, downloader, preparer, request, disk, journal, current, installed, failedHere,
                report, gate, updatesDir, clock, null, installed, null);
    }

    /**
     * The full form: per-file fetching, the boot-floor gate and the
     * refusal history.
     */
    public UpdateFetch(
            UpdateChecker checker, UpdateDownloader downloader, UpdatePreparer preparer,
            java.util.function.Function<ReleaseManifest, UpdateDownloader.Request> request,
            DiskGuard disk, UpdateJournal journal, java.util.function.Supplier<String> current,
            java.util.function.Supplier<String> installed,
            java.util.function.Predicate<String> failedHere, Report report, Gate gate, Path updatesDir, java.time.Clock clock,
            FilesFetch files, java.util.function.Supplier<String> boot, UpdateHistory history
    ){
        this.files = files;
        this.boot = boot;
        this.history = history;
        this.checker = checker;
        this.downloader = downloader;
        this.preparer = preparer;
        this.request = request;
        this.disk = disk;
        this.journal = journal;
        this.current = current;
        this.installed = installed;
        this.failedHere = failedHere;
        this.report = report;
        this.gate = gate;
        this.dir = updatesDir;
        this.clock = clock;
    }

    public UpdateChecker checker(){
        return checker;
    }

    public Phase phase(){
        return phase;
    }

    public String available(){
        return available;
    }

    public String lastError(){
        return lastError;
    }

    public String held(){
        return held;
    }

    /**
     * True while the running fetch goes per file rather than as one package.
     */
    public boolean small(){
        return small;
    }

    public UpdateDownloader.Progress progress(){
        return downloader.progress();
    }

    public boolean busy(){
        var now = running;
        return now != null && !now.isDone();
    }

    /**
     * One schedule's decision: fetch and prepare a newer version, or clear
     * stale markers. Skipped while a fetch runs, and unless forced or due.
     */
    public synchronized void tick(boolean force){
        // A running fetch blocks even a forced tick; force only skips the due check.
        if(busy() || !force && !checker.due())return;
        phase = Phase.CHECKING;
        UpdateChecker.Result result;
        try{
            result = checker.check();
        }finally{
            // Cleared in finally so a check that throws does not leave CHECKING showing.
            phase = null;
        }
        // Errors never overwrite the last real answer.
        if(result.outcome() != bg.market.launcher.agent.update.UpdateChecker.Outcome.ERROR)lastAnswer = result;
        // Recorded before the switch for any outcome that carries a manifest, so the isHeld calls
        // below already see it.
        if(result.manifest() != null && result.manifest().hold()){
            rememberHeld(result.manifest().version());
        }
        switch(result.outcome()){
            case NEWER -> {
                available = result.manifest().version();
                lastError = null;
                // A held version is never fetched; a prepared copy of it is dropped.
                if(result.manifest().hold() || isHeld(available)){
                    held = available;
                    forget(available);
                }else{
                    held = null;
                    // A version that needs a newer launcher is not downloaded;
                    // the refusal is recorded once.
                    var tooOld = needsNewerBoot(result.manifest());
                    if(tooOld != null){
                        lastError = tooOld;
                        refuseOnce(result.manifest().version(), tooOld);
                    }else{
                        var have = prepared();
                        // A fetch starts only when no valid marker names this version, so an
                        // already prepared copy is not fetched twice.
                        if(have.isEmpty() || !have.get().version().equals(available))start(result);
                    }
                }
            }
            case HELD -> {
                // The signer holds this version: remember it and drop any
                // prepared copy.
                available = null;
                lastError = null;
                held = result.held();
                rememberHeld(result.held());
                forget(result.held());
            }
            case NOTHING, NOT_NEWER -> {
                available = null;
                lastError = null;
                held = null;
                if(result.manifest() != null && isHeld(result.manifest().version())){
                    // A held version must not stay prepared.
                    forget(result.manifest().version());
                }
            }
            // For ERROR, available and held keep their previous values.
            default -> lastError = result.error(); // earlier answers stay valid
        }
    }

    private void start(UpdateChecker.Result offer){
        var m = offer.manifest();
        var v = m.version();
        // Per-file fetching needs the files kit and files in the manifest;
        // otherwise, or without a plan, the whole package is downloaded.
        FilesFetch.Plan plan = null;
        if(files != null && !m.files().isEmpty()){
            try{
                // When planning throws Unavailable, the tick continues with a full-package
                // download.
                plan = files.plan(m);
            }catch(FilesFetch.Unavailable unusable){
                plan = null; // fall back to the whole package
            }
        }
        var req = request.apply(m);
        // Check the disk before anything is pulled; unpacking is checked later.
        long need;
        if(plan != null){
            need = plan.missingBytes();
        }else{
            // Worked example: with a 100 MB package and a 40 MB .part, need is 60 MB. A finished
            // target counts as the full size, so need is 0. Math.max keeps need at zero or above
            // if the .part is larger than the manifest size.
            long have = 0;
            try{
                have = java.nio.file.Files.isRegularFile(req.part())
                        ? java.nio.file.Files.size(req.part())
                        : java.nio.file.Files.isRegularFile(req.target()) ? m.size() : 0;
            }catch(java.io.IOException ignored){}
            need = Math.max(0, m.size() - have); // a resumed .part needs less room
        }
        var room = disk.download(need);
        if(!room.ok()){
            refuse(v, "DOWNLOADING", room);
            return;
        }
        journalStep(v, bg.market.launcher.agent.update.UpdateJournal.State.AVAILABLE);
        journalStep(v, bg.market.launcher.agent.update.UpdateJournal.State.DOWNLOADING);
        phase = Phase.DOWNLOADING;
        // Set before the worker starts so readers see it from the beginning; filesOrPackage may
        // clear it.
        small = plan != null;
        // plan is assigned more than once, so the lambda below needs this final copy.
        var chosen = plan;
        // The download runs on the downloader's worker; preparing runs on
        // our own daemon worker.
        var fetched = chosen == null
                ? downloader.start(req).thenApply(zip -> new Fetched(bg.market.launcher.agent.update.UpdatePreparer.Source.zip(zip), java.util.Map.of()))
                : downloader.submit(() -> filesOrPackage(m, chosen, req));
        // running is the prepare stage, so busy() stays true until preparation ends, not just the
        // download.
        running = fetched.thenApplyAsync(got -> {
            phase = Phase.PREPARING;
            journalStep(v, bg.market.launcher.agent.update.UpdateJournal.State.DOWNLOADED);
            var unpack = disk.prepare(m.unpackedBytes());
            if(!unpack.ok()){
                // When unpack room is refused, a later tick finds the finished target and asks for
                // no download room.
                refuse(v, "PREPARING", unpack); // package stays downloaded
                return null;
            }
            try{
                preparer.prepare(v, got.source(), offer.manifestText(), offer.signature());
                // The per-file copies are dropped only after a successful prepare, so a failed
                // prepare can reuse them.
                if(files != null)files.forget(got.fetchedFiles());
                var done = new Prepared(v, m, clock.instant());
                // The marker is written before the PREPARED journal step. If writing it throws,
                // the step is not journalled.
                remember(done);
                journalStep(v, bg.market.launcher.agent.update.UpdateJournal.State.PREPARED);
                lastError = null;
                return done;
            }catch(bg.market.launcher.agent.update.UpdatePreparer.Refused refused){
                lastError = refused.getMessage();
                markFailed(v, refused.getMessage());
                report.report(v, "PREPARING", "FAILED", refused.getMessage());
                return null;
            }catch(java.io.IOException e){
                lastError = e.getMessage();
                return null;
            }
        }, preparing).whenComplete((done, failure) -> {
            phase = null;
            if(failure != null){
                var cause = failure.getCause() != null ? failure.getCause() : failure;
                lastError = "Обновлението " + v + " не се свали: " + cause.getMessage();
            }
        });
    }

    /**
     * What was fetched: the source to prepare from and the files this fetch
     * downloaded.
     */
    private record Fetched(bg.market.launcher.agent.update.UpdatePreparer.Source source,
                           java.util.Map<String, java.nio.file.Path> fetchedFiles){}

    /**
     * Fetches per file; when that is unavailable, falls back to the whole
     * package after checking the disk. Runs on the downloader's worker.
     */
    private Fetched filesOrPackage(ReleaseManifest m,
            FilesFetch.Plan plan, UpdateDownloader.Request zip) throws java.io.IOException{
        try{
            var sources = files.fetch(m, plan);
            return new Fetched(FilesFetch.source(m, sources), sources);
        }catch(FilesFetch.Unavailable old){
            // From here on the fetch is one package, and readers of small() see that.
            small = false; // now one package
        }
        // The full size is checked, because the earlier room check covered only the per-file
        // missing bytes.
        var room = disk.download(m.size());
        if(!room.ok()){
            refuse(m.version(), "DOWNLOADING", room);
            // Throwing fails the chain. whenComplete then replaces lastError with a message that
            // includes this one.
            throw new java.io.IOException(room.message());
        }
        return new Fetched(bg.market.launcher.agent.update.UpdatePreparer.Source.zip(downloader.download(zip)), java.util.Map.of());
    }

    /**
     * Non-null (the reason) when the release needs a newer launcher than
     * the running one.
     */
    private String needsNewerBoot(ReleaseManifest m){
        return needsNewerCore(m.version(), m.minBoot(), boot == null ? null : boot.get());
    }

    /**
     * The minBoot rule itself: a core at least minBoot passes; a blank or
     * 0.0.0 floor, or an unknown core, never refuses. Non-null = the refusal
     * reason.
     */
    public static String needsNewerCore(String version, String minBoot, String core){
        // A blank floor, a floor of 0.0.0 or an unknown core passes. Otherwise the release passes
        // only when minBoot compares at or below the core.
        if(minBoot == null || minBoot.isBlank() || "0.0.0".equals(minBoot.strip()) || core == null
                || AppLayout.compare(minBoot.strip(), core) <= 0)return null;
        return "Версия " + version + " иска лаунчер поне " + minBoot.strip()
                + ", а тази каса работи с " + core
                + " - не се сваля. Нужна е нова инсталация от доставчика.";
    }

    /**
     * Why this version should not be applied now: the signer holds it, or
     * no answer younger than {@code fresh} offers exactly this version.
     * Null when it is confirmed.
     */
    public String unconfirmed(String version, java.time.Duration fresh){
        // Held is checked first, so a held version is refused even when a fresh answer offers it.
        if(isHeld(version))return "доставчикът задържа версия " + version;
        var last = lastAnswer;
        var now = clock.instant();
        // Worked example: with fresh at 120 minutes and now at 11:30, an answer from 09:00 is
        // before 09:30 and too old. An answer exactly 120 minutes old still counts, because
        // isBefore is strict.
        if(last == null || last.at() == null || last.at().isBefore(now.minus(fresh)))
            return "няма отговор от сървъра на доставчика за версия " + version + " в последните " + fresh.toMinutes() + " минути";
        // NOT_NEWER confirms as well, because its manifest is still the version on offer.
        if(last.manifest() == null ||
                last.outcome() != bg.market.launcher.agent.update.UpdateChecker.Outcome.NEWER &&
                last.outcome() != bg.market.launcher.agent.update.UpdateChecker.Outcome.NOT_NEWER)
            return "доставчикът не предлага версия " + version + " на тази каса";
        if(!version.equals(last.manifest().version()))
            return "доставчикът предлага версия " + last.manifest().version() + ", не " + version;
        if(last.manifest().hold())return "доставчикът задържа версия " + version;
        return null;
    }

    /**
     * True when the last check failed and no successful answer is younger
     * than {@code fresh}; never for a null or held version.
     */
    public boolean unreachable(String version, java.time.Duration fresh){
        var last = checker.last();
        // checker.last() includes errors, while lastAnswer skips them; both are needed to tell
        // "failing now" from "long silent".
        if(version == null || isHeld(version) || last == null || last.outcome() != bg.market.launcher.agent.update.UpdateChecker.Outcome.ERROR)return false;
        var answer = lastAnswer;
        return answer == null || answer.at() == null || answer.at().isBefore(clock.instant().minus(fresh));
    }

    /**
     * Whether the signer held this version, as remembered in
     * {@code held.properties}.
     */
    public boolean isHeld(String version){
        return version != null && heldVersions().containsKey(version);
    }

    /**
     * Reread on every call, so a rewrite of held.properties counts at once. A missing or
     * unreadable file means nothing is held.
     */
    private java.util.Properties heldVersions(){
        var held = new java.util.Properties();
        var p = dir.resolve(HELD_FILE);
        if(java.nio.file.Files.isRegularFile(p)){
            try(var in = java.nio.file.Files.newBufferedReader(p, java.nio.charset.StandardCharsets.UTF_8)){
                held.load(in); // "version=since"
            }catch(java.io.IOException | IllegalArgumentException ignored){
                // unreadable: treated as nothing held
            }
        }
        return held;
    }

    /**
     * Remembers a held version once; best effort.
     */
    private synchronized void rememberHeld(String version){
        var held = heldVersions();
        if(held.containsKey(version))return; // one line per version
        held.setProperty(version, clock.instant().toString());
        var text = new StringBuilder();
        held.stringPropertyNames().stream()
                .sorted(AppLayout::compare)
                .forEach(v -> text.append(v).append('=').append(held.getProperty(v)).append('\n'));
        try{
            java.nio.file.Files.createDirectories(dir);
            AppLayout.writeAtomically(dir.resolve(HELD_FILE), text.toString());
        }catch(java.io.IOException ignored){}
    }

    /**
     * Records a boot-floor refusal once per version: in the history unless
     * it is already there, or as a report without a history.
     */
    private void refuseOnce(String version, String reason){
        // The in-memory check stops repeats within this run; the history scan below stops them
        // across restarts.
        if(version.equals(refusedBoot))return;
        refusedBoot = version;
        if(history == null){
            report.report(version, "CHECKING", "REFUSED", reason);
            return;
        }
        boolean written = history.all().stream()
                .anyMatch(e -> version.equals(e.to()) && "REFUSED".equals(e.result()));
        if(!written){
            try{
                history.append(new UpdateHistory.Entry(
                        clock.instant(), current.get(), version, null,
                        "CHECKING", "REFUSED", reason, 0, 0));
            }catch(java.io.IOException ignored){
                // Cleared so the next tick tries to write the record again.
                refusedBoot = null; // try again next time
            }
        }
    }

    private void markFailed(String version, String reason){
        try{
            java.nio.file.Files.createDirectories(dir);
            // One file per version, overwritten by each new refusal of that version.
            java.nio.file.Files.writeString(dir.resolve("failed-" + version + ".txt"), clock.instant() + " " + reason,
                    java.nio.charset.StandardCharsets.UTF_8);
        }catch(java.io.IOException ignored){}
    }

    private void refuse(String version, String step, DiskGuard.Verdict verdict){
        lastError = verdict.message();
        // Only a repeat of the same version and step is silenced; a different key reports, and so
        // does returning to an earlier key.
        var key = version + "/" + step;
        if(!key.equals(reportedLow)){
            reportedLow = key; // report each version and step once
            report.report(version, step, "DISK_LOW", verdict.message());
        }
    }

    /**
     * Writes a journal step while quiet: AVAILABLE opens a new entry, each
     * later step advances it. An entry that is applying or further, or
     * held, is left alone.
     */
    private void journalStep(String version, bg.market.launcher.agent.update.UpdateJournal.State state){
        // When the gate does not run the work, this step is not written, and nothing here writes
        // it later.
        gate.ifQuiet(() -> {
            try{
                var now = journal.read().orElse(null);
                // This relies on the declaration order of UpdateJournal.State, with APPLYING and
                // later states past the fetch steps. IDLE, COMMITTED and ROLLED_BACK are excluded
                // first so a finished entry can be replaced.
                if(now != null && now.state() != bg.market.launcher.agent.update.UpdateJournal.State.IDLE
                        && now.state() != bg.market.launcher.agent.update.UpdateJournal.State.COMMITTED
                        && now.state() != bg.market.launcher.agent.update.UpdateJournal.State.ROLLED_BACK
                        && (now.state().ordinal() >= bg.market.launcher.agent.update.UpdateJournal.State.APPLYING.ordinal()
                        || now.state() == bg.market.launcher.agent.update.UpdateJournal.State.HELD))return;
                // AVAILABLE always opens a fresh entry. A later step with no entry, or one for
                // another version, opens an entry first, so another version's entry is never
                // advanced.
                if(state == bg.market.launcher.agent.update.UpdateJournal.State.AVAILABLE
                        || now == null || !version.equals(now.version())){
                    journal.start(version, current.get());
                    if(state == bg.market.launcher.agent.update.UpdateJournal.State.AVAILABLE)return;
                }
                journal.advance(state);
            }catch(java.io.IOException | RuntimeException ignored){
                // losing one journal step does not stop the fetch
            }
        });
    }

    /**
     * A valid prepared version newer than the installed one whose prepared
     * directory exists. Anything else is absent; a marker for an older or
     * held version is deleted.
     */
    public Optional<Prepared> prepared(){
        var p = dir.resolve(FILE);
        if(!java.nio.file.Files.isRegularFile(p)) return Optional.empty();
        var props = new java.util.Properties();
        boolean older = false;
        try(var in = java.nio.file.Files.newBufferedReader(p, java.nio.charset.StandardCharsets.UTF_8)){
            props.load(in);
            // A missing version reads as "" and yields empty. A missing or bad preparedAt throws
            // into the catch and yields empty, but since older is still false the marker is kept.
            var v = props.getProperty("version", "").strip();
            var at = java.time.Instant.parse(props.getProperty("preparedAt", "").strip());
            // Stale: not newer than the installed package, older than the
            // live player version, or held.
            var live = current.get();
            // Worked example: with 3.2.0 installed, a 3.2.0 marker is stale and gets deleted. A
            // null live version skips that comparison.
            older = !v.isEmpty() && (AppLayout.compare(v, installed.get()) <= 0
                    || live != null && AppLayout.compare(v, live) < 0
                    || isHeld(v));
            // A failed version, or a prepared directory that is gone, yields empty but keeps the
            // marker; only stale markers are deleted.
            if(v.isEmpty() || older || failedHere.test(v) || !java.nio.file.Files.isDirectory(preparer.dir(v)))return Optional.empty();
            var manifestPath = preparer.dir(v).resolve("manifest.json");
            var manifest = ReleaseManifest.parse(java.nio.file.Files.readString(manifestPath, java.nio.charset.StandardCharsets.UTF_8));
            return Optional.of(new Prepared(v, manifest, at));
        }catch(java.io.IOException | RuntimeException e){
            return Optional.empty();
        }finally{
            if(older){
                try{
                    java.nio.file.Files.deleteIfExists(p);
                }catch(java.io.IOException ignored){}
            }
        }
    }

    /** Drops the marker when it names this version or holds no valid one. */
    public void forget(String version){
        // The marker is also deleted when prepared() finds nothing valid, for example a failed
        // version or a marker that cannot be parsed.
        var now = prepared();
        try{
            if(now.isEmpty() || now.get().version().equals(version))
                java.nio.file.Files.deleteIfExists(dir.resolve(FILE));
        }catch(java.io.IOException ignored){}
    }

    private void remember(Prepared prepared) throws java.io.IOException{
        // Re-preparing the same version keeps its first preparedAt.
        var before = prepared();
        var since = before.isPresent() && before.get().version().equals(prepared.version())
                ? before.get().preparedAt() : prepared.preparedAt();
        java.nio.file.Files.createDirectories(dir);
        AppLayout.writeAtomically(dir.resolve(FILE),
                "version=" + prepared.version() + "\n" + "preparedAt=" + since + "\n");
    }

    /** Closes the downloader and stops the preparing worker. */
    @Override
    public void close(){
        // The downloader is closed first, then the preparing thread is interrupted; work it has
        // queued is not run.
        downloader.close();
        preparing.shutdownNow();
    }
}
