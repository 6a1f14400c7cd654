/*
 * Drives a release through a journaled switch and takes it back if it fails. `apply` picks a
 * strategy from the plan and passes a series of gates: launcher shutdown, a version older than the
 * running one, nightly lock retries for S1, and a single-run busy flag. After the gates it either
 * flips only the core pointer (`applyCore`) or stops the services, flips their pointer, restarts
 * them, smoke-checks them and watches them (`applyServices`). Each step is written to
 * `UpdateJournal` before the next one, and any failure goes to `rollback`. `rollback` uses
 * `goBack` to restore pointers and perhaps the database copy, then ends in `finish` or `hold`. The
 * startup methods share the `start`, `startBack` and `startFailure` fields, which `recoverAtStart`
 * sets first, and background threads release `busy` and `phase` through `finished`.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.OverlayCheck;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class UpdateApplier {

  /**
   * Note handed to `Copies.make` when a fresh copy is taken just before an S1 update.
   */
  public static final String COPY_NOTE = "преди обновление";

  /**
   * Properties file under `updatesDir` that ties a version to its pre-update copy. `savePreCopy`
   * writes it, and `readPreCopy` and `copyInUse` read it.
   */
  public static final String PRE_COPY_FILE = "premigration.properties";

  /**
   * When an apply runs. BOOT skips the `beforeStop`, hold and till checks and moves the
   * post-commit watch onto a background thread. DEADLINE also requires a fresh till hold and is
   * refused for core (S4) updates.
   */
  public enum Window {
    BOOT,
    CLOSED,
    QUIET,
    DEADLINE
  }

  /**
   * BUSY means another run holds the busy flag. HELD means the journal was left in HOLDING on the
   * new version. CORE_AT_NEXT_START means the core pointer moved but no hand-over was possible.
   */
  public enum Result {
    COMMITTED,
    HANDED_OVER,
    CORE_AT_NEXT_START,
    ROLLED_BACK,
    RETRY_LATER,
    ABORTED,
    HELD,
    FAILED,
    REFUSED,
    NOTHING,
    BUSY
  }

  /**
   * `phase` is the journal state name at the end of the run, or null when nothing was journaled.
   * `downtimeMs` adds up the intervals between `stopServices` and `servicesUp`.
   */
  public record Outcome(Result result, String version, ApplyPlanner.Strategy strategy,
      String phase, String error, long durationMs, long downtimeMs) {}

  /**
   * `finish` branches on the kind. LOCK always retries later and counts nights in `LockRetries`.
   * TIMEOUT retries only while the entry has fewer than 2 attempts. Every other kind marks the
   * version failed.
   */
  public enum FailureKind { CRASH, TIMEOUT, LOCK, SMOKE, WATCH, OTHER }

  /**
   * Thrown by `Services.start`; it carries the kind, which `rollback` passes on to `finish` to
   * choose between retrying and failing.
   */
  public static final class StartFailure extends Exception {
    private final FailureKind kind;

    public StartFailure(FailureKind kind, String message, Throwable cause) {
      super(message, cause);
      this.kind = kind;
    }

    public FailureKind kind() {
      return kind;
    }
  }

  /**
   * `pauseSupervision(true)` is set by `stopServices` and cleared only in `finished`, so
   * supervision stays paused for the whole run, including any rollback.
   */
  public interface Services {
    boolean managesServices();

    boolean running();

    void stop();

    void start() throws StartFailure;

    List<String> healthUrls();

    boolean canHandOver();

    void handOverToNewCore();

    void pauseSupervision(boolean on);
  }

  public record Copy(Path file, Instant at) {}

  /**
   * `make` returns null on failure, with `lastError` giving the text. `writes` is read fresh each
   * time and feeds `PreMigrationCopy` decisions and `provenBySales`.
   */
  public interface Copies {
    Instant lastBackupAt();

    Copy latest();

    Copy make(String note);

    String lastError();

    void restore(Path file) throws Exception;

    PreMigrationCopy.Writes writes();
  }

  /**
   * Both methods return null when all is well and a problem text otherwise. `check` runs once
   * after a switch or rollback, while `health` is polled during the watch.
   */
  public interface Smoke {
    String check(List<String> urls);

    String health(List<String> urls);
  }

  /**
   * Gateway counters since `startedAt`. A different `startedAt` means the counters started over,
   * so comparisons are made only within the same `startedAt`.
   */
  public record GatewayActivity(Instant startedAt, long saleCompleteOk, long saleComplete5xx) {}

  @FunctionalInterface
  public interface Activity {
    GatewayActivity read();
  }

  /**
   * A hold is taken for each apply and each background thread in try-with-resources. `NONE` hands
   * back a `Held` whose `close` does nothing.
   */
  @FunctionalInterface
  public interface KeepAwake {
    Held hold();

    KeepAwake NONE = () -> () -> {};
  }

  /**
   * `close` is redeclared without a checked exception so try-with-resources needs no catch.
   */
  @FunctionalInterface
  public interface Held extends AutoCloseable {
    @Override
    void close();
  }

  /**
   * `REAL` clamps negative durations to 0, because `Thread.sleep` throws on negative millis.
   * Interruption is turned into a stop signal by `pause`.
   */
  @FunctionalInterface
  public interface Sleeper {
    void sleep(Duration duration) throws InterruptedException;

    Sleeper REAL = duration -> Thread.sleep(Math.max(0, duration.toMillis()));
  }

  /**
   * Returns null when stopping the services may go ahead. Any other text aborts the run with
   * ABORTED before anything is stopped.
   */
  @FunctionalInterface
  public interface BeforeStop {
    String ready();
  }

  /**
   * Run by `beforeServicesStart`; a present result means an update was applied there.
   */
  @FunctionalInterface
  public interface BootApply {
    Optional<Outcome> run(UpdateApplier applier) throws Exception;
  }

  /**
   * `watch` bounds the health watch after commit and `poll` spaces its checks. `firstSaleFor` and
   * `firstSalePoll` do the same for the first-sale watch. With DEFAULT, a watch runs about 60
   * polls of 10 s.
   */
  public record Timings(Duration watch, Duration poll, Duration firstSaleFor,
      Duration firstSalePoll) {
    public static final Timings DEFAULT = new Timings(
        Duration.ofMinutes(10), Duration.ofSeconds(10),
        Duration.ofHours(24), Duration.ofSeconds(30));
  }

  /**
   * `reverify` gives the file check for a version, `markFailed` takes version and reason, and
   * `report` takes an event code and a message.
   */
  public record Parts(
      AppLayout layout,
      Services services,
      Copies copies,
      Smoke smoke,
      Activity activity,
      UpdateJournal journal,
      UpdateHistory history,
      Path updatesDir,
      Function<String, OverlayCheck.Finding> reverify,
      BiConsumer<String, String> markFailed,
      BiConsumer<String, String> report,
      KeepAwake keepAwake,
      Sleeper sleeper,
      Clock clock,
      Timings timings
  ) {}

  /**
   * The startup decision made by `recoverAtStart`. When it touches pointers, `beforeServicesStart`
   * will not run a boot apply.
   */
  public record Start(UpdateJournal.Action action, String version, ApplyPlanner.Strategy strategy,
      String reason) {

    /**
     * True for the actions that move or have moved a pointer.
     */
    public boolean touchesPointers() {
      return action == UpdateJournal.Action.TRIAL_OF_NEW
          || action == UpdateJournal.Action.FINISH_ROLLBACK
          || action == UpdateJournal.Action.START_OLD_RETRY_LATER;
    }

    public boolean trial() {
      return action == UpdateJournal.Action.TRIAL_OF_NEW;
    }
  }

  /**
   * At DEADLINE the till must go on refusing new bills for at least this long after now, or
   * services are not stopped.
   */
  static final Duration HOLD_MARGIN = Duration.ofSeconds(10);

  /**
   * Upper bound on how long `awaitTillFree` waits for tills without fresh heartbeats before going
   * on.
   */
  static final Duration SILENT_WAIT = Duration.ofMinutes(15);

  private final Parts parts;
  /**
   * Per-version count of nights on which the database was locked, kept in
   * `lock-retries.properties` under `updatesDir`.
   */
  private final LockRetries lockRetries;
  /**
   * Allows one apply, rollback or watch at a time. It is taken with `compareAndSet` and cleared
   * only by `finished`, including from background threads.
   */
  private final AtomicBoolean busy = new AtomicBoolean();

  /**
   * Journal state name of the running update, for callers polling progress; null when idle.
   */
  private volatile String phase;
  private volatile boolean servicesDown;

  /**
   * Null until `useTillLink` is called. Without it `tillWorking` finds nothing, while `tillSilent`
   * and `holdNotFresh` both stop the services from being stopped.
   */
  private volatile TillLink tills;
  private volatile BootApply bootApply;
  private volatile Thread firstSaleWatch;
  /**
   * `start`, `startBack` and `startFailure` carry state from `recoverAtStart` through
   * `trialFailedAtStart` and `beforeServicesStart` to `afterServicesUp`.
   */
  private volatile Start start;
  private volatile Back startBack;
  private volatile FailureKind startFailure;

  /**
   * Launcher-shutdown test. Once it is true, new applies do nothing and rollbacks do not begin.
   */
  private volatile BooleanSupplier ending = () -> false;

  public UpdateApplier(Parts parts) {
    this.parts = parts;
    this.lockRetries = new LockRetries(parts.updatesDir().resolve("lock-retries.properties"),
        parts.clock());
  }

  public Copies copies() {
    return parts.copies();
  }

  public boolean busy() {
    return busy.get();
  }

  /**
   * True while a run holds busy or the first-sale thread is still alive, so `copyInUse` keeps the
   * copy during that time.
   */
  public boolean watching() {
    Thread watch = firstSaleWatch;
    return busy.get() || watch != null && watch.isAlive();
  }

  /**
   * Returns the copy path only while it may still be needed. That is while a watch runs or the
   * journal is switching, rolling back or holding, and the saved file also belongs to the
   * journal's version.
   */
  public Optional<Path> copyInUse() {
    Path file = parts.updatesDir().resolve(PRE_COPY_FILE);
    if (!Files.isRegularFile(file)) {
      return Optional.empty();
    }
    UpdateJournal.Entry entry = parts.journal().read().orElse(null);
    boolean open = watching()
        || entry != null && (entry.state().switching()
            || entry.state() == UpdateJournal.State.ROLLING_BACK
            || entry.state() == UpdateJournal.State.HOLDING);
    if (!open || entry == null) {
      return Optional.empty();
    }
    PreCopy copy = readPreCopy(entry.version());
    return copy != null && copy.file() != null
        ? Optional.of(copy.file()) : Optional.empty();
  }

  public String phase() {
    return phase;
  }

  public boolean servicesDown() {
    return servicesDown;
  }

  public int expectedSeconds() {
    return expectedSeconds(parts.history().all());
  }

  /**
   * Median downtime, in whole seconds, of the newest five committed S1 runs that have a recorded
   * downtime; 90 when there are none. Example: 1500, 4000 and 62001 ms round up to 2, 4 and 63 s,
   * and the median is 4. For an even count the upper middle is taken, so 2, 4, 63 and 70 give 63.
   */
  static int expectedSeconds(List<UpdateHistory.Entry> history) {
    List<Long> seconds = new ArrayList<>();
    for (int i = history.size() - 1; i >= 0 && seconds.size() < 5; i--) {
      UpdateHistory.Entry e = history.get(i);
      if (ApplyPlanner.Strategy.S1.name().equals(e.strategy())
          && "COMMITTED".equals(e.result()) && e.downtimeMs() > 0) {
        // Rounds up, so 1001 ms counts as 2 s.
        seconds.add((e.downtimeMs() + 999) / 1000);
      }
    }
    if (seconds.isEmpty()) {
      return 90;
    }
    seconds.sort(null);
    return (int) seconds.get(seconds.size() / 2).longValue();
  }

  public void useTillLink(TillLink link) {
    this.tills = link;
  }

  public void onBoot(BootApply hook) {
    this.bootApply = hook;
  }

  public void endsWhen(BooleanSupplier launcherEnding) {
    // Null puts back the default that never reports an ending.
    this.ending = launcherEnding == null ? () -> false : launcherEnding;
  }

  private boolean ending() {
    return ending.getAsBoolean();
  }

  public Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release, Window window) {
    return apply(plan, release, window, null);
  }

  public Outcome apply(ApplyPlanner.Plan plan, ReleaseManifest release, Window window,
      BeforeStop beforeStop) {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(release, "release");

    // Any plan that orders S4 is treated as a core update. Otherwise it is S1 when the plan
    // restarts services, and pointer-only when it does not.
    ApplyPlanner.Strategy strategy = plan.order().contains(ApplyPlanner.Strategy.S4)
        ? ApplyPlanner.Strategy.S4
        : plan.services() ? ApplyPlanner.Strategy.S1 : ApplyPlanner.Strategy.POINTER_ONLY;

    // Checked before busy is taken, so a stopping launcher leaves no state behind.
    if (ending()) {
      return outcome(Result.NOTHING, release.version(), strategy, null,
          "програмата спира", 0, 0);
    }

    String older = olderThanRunning(release.version(), strategy);
    if (older != null) {
      return outcome(Result.NOTHING, release.version(), strategy, null, older, 0, 0);
    }

    // Only S1 runs are gated. Once `LockRetries` reports this version's tries used up for the
    // night, the run is turned away without journaling.
    if (strategy == ApplyPlanner.Strategy.S1
        && lockRetries.exhausted(release.version())) {
      return outcome(Result.RETRY_LATER, release.version(), strategy, null,
          "базата беше заключена 3 пъти тази нощ - следващ опит следващата нощ",
          0, 0);
    }

    if (!busy.compareAndSet(false, true)) {
      return outcome(Result.BUSY, release.version(), strategy, phase,
          "в момента тече друго обновление", 0, 0);
    }
    // A first-sale watch left from an earlier commit is interrupted so it cannot roll back during
    // the new run.
    cancelFirstSaleWatch();
    // When a BOOT run hands its watch to a thread, that thread calls `finished`, so busy must stay
    // set here.
    boolean keepBusy = false;
    try (Held awake = parts.keepAwake().hold()) {
      if (strategy == ApplyPlanner.Strategy.S4) {
        return applyCore(release, window);
      }
      Run run = new Run(release, strategy, window, parts.clock().instant());
      run.beforeStop = beforeStop;
      Outcome done = applyServices(run);
      keepBusy = run.watchInBackground;
      return done;
    } finally {
      if (!keepBusy) {
        finished();
      }
    }
  }

  /**
   * Journals PREPARED, APPLYING, SWITCHED, VERIFYING and COMMITTED in that order. Problems before
   * services stop or the pointer moves end in `abort`; later ones go through `rollback`.
   */
  private Outcome applyServices(Run run) {
    String version = run.version;
    boolean restart = run.strategy == ApplyPlanner.Strategy.S1;
    String from = parts.layout().currentName().orElse(null);

    if (version.equals(from)) {
      return outcome(Result.NOTHING, version, run.strategy, null,
          "услугите вече са на версия " + version, 0, 0);
    }

    // A restarting update needs the launcher to own the services.
    if (restart && !parts.services().managesServices()) {
      return outcome(Result.NOTHING, version, run.strategy, null,
          "лаунчерът не управлява услугите на тази машина", 0, 0);
    }

    UpdateJournal.Entry entry;
    int attemptsBefore;
    try {
      // Reverification comes before any journal write, so a refused version leaves no APPLYING
      // entry.
      Outcome refused = reverify(run);
      if (refused != null) {
        return refused;
      }

      entry = prepared(version, from, run.strategy);
      // Kept so that `abort` writes this count back and an aborted run is not counted as an
      // attempt.
      attemptsBefore = entry.attempts();
      entry = parts.journal().applying(run.strategy);
      phase(entry);
    } catch (IOException | RuntimeException e) {
      return outcome(Result.RETRY_LATER, version, run.strategy, phase,
          "дневникът на обновлението не можа да се запише: " + e.getMessage(), 0, 0);
    }

    try {
      if (restart) {
        // Decides whether to make a new copy, reuse the latest backup, or go without one.
        PreMigrationCopy.Copy decision = PreMigrationCopy.decide(
            run.release, parts.layout().version(),
            parts.copies().lastBackupAt(), parts.copies().writes());

        Copy copy;
        switch (decision) {
          case MAKE -> {
            copy = parts.copies().make(COPY_NOTE);
            if (copy == null) {
              return abort(run, entry, attemptsBefore, Result.RETRY_LATER,
                  "копието преди обновлението не успя: " + parts.copies().lastError());
            }
          }
          case SKIP_BACKUP_IS_CURRENT -> copy = parts.copies().latest();
          default -> copy = null;
        }
        // Written before services stop, so that a rollback, even one after a restart, can find the
        // copy for this version.
        savePreCopy(version, copy);

        // At BOOT none of the readiness, hold or till checks run.
        if (run.window != Window.BOOT) {
          if (run.beforeStop != null) {
            String notReady = run.beforeStop.ready();
            if (notReady != null) {
              return abort(run, entry, attemptsBefore, Result.ABORTED, notReady);
            }
          }
          if (run.window == Window.DEADLINE) {
            String hold = holdNotFresh();
            if (hold != null) {
              return abort(run, entry, attemptsBefore, Result.ABORTED, hold);
            }
          }
          String busyTill = tillBusy();
          if (busyTill != null) {
            return abort(run, entry, attemptsBefore, Result.ABORTED,
                "касата работи: " + busyTill);
          }
        }

        stopServices(run);
      }

      // Set before the pointer moves, so an exception from `useServices` itself is rolled back
      // rather than aborted.
      run.flipped = true;
      parts.layout().useServices(version);
      entry = advance(UpdateJournal.State.SWITCHED);

      if (restart) {
        try {
          parts.services().start();
        } catch (StartFailure failure) {
          return rollback(run, failure.kind(), failure.getMessage());
        }
        // Closes the downtime interval that `stopServices` opened.
        servicesUp(run);
      }

      entry = advance(UpdateJournal.State.VERIFYING);
      String problem = parts.smoke().check(parts.services().healthUrls());
      if (problem != null) {
        return rollback(run, FailureKind.SMOKE, problem);
      }

      advance(UpdateJournal.State.COMMITTED);
      // Time to commit, kept apart so the watch that follows is not counted in history or in the
      // outcome.
      run.committedMs = run.duration(parts.clock());

      // Pointer-only runs have no watch and are recorded as committed at once.
      if (!restart) {
        history(run, UpdateJournal.State.COMMITTED, "COMMITTED", null);
        return outcome(Result.COMMITTED, version, run.strategy,
            UpdateJournal.State.COMMITTED.name(), null,
            run.duration(parts.clock()), 0);
      }

      // At BOOT the caller gets COMMITTED straight away. The thread holds its own keep-awake and
      // releases busy when the watch ends.
      if (run.window == Window.BOOT) {
        run.watchInBackground = true;
        Thread watch = new Thread(() -> {
          try (Held awake = parts.keepAwake().hold()) {
            watchAndFinish(run);
          } finally {
            finished();
          }
        }, "update-watch");
        watch.setDaemon(true);
        watch.start();
        return outcome(Result.COMMITTED, version, run.strategy,
            UpdateJournal.State.COMMITTED.name(), null,
            run.duration(parts.clock()), run.downtimeMs);
      }

      return watchAndFinish(run);
    } catch (IOException | RuntimeException e) {
      String why = e.getMessage() == null ? e.toString() : e.getMessage();
      // Nothing was stopped and no pointer moved, so going back to PREPARED is enough.
      if (!run.stopped && !run.flipped) {
        return abort(run, entry, attemptsBefore, Result.RETRY_LATER, why);
      }
      return rollback(run, FailureKind.OTHER, why);
    }
  }

  /**
   * `cut` means the watch stopped early without a verdict; a failure text means roll back. WELL
   * means the full watch passed.
   */
  private record WatchEnd(boolean cut, String failure) {
    static final WatchEnd WELL = new WatchEnd(false, null);
    static final WatchEnd CUT = new WatchEnd(true, null);
  }

  /**
   * The baseline is read before watching, so 5xx responses count only from the commit on. A cut
   * watch writes no history line, which lets `watchCut` spot it at the next start. A passed watch
   * is recorded and handed to the first-sale watch.
   */
  private Outcome watchAndFinish(Run run) {
    GatewayActivity base = parts.activity().read();
    WatchEnd end = watch(base);
    if (end.failure() != null) {
      return rollback(run, FailureKind.WATCH, end.failure());
    }
    if (end.cut()) {
      return outcome(Result.COMMITTED, run.version, run.strategy,
          UpdateJournal.State.COMMITTED.name(),
          WATCH_CUT,
          run.committedMs, run.downtimeMs);
    }
    history(run, UpdateJournal.State.COMMITTED, "COMMITTED", null);
    startFirstSaleWatch(run, base);
    return outcome(Result.COMMITTED, run.version, run.strategy,
        UpdateJournal.State.COMMITTED.name(), null, run.committedMs, run.downtimeMs);
  }

  /**
   * Polls until `timings.watch` has passed. Stopped services fail at once, one bad health reading
   * is let through but two in a row fail, and otherwise a new sale 5xx fails. A failure seen while
   * the launcher is ending counts as a cut, so no rollback starts during shutdown.
   */
  private WatchEnd watch(GatewayActivity base) {
    Instant end = parts.clock().instant().plus(parts.timings().watch());
    int unhealthy = 0;
    while (parts.clock().instant().isBefore(end)) {
      if (!pause(parts.timings().poll())) {
        return WatchEnd.CUT;
      }
      String failure;
      if (!parts.services().running()) {
        failure = "услугите спряха по време на наблюдението след обновлението";
      } else {
        String health = parts.smoke().health(parts.services().healthUrls());
        // Any healthy reading resets the count, so a, bad, ok, bad sequence never fails on health.
        unhealthy = health == null ? 0 : unhealthy + 1;
        failure = unhealthy >= 2
            ? "услуга не е здрава по време на наблюдението: " + health
            : saleFailed(base, parts.activity().read());
      }
      if (failure != null) {
        return ending() ? WatchEnd.CUT : new WatchEnd(false, failure);
      }
    }
    return WatchEnd.WELL;
  }

  // A committed S1 entry with no matching COMMITTED history line means the watch never finished.
  private boolean watchCut(UpdateJournal.Entry entry) {
    // Only a COMMITTED line at or after `committedAt` counts, so an older line for the same
    // version does not hide a cut watch. A missing time on either side counts as a match.
    if (entry == null || entry.state() != UpdateJournal.State.COMMITTED
        || entry.strategy() != ApplyPlanner.Strategy.S1) {
      return false;
    }
    return parts.history().all().stream()
        .noneMatch(line -> "COMMITTED".equals(line.result())
            && entry.version().equals(line.to())
            && (entry.committedAt() == null || line.at() == null
                || !line.at().isBefore(entry.committedAt())));
  }

  static final String WATCH_CUT =
      "наблюдението след обновлението прекъсна при спирането на програмата - продължава при следващото пускане";

  /**
   * Null when there is no current reading. The baseline is the earlier 5xx count only when both
   * readings share `startedAt`, else 0. Example: base 3 and now 3 pass, while now 4 fails. After a
   * gateway restart, now 1 fails.
   */
  static String saleFailed(GatewayActivity base, GatewayActivity now) {
    if (now == null) {
      return null;
    }
    long before = base != null && Objects.equals(base.startedAt(), now.startedAt())
        ? base.saleComplete5xx()
        : 0;
    return now.saleComplete5xx() > before
        ? "приключването на продажба върна грешка 5xx след обновлението"
        : null;
  }

  /**
   * Journals up to SWITCHED and flips only the core pointer. No smoke check or commit happens
   * here; `verifyTrial` commits later when startup recovery runs a trial.
   */
  private Outcome applyCore(ReleaseManifest release, Window window) {
    String version = release.version();

    // Core changes are not done at DEADLINE.
    if (window == Window.DEADLINE) {
      return outcome(Result.NOTHING, version, ApplyPlanner.Strategy.S4, null,
          "новият лаунчер се сменя само в тих или затворен час", 0, 0);
    }
    String running = runningCore();
    if (version.equals(running)) {
      return outcome(Result.NOTHING, version, ApplyPlanner.Strategy.S4, null,
          "лаунчерът вече е на версия " + version, 0, 0);
    }

    Run run = new Run(release, ApplyPlanner.Strategy.S4, window, parts.clock().instant());

    try {
      Outcome refused = reverify(run);
      if (refused != null) {
        return refused;
      }
      prepared(version, coreFrom(), ApplyPlanner.Strategy.S4);
      phase(parts.journal().applying(ApplyPlanner.Strategy.S4));
      parts.layout().useCore(version);
      advance(UpdateJournal.State.SWITCHED);
    } catch (IOException | RuntimeException e) {
      return outcome(Result.RETRY_LATER, version, ApplyPlanner.Strategy.S4, phase,
          e.getMessage(), run.duration(parts.clock()), 0);
    }

    // With hand-over the new core takes over now; otherwise it runs at the next start.
    if (parts.services().canHandOver()) {
      parts.services().handOverToNewCore();
      return outcome(Result.HANDED_OVER, version, ApplyPlanner.Strategy.S4,
          UpdateJournal.State.SWITCHED.name(), null, run.duration(parts.clock()), 0);
    }
    return outcome(Result.CORE_AT_NEXT_START, version, ApplyPlanner.Strategy.S4,
        UpdateJournal.State.SWITCHED.name(), null, run.duration(parts.clock()), 0);
  }

  /**
   * `hold` means the rollback must not finish, and `restored` says whether the database copy was
   * put back. `why` explains a hold or a skipped restore.
   */
  record Back(boolean hold, boolean restored, String why) {}

  /**
   * Order: bail out while ending, skip when the journal is for another version, then write
   * ROLLING_BACK, `goBack`, and restart the old services where needed. It finishes in `finish` or
   * `hold`.
   */
  private Outcome rollback(Run run, FailureKind kind, String error) {
    UpdateJournal.Entry journalNow = parts.journal().read().orElse(null);
    // The journal is left untouched while the launcher stops.
    if (ending()) {
      return outcome(Result.NOTHING, run == null ? null : run.version,
          run == null ? null : run.strategy,
          journalNow == null ? null : journalNow.state().name(),
          error + " - програмата спира, връщането не започва",
          run == null ? 0 : run.duration(parts.clock()),
          run == null ? 0 : run.downtimeMs);
    }
    // The journal is now about some other version or empty, so this run's rollback would undo the
    // wrong thing. It is only reported.
    if (run != null && (journalNow == null || !run.version.equals(journalNow.version()))) {
      String why = "дневникът вече е за "
          + (journalNow == null ? "нищо" : "версия " + journalNow.version())
          + " - връщането от " + run.version + " не се прави";
      parts.report().accept("UPDATE_FAILED",
          "Обновление " + run.version + ": " + error + "; " + why);
      return outcome(Result.NOTHING, run.version, run.strategy,
          journalNow == null ? null : journalNow.state().name(),
          error + "; " + why, run.duration(parts.clock()), run.downtimeMs);
    }

    UpdateJournal.Entry entry;
    try {
      // ROLLING_BACK is written before anything moves, so a stop partway through is left in the
      // journal.
      entry = rollingBack(error);
    } catch (IOException | RuntimeException e) {
      parts.report().accept("UPDATE_FAILED",
          "Обновлението до " + run.version + " не може да се върне: " + e.getMessage());
      return outcome(Result.FAILED, run.version, run.strategy, phase,
          error + "; " + e.getMessage(), run.duration(parts.clock()), run.downtimeMs);
    }

    Back back = goBack(run, entry, kind);
    if (back.hold()) {
      return hold(run, entry, error + " - " + back.why());
    }

    // For a core rollback no services restart; the core pointed back to is handed over if
    // possible.
    if (entry.strategy() == ApplyPlanner.Strategy.S4) {
      Outcome done = finish(run, entry, kind, error, back);
      if (parts.services().canHandOver()) {
        parts.services().handOverToNewCore();
      }
      return done;
    }

    // In this case `goBack` only moved the pointer and left the services running.
    if (entry.strategy() == ApplyPlanner.Strategy.POINTER_ONLY
        && parts.services().running()) {
      return finish(run, entry, kind, error, back);
    }

    try {
      parts.services().start();
    } catch (StartFailure failure) {
      // Both versions failed to start. The journal stays in ROLLING_BACK and the result is FAILED.
      String why = "и предишната версия не тръгна: "
          + failure.getMessage();
      parts.report().accept("UPDATE_FAILED",
          "Обновлението до " + run.version + " не тръгна (" + error + "), " + why);
      history(run, UpdateJournal.State.ROLLING_BACK, "FAILED", error + "; " + why);
      return outcome(Result.FAILED, run.version, run.strategy,
          UpdateJournal.State.ROLLING_BACK.name(), error + "; " + why,
          run.duration(parts.clock()), run.downtimeMs);
    }
    servicesUp(run);
    return finish(run, entry, kind, error, back);
  }

  /**
   * S4 points the core back and pointer-only with running services points the services back.
   * Otherwise `GoBackRule` judges the rollback floor and the copy. The verdict is taken once
   * before the wait for tills and again after the stop, since `restoreOf` reads
   * `copies().writes()` afresh.
   */
  private Back goBack(Run run, UpdateJournal.Entry entry, FailureKind kind) {
    String version = entry.version();

    if (entry.strategy() == ApplyPlanner.Strategy.S4) {
      try {
        parts.layout().useCore(entry.from());
      } catch (IOException e) {
        return new Back(true, false, "указателят на лаунчера не можа да се върне: "
            + e.getMessage());
      }
      return new Back(false, false, null);
    }

    if (entry.strategy() == ApplyPlanner.Strategy.POINTER_ONLY
        && parts.services().running()) {
      try {
        parts.layout().useServices(entry.from());
      } catch (IOException e) {
        return new Back(true, false, "указателят на услугите не можа да се върне: "
            + e.getMessage());
      }
      return new Back(false, false, null);
    }

    ReleaseManifest manifest = manifestOf(version, run == null ? null : run.release);
    String from = entry.from();
    String floor = manifest == null ? null : manifest.rollbackFloor();
    // A missing `from` is judged against the installed version.
    String fromVersion = from == null ? parts.layout().installedVersion() : from;
    boolean floorOk = GoBackRule.floorOk(fromVersion, floor);

    PreCopy copy = readPreCopy(version);
    GoBackRule.Verdict verdict = GoBackRule.decide(fromVersion, floor, restoreOf(copy));
    if (verdict.way() == GoBackRule.Way.HOLD) {
      return new Back(true, false, verdict.reason());
    }

    // Waits for tills only when services are up, because stopping them is what interrupts a till.
    if (parts.services().running()) {
      awaitTillFree();
    }
    stopServices(run);

    PreMigrationCopy.Restore restore = restoreOf(copy);
    verdict = GoBackRule.decide(fromVersion, floor, restore);
    if (verdict.way() == GoBackRule.Way.HOLD) {
      return new Back(true, false, verdict.reason());
    }

    boolean restored = false;
    // A failed restore holds unless the floor allows code-only rollback. In that case the failure
    // is reported and the code goes back without the copy.
    if (restore.allowed()) {
      try {
        parts.copies().restore(copy.file());
        restored = true;
      } catch (Exception e) {
        String why = "копието не можа да се върне: "
            + (e.getMessage() == null ? e.toString() : e.getMessage());
        if (!floorOk) {
          return new Back(true, false, why);
        }
        parts.report().accept("UPDATE_RESTORE_FAILED",
            "Обновление " + version + ": " + why + " - кодът се връща без него.");
      }
    }

    try {
      parts.layout().useServices(from);
    } catch (IOException e) {
      // The copy is already back but the pointer is not, so this throws instead of returning a
      // hold.
      if (restored) {
        throw new IllegalStateException("указателят на услугите не можа да се върне: "
            + e.getMessage(), e);
      }
      return new Back(true, false, "указателят на услугите не можа да се върне: "
          + e.getMessage());
    }

    // When the restore was not allowed, its reason is passed on into the finish note.
    return new Back(false, restored, restore.allowed() ? null : restore.reason());
  }

  /**
   * Without a copy file the restore is refused; otherwise `PreMigrationCopy` decides from the
   * copy's time and the current writes.
   */
  private PreMigrationCopy.Restore restoreOf(PreCopy copy) {
    return copy == null || copy.file() == null
        ? new PreMigrationCopy.Restore(false, "няма копие отпреди обновлението")
        : PreMigrationCopy.mayRestore(copy.at(), parts.copies().writes());
  }

  /**
   * Smoke-checks the old services except for S4 and reports but keeps going on a problem. A retry
   * sends the journal back to PREPARED with RETRY_LATER; otherwise it marks the version failed and
   * writes ROLLED_BACK.
   */
  private Outcome finish(Run run, UpdateJournal.Entry entry, FailureKind kind,
      String error, Back back) {
    String version = entry.version();

    String oldProblem = entry.strategy() == ApplyPlanner.Strategy.S4
        ? null : parts.smoke().check(parts.services().healthUrls());
    if (oldProblem != null) {
      parts.report().accept("UPDATE_ROLLBACK_SMOKE",
          "След връщането от " + version
              + " проверката на предишната версия не мина: " + oldProblem);
    }

    // Example: a TIMEOUT on attempt 1 retries, while one on attempt 2 rolls back for good.
    boolean retry = kind == FailureKind.LOCK
        || (kind == FailureKind.TIMEOUT && entry.attempts() < 2);
    String note = error + (back.restored()
        ? " (копието отпреди обновлението е върнато)"
        : back.why() != null
            ? " (копието отпреди обновлението не е върнато: " + back.why() + ")" : "");

    // The count of locked nights is reported once it reaches `TELL_AFTER_NIGHTS`.
    if (kind == FailureKind.LOCK) {
      int nights = lockRetries.failed(version);
      if (nights >= LockRetries.TELL_AFTER_NIGHTS) {
        parts.report().accept("UPDATE_LOCKED",
            "Обновлението до " + version + " чака заключена база "
                + nights + " нощи подред: " + error);
      }
    }

    try {
      if (retry) {
        phase(parts.journal().write(
            entry.to(UpdateJournal.State.PREPARED, parts.clock().instant()).withError(note)));
        history(run, entry, UpdateJournal.State.PREPARED, "RETRY_LATER", note);
        return outcome(Result.RETRY_LATER, version, entry.strategy(),
            UpdateJournal.State.PREPARED.name(), note,
            run == null ? 0 : run.duration(parts.clock()),
            run == null ? 0 : run.downtimeMs);
      }
      parts.markFailed().accept(version, note);
      phase(parts.journal().write(
          entry.to(UpdateJournal.State.ROLLED_BACK, parts.clock().instant()).withError(note)));
    } catch (IOException e) {
      parts.report().accept("UPDATE_FAILED",
          "Обновление " + version + ": дневникът не можа да се запише след връщането: "
              + e.getMessage());
    }

    history(run, entry, UpdateJournal.State.ROLLED_BACK, "ROLLED_BACK", note);
    parts.report().accept("UPDATE_ROLLED_BACK",
        "Обновлението до " + version + " е върнато: "
            + UpdateReasons.bg(note));
    System.out.println("[update] Обновлението до " + version + " е върнато"
        + (entry.from() == null ? "" : " към " + entry.from()) + ": "
        + UpdateReasons.bg(note));
    return outcome(Result.ROLLED_BACK, version, entry.strategy(),
        UpdateJournal.State.ROLLED_BACK.name(), note,
        run == null ? 0 : run.duration(parts.clock()),
        run == null ? 0 : run.downtimeMs);
  }

  /**
   * Leaves the new version in place: it writes HOLDING and starts the services again if they are
   * down. It reports UPDATE_HELD and writes a FAILED history line.
   */
  private Outcome hold(Run run, UpdateJournal.Entry entry, String why) {
    String version = entry.version();
    try {
      phase(parts.journal().write(
          entry.to(UpdateJournal.State.HOLDING, parts.clock().instant()).withError(why)));
    } catch (IOException ignored) {
    }

    if (!parts.services().running()) {
      try {
        parts.services().start();
        if (run != null) {
          servicesUp(run);
        }
      } catch (StartFailure failure) {
        why = why + "; версия " + version + " не тръгва отново: " + failure.getMessage();
      }
    }
    parts.report().accept("UPDATE_HELD",
        "Обновлението до " + version + " не може да се върне без загуба на данни - касата остава на него: "
            + why);
    history(run, entry, UpdateJournal.State.HOLDING, "FAILED", why);
    return outcome(Result.HELD, version, entry.strategy(),
        UpdateJournal.State.HOLDING.name(), why,
        run == null ? 0 : run.duration(parts.clock()),
        run == null ? 0 : run.downtimeMs);
  }

  /**
   * Returns the journal to PREPARED with the attempt count from before the run. Downtime is 0
   * because every caller runs before services were stopped.
   */
  private Outcome abort(Run run, UpdateJournal.Entry entry, int attemptsBefore,
      Result result, String why) {
    try {
      phase(parts.journal().write(entry.to(UpdateJournal.State.PREPARED, parts.clock().instant())
          .withAttempts(attemptsBefore).withError(why)));
    } catch (IOException ignored) {
    }
    history(run, UpdateJournal.State.APPLYING, "RETRY_LATER", why);
    return outcome(result, run.version, run.strategy, UpdateJournal.State.PREPARED.name(),
        why, run.duration(parts.clock()), 0);
  }

  /**
   * A null or passing finding lets the run go on, and an unreadable one retries later. Files that
   * fail the check get the version refused in the layout, marked failed, recorded and reported.
   */
  private Outcome reverify(Run run) throws IOException {
    OverlayCheck.Finding finding = parts.reverify().apply(run.version);
    if (finding == null || finding.ok()) {
      return null;
    }

    if (finding.unreadable()) {
      return outcome(Result.RETRY_LATER, run.version, run.strategy, null,
          "файловете не можаха да се проверят сега: " + finding.problem(), 0, 0);
    }

    String why = "файловете не са тези, които доставчикът подписа: " + finding.problem();
    parts.layout().refuse(run.version, why);
    parts.markFailed().accept(run.version, why);
    history(run, UpdateJournal.State.PREPARED, "FAILED", why);
    parts.report().accept("UPDATE_REFUSED", "Версия " + run.version + ": " + why);
    return outcome(Result.REFUSED, run.version, run.strategy, null, why, 0, 0);
  }

  /**
   * On an orderly stop during a switching state the attempt is given back, so the stop is not
   * counted as a failed try.
   */
  public void stoppedInOrder() {
    UpdateJournal.Entry entry = parts.journal().read().orElse(null);
    if (entry != null && entry.state().switching()) {
      try {
        parts.journal().giveBackAttempt(entry.version());
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * `UpdateJournal.recover` picks the action from the entry and the pointed version, and this
   * method writes any entry it returns. It adds two fixes of its own, for a core that was not run
   * and for a trial whose services pointer is elsewhere. I/O errors keep the action chosen so far.
   */
  public Start recoverAtStart() {
    UpdateJournal.Entry entry = parts.journal().read().orElse(null);
    if (entry == null) {
      return remember(new Start(UpdateJournal.Action.NORMAL, null, null, "no journal"));
    }

    UpdateJournal.Recovery recovery = UpdateJournal.recover(
        entry, pointedFor(entry), parts.clock().instant());

    UpdateJournal.Entry now = entry;
    UpdateJournal.Action action = recovery.action();
    try {
      if (recovery.write() != null) {
        now = parts.journal().write(recovery.write());
      }

      if (action == UpdateJournal.Action.START_OLD_RETRY_LATER
          && now.strategy() == ApplyPlanner.Strategy.S4) {
        now = coreNotRun(now);
      }

      // A trial of services whose pointer is not at the new version is turned into "start old,
      // retry later", with one attempt given back.
      if (action == UpdateJournal.Action.TRIAL_OF_NEW
          && now.strategy() != ApplyPlanner.Strategy.S4
          && !parts.layout().name(AppLayout.Part.SERVICES).equals(Optional.of(now.version()))) {
        parts.layout().useServices(now.from());
        now = parts.journal().write(now.to(UpdateJournal.State.PREPARED, parts.clock().instant())
            .withAttempts(Math.max(0, now.attempts() - 1))
            .withError("файловете не можаха да се използват при пускането"));
        action = UpdateJournal.Action.START_OLD_RETRY_LATER;
      }
    } catch (IOException ignored) {
    }
    return remember(new Start(action, now.version(), now.strategy(), recovery.reason()));
  }

  /**
   * Points `core.txt` back at the running core when they differ. Below 2 attempts the entry is
   * kept for another try. At 2 or more the version is marked failed, rolled back, recorded and
   * reported.
   */
  private UpdateJournal.Entry coreNotRun(UpdateJournal.Entry entry) throws IOException {
    String running = runningCore();
    if (!Objects.equals(parts.layout().pointed("core.txt").orElse(null), running)) {
      parts.layout().useCore(running);
    }
    if (entry.attempts() < 2) {
      return entry;
    }
    String why = "новият лаунчер " + entry.version()
        + " не тръгна в " + entry.attempts() + " опита";
    parts.markFailed().accept(entry.version(), why);
    UpdateJournal.Entry failed = parts.journal().write(
        entry.to(UpdateJournal.State.ROLLED_BACK, parts.clock().instant()).withError(why));
    history(null, failed, UpdateJournal.State.ROLLED_BACK, "ROLLED_BACK", why);
    parts.report().accept("UPDATE_ROLLED_BACK",
        "Обновлението до " + entry.version() + " е върнато: " + why);
    return failed;
  }

  /**
   * Each new decision clears the rollback state left from a previous one.
   */
  private Start remember(Start decided) {
    this.start = decided;
    this.startBack = null;
    this.startFailure = null;
    return decided;
  }

  /**
   * Returns true only when a boot apply ran and left services running. When a rollback is being
   * finished, `goBack` runs here before the services start, so the old version is what starts.
   */
  public boolean beforeServicesStart(boolean servicesTakenOver) {
    Start decided = start;
    if (decided != null && decided.action() == UpdateJournal.Action.FINISH_ROLLBACK) {
      UpdateJournal.Entry entry = parts.journal().read().orElse(null);
      if (entry != null && entry.state() == UpdateJournal.State.ROLLING_BACK) {
        startBack = goBack(null, entry,
            startFailure == null ? FailureKind.CRASH : startFailure);
      }
      return false;
    }
    BootApply hook = bootApply;
    // No boot apply when pointers are already in play, when services were taken over, or when no
    // hook is set.
    if ((decided != null && decided.touchesPointers()) || servicesTakenOver
        || hook == null) {
      return false;
    }
    try {
      Optional<Outcome> applied = hook.run(this);
      return applied.isPresent() && parts.services().running();
    } catch (Exception e) {
      parts.report().accept("UPDATE_BOOT_FAILED",
          "Обновлението при пускане не успя: " + e.getMessage());
      // After a failed boot apply the caller is told whether services happen to be running.
      return parts.services().running();
    }
  }

  /**
   * Only a trial start is acted on. It writes ROLLING_BACK, goes back at once and turns the start
   * into FINISH_ROLLBACK, so `afterServicesUp` completes the rollback.
   */
  public void trialFailedAtStart(FailureKind kind, String error) {
    Start decided = start;
    if (decided == null || !decided.trial()) {
      return;
    }

    try {
      UpdateJournal.Entry entry = rollingBack(error);
      this.startFailure = kind;
      this.startBack = goBack(null, entry, kind);
      this.start = new Start(UpdateJournal.Action.FINISH_ROLLBACK, decided.version(),
          decided.strategy(), error);
    } catch (IOException | RuntimeException e) {
      parts.report().accept("UPDATE_FAILED",
          "Обновление " + decided.version()
              + ": връщането при пускане не успя: " + e.getMessage());
    }
  }

  /**
   * Completes a rollback begun at start, re-watches a commit whose watch was cut, or verifies a
   * trial in the background.
   */
  public void afterServicesUp() {
    Start decided = start;
    if (decided == null) {
      return;
    }

    if (decided.action() == UpdateJournal.Action.FINISH_ROLLBACK) {
      UpdateJournal.Entry entry = parts.journal().read().orElse(null);
      Back back = startBack;
      // Without a `Back` the start decision is kept unchanged.
      if (entry != null && back != null) {
        if (back.hold()) {
          hold(null, entry, back.why());
        } else {
          finish(null, entry, startFailure == null ? FailureKind.CRASH : startFailure,
              entry.error() == null ? "не тръгна" : entry.error(),
              back);
          if (entry.strategy() == ApplyPlanner.Strategy.S4
              && parts.services().canHandOver()) {
            parts.services().handOverToNewCore();
          }
        }
        this.start = new Start(UpdateJournal.Action.NORMAL, decided.version(),
            decided.strategy(), "finished");
      }
      return;
    }

    if (decided.action() != UpdateJournal.Action.TRIAL_OF_NEW) {
      UpdateJournal.Entry entry = parts.journal().read().orElse(null);
      if (!watchCut(entry)) {
        return;
      }
      // A sale or receipt since commit is taken as proof and written as the missing COMMITTED
      // line. Otherwise a new watch runs if busy is free.
      if (provenBySales(entry)) {
        history(null, entry, UpdateJournal.State.COMMITTED, "COMMITTED", null);
      } else if (busy.compareAndSet(false, true)) {
        watchAgain(entry);
        this.start = new Start(decided.action(), entry.version(),
            entry.strategy(), "watching again");
      }
      return;
    }

    // Busy taken here is released by `finished` when the trial thread ends.
    if (!busy.compareAndSet(false, true)) {
      return;
    }
    UpdateJournal.Entry entry = parts.journal().read().orElse(null);
    if (entry == null) {
      busy.set(false);
      return;
    }
    // The manifest comes from the overlay folder, since no release object exists at startup.
    Run run = new Run(manifestOf(entry.version(), null), entry.strategy(), Window.BOOT,
        parts.clock().instant(), entry.version());
    run.stopped = true;
    Thread verify = new Thread(() -> {
      try (Held awake = parts.keepAwake().hold()) {
        verifyTrial(run);
      } finally {
        finished();
      }
    }, "update-trial");
    verify.setDaemon(true);
    verify.start();
    this.start = new Start(UpdateJournal.Action.NORMAL, decided.version(),
        decided.strategy(), "verifying");
  }

  private void verifyTrial(Run run) {
    phase = UpdateJournal.State.VERIFYING.name();
    String problem = parts.smoke().check(parts.services().healthUrls());
    // A failed check uses the same `rollback` path as a live update.
    if (problem != null) {
      rollback(run, FailureKind.SMOKE, problem);
      return;
    }
    try {
      advance(UpdateJournal.State.COMMITTED);
    } catch (IOException e) {
      return;
    }
    run.committedMs = run.duration(parts.clock());
    // Core trials have no services watch.
    if (run.strategy == ApplyPlanner.Strategy.S4) {
      history(run, UpdateJournal.State.COMMITTED, "COMMITTED", null);
      return;
    }
    watchAndFinish(run);
  }

  /**
   * Not proven when there is no `committedAt` or the writes are unknown.
   */
  private boolean provenBySales(UpdateJournal.Entry entry) {
    Instant since = entry.committedAt();
    PreMigrationCopy.Writes writes = since == null ? null : parts.copies().writes();
    return writes != null && writes.known()
        && (after(writes.lastCompletedSale(), since)
            || after(writes.lastFiscalReceipt(), since));
  }

  private static boolean after(Instant moment, Instant since) {
    return moment != null && moment.isAfter(since);
  }

  /**
   * The caller has already taken busy; the thread releases it when it ends.
   */
  private void watchAgain(UpdateJournal.Entry entry) {
    Run run = new Run(manifestOf(entry.version(), null), entry.strategy(), Window.BOOT,
        parts.clock().instant(), entry.version());
    run.stopped = true;
    phase(entry);
    Thread watch = new Thread(() -> {
      try (Held awake = parts.keepAwake().hold()) {
        watchAndFinish(run);
      } finally {
        finished();
      }
    }, "update-watch");
    watch.setDaemon(true);
    watch.start();
  }

  /**
   * Skipped while busy, since the run handles its own restarts. Otherwise, for a services switch
   * in progress, the pointer goes back if it names the new version and the journal returns to
   * PREPARED.
   */
  public void beforeSupervisedRestart() {
    if (busy.get()) {
      return;
    }
    UpdateJournal.Entry entry = parts.journal().read().orElse(null);
    if (entry == null || !entry.state().switching()
        || entry.strategy() == ApplyPlanner.Strategy.S4) {
      return;
    }
    try {
      if (parts.layout().pointed("current.txt").equals(Optional.of(entry.version()))) {
        parts.layout().useServices(entry.from());
      }
      parts.journal().write(
          entry.to(UpdateJournal.State.PREPARED, parts.clock().instant())
              .withError("услугите паднаха преди потвърждението"));
    } catch (IOException ignored) {
    }
  }


  /**
   * The thread is stored before it starts, so `cancelFirstSaleWatch` can always reach it.
   */
  private void startFirstSaleWatch(Run run, GatewayActivity base) {
    Thread watch = new Thread(() -> watchFirstSale(run, base), "update-first-sale");
    watch.setDaemon(true);
    firstSaleWatch = watch;
    watch.start();
  }

  private void cancelFirstSaleWatch() {
    Thread watch = firstSaleWatch;
    firstSaleWatch = null;
    if (watch != null) {
      watch.interrupt();
    }
  }

  /**
   * Runs up to `firstSaleFor`, stopping at the first successful sale and rolling back if a 5xx
   * comes first. The baseline counts start from zero after a gateway restart. Example: at ok 10
   * and 5xx 0, a reading of ok 11 ends the watch, while 5xx 1 rolls back.
   */
  void watchFirstSale(Run run, GatewayActivity base) {
    Instant end = parts.clock().instant().plus(parts.timings().firstSaleFor());
    GatewayActivity since = base;
    while (parts.clock().instant().isBefore(end)) {
      if (!pause(parts.timings().firstSalePoll())) {
        return;
      }
      GatewayActivity now = parts.activity().read();
      if (now == null) {
        continue;
      }
      if (since == null) {
        since = now;
        continue;
      }
      if (!Objects.equals(since.startedAt(), now.startedAt())) {
        since = new GatewayActivity(now.startedAt(), 0, 0);
      }
      if (saleFailed(since, now) != null) {
        // Another run holds busy, so this reading is skipped and checked again at the next poll.
        if (!busy.compareAndSet(false, true)) {
          continue;
        }
        try (Held awake = parts.keepAwake().hold()) {
          rollback(run, FailureKind.WATCH,
              "първата продажба след обновлението върна грешка 5xx при приключване");
        } finally {
          finished();
        }
        return;
      }
      if (now.saleCompleteOk() > since.saleCompleteOk()) {
        return;
      }
    }
  }


  /**
   * With a run, supervision is paused and the downtime clock started. Only the first stop sets
   * `downSince`, so a second stop during rollback keeps the earlier time.
   */
  private void stopServices(Run run) {
    if (run != null) {
      run.stopped = true;
      parts.services().pauseSupervision(true);
      if (run.downSince == null) {
        run.downSince = parts.clock().instant();
      }
      servicesDown = true;
    }
    parts.services().stop();
  }

  /**
   * Example: stopped at 02:00:00 and up at 02:01:30 adds 90000 ms.
   */
  private void servicesUp(Run run) {
    servicesDown = false;
    if (run.downSince != null) {
      run.downtimeMs += Duration.between(run.downSince, parts.clock().instant()).toMillis();
      run.downSince = null;
    }
  }

  /**
   * The only place busy is cleared, and the single release point for every run and background
   * thread.
   */
  private void finished() {
    phase = null;
    servicesDown = false;
    parts.services().pauseSupervision(false);
    busy.set(false);
  }

  // Waits while a till is busy; a silent till is waited on only up to SILENT_WAIT.
  private void awaitTillFree() {
    Instant giveUpOnSilence = parts.clock().instant().plus(SILENT_WAIT);
    while (true) {
      if (tillWorking() != null) {
        if (!pause(parts.timings().poll())) {
          return;
        }
        continue;
      }
      if (tillSilent() == null || !parts.clock().instant().isBefore(giveUpOnSilence)) {
        return;
      }
      if (!pause(parts.timings().poll())) {
        return;
      }
    }
  }

  String tillBusy() {
    String working = tillWorking();
    return working != null ? working : tillSilent();
  }

  /**
   * Two senders claiming one till comes first. After that, each fresh till is checked in a fixed
   * order of doubt, payment, printing, open bill and open dialog, and the first hit wins.
   */
  private String tillWorking() {
    TillLink link = tills;
    if (link == null) {
      return null;
    }
    Instant now = parts.clock().instant();
    List<TillLink.Seen> seen = link.tills();

    String claimed = TillLink.conflict(seen, now, TillLink.FRESH);
    if (claimed != null) {
      return "две програми говорят от името на каса " + claimed;
    }

    for (TillLink.Seen till : seen) {
      // Stale tills are left to `tillSilent`.
      if (!till.fresh(now, TillLink.FRESH)) {
        continue;
      }
      TillLink.Heartbeat beat = till.heartbeat();
      if (till.doubted(now)) {
        return "противоречиви сигнали от каса " + till.name();
      }
      if (beat.paymentInProgress()) {
        return "плащане на каса " + till.name();
      }
      if (beat.printing() || beat.zReport()) {
        return "печат на каса " + till.name();
      }
      if (beat.openBill()) {
        return "отворена сметка на каса " + till.name();
      }
      if (beat.modal()) {
        return "отворен прозорец на каса " + till.name();
      }
    }
    return null;
  }

  private String tillSilent() {
    TillLink link = tills;
    if (link == null) {
      return "не може да се разбере какво прави касата";
    }
    Instant now = parts.clock().instant();
    for (TillLink.Seen till : link.tills()) {
      if (!till.fresh(now, TillLink.FRESH)) {
        return "каса " + till.name() + " не се обажда, а програмата ѝ работи";
      }
    }
    return null;
  }

  /**
   * Example: a hold refusing new bills for 8 more seconds is under the 10 s margin and stops the
   * run. Thirty seconds passes.
   */
  private String holdNotFresh() {
    TillLink link = tills;
    if (link == null) {
      return "касата не е задържана";
    }
    TillLink.Hold hold = link.hold();
    if (hold.state() != TillLink.HoldState.HELD || hold.refuseNewBillUntil() == null) {
      return "задържането на касата изтече, преди да спрат услугите";
    }
    if (Duration.between(parts.clock().instant(), hold.refuseNewBillUntil()).compareTo(HOLD_MARGIN)
        < 0) {
      return "задържането на касата изтича - услугите не се спират";
    }
    return null;
  }

  /**
   * Compares against whichever of the running and installed versions `AppLayout.compare` ranks
   * higher, and only a strictly lower version is turned away.
   */
  private String olderThanRunning(String version, ApplyPlanner.Strategy strategy) {
    String running = strategy == ApplyPlanner.Strategy.S4
        ? runningCore()
        : parts.layout().currentName().orElse(null);
    String installed = parts.layout().installedVersion();
    if (running == null || AppLayout.compare(installed, running) > 0) {
      running = installed;
    }
    return running != null && AppLayout.compare(version, running) < 0
        ? "версия " + version + " е по-стара от работещата " + running
            + " - не се слага"
        : null;
  }

  /**
   * Restores the interrupt flag and returns false, so every polling loop ends on interrupt.
   */
  private boolean pause(Duration duration) {
    try {
      parts.sleeper().sleep(duration);
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }


  /**
   * Carries the attempt count over only for the same version, with no or the same strategy, and
   * not yet committed or rolled back. Example: a PREPARED entry with 1 attempt keeps 1, while
   * after COMMITTED the count starts at 0.
   */
  private UpdateJournal.Entry prepared(String version, String from,
      ApplyPlanner.Strategy strategy) throws IOException {
    UpdateJournal.Entry before = parts.journal().read().orElse(null);
    int attempts = 0;
    if (before != null && version.equals(before.version())
        && (before.strategy() == null || before.strategy() == strategy)
        && before.state() != UpdateJournal.State.COMMITTED
        && before.state() != UpdateJournal.State.ROLLED_BACK) {
      attempts = before.attempts();
    }
    return parts.journal().write(new UpdateJournal.Entry(
        UpdateJournal.State.PREPARED, version, from, strategy,
        attempts, parts.clock().instant(), null, null));
  }

  private UpdateJournal.Entry advance(UpdateJournal.State next) throws IOException {
    UpdateJournal.Entry entry = parts.journal().advance(next);
    phase(entry);
    return entry;
  }

  /**
   * An empty journal throws `IOException`, so callers handle it like a failed write.
   */
  private UpdateJournal.Entry rollingBack(String error) throws IOException {
    UpdateJournal.Entry now = parts.journal().read().orElseThrow(
        () -> new IOException("няма обновление в дневника"));
    UpdateJournal.Entry entry = parts.journal().write(
        now.to(UpdateJournal.State.ROLLING_BACK, parts.clock().instant()).withError(error));
    phase(entry);
    return entry;
  }

  private void phase(UpdateJournal.Entry entry) {
    phase = entry == null ? null : entry.state().name();
  }

  /**
   * The pointed version compared during recovery: the running core for S4, otherwise
   * `current.txt`.
   */
  private String pointedFor(UpdateJournal.Entry entry) {
    if (entry.strategy() == ApplyPlanner.Strategy.S4) {
      return runningCore();
    }
    return parts.layout().pointed("current.txt").orElse(null);
  }

  // The version reported by the running launcher counts only when it runs from an overlay.
  private String runningCore() {
    String running = System.getProperty("launcher.core.version");
    if (running != null && !running.isBlank()) {
      return "true".equals(System.getProperty("launcher.core.overlay")) ? running : null;
    }
    // With no property set, the core pointer file is taken as the running core.
    return parts.layout().pointed("core.txt").orElse(null);
  }

  private String coreFrom() {
    return runningCore();
  }

  /**
   * Reads the overlay's `manifest.json` unless the fallback already matches the version. Any read
   * or parse failure returns the fallback, which may be null.
   */
  private ReleaseManifest manifestOf(String version, ReleaseManifest fallback) {
    if (fallback != null && version.equals(fallback.version())) {
      return fallback;
    }
    Path file = parts.layout().overlayRoot().resolve(version).resolve("manifest.json");
    try {
      return ReleaseManifest.parse(Files.readString(file, StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      return fallback;
    }
  }


  record PreCopy(String version, Path file, Instant at) {}

  /**
   * Backslashes become forward slashes because `Properties.load` treats a backslash as an escape.
   * `file` and `at` are written only when the copy has both.
   */
  void savePreCopy(String version, Copy copy) throws IOException {
    StringBuilder text = new StringBuilder()
        .append("version=").append(version).append('\n');
    if (copy != null && copy.file() != null && copy.at() != null) {
      text.append("file=")
          .append(copy.file().toAbsolutePath().toString().replace('\\', '/'))
          .append('\n');
      text.append("at=").append(copy.at()).append('\n');
    }
    Files.createDirectories(parts.updatesDir());
    AppLayout.writeAtomically(parts.updatesDir().resolve(PRE_COPY_FILE), text.toString());
  }

  /**
   * Returns null when the file is missing, belongs to another version, or cannot be read or
   * parsed. Empty `file` or `at` values become null fields.
   */
  PreCopy readPreCopy(String version) {
    Path file = parts.updatesDir().resolve(PRE_COPY_FILE);
    if (!Files.isRegularFile(file)) {
      return null;
    }
    Properties values = new Properties();
    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      values.load(in);
      if (!version.equals(values.getProperty("version", "").strip())) {
        return null;
      }
      String path = values.getProperty("file", "").strip();
      String at = values.getProperty("at", "").strip();
      return new PreCopy(version,
          path.isEmpty() ? null : Path.of(path),
          at.isEmpty() ? null : Instant.parse(at));
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }


  private void history(Run run, UpdateJournal.State state, String result, String error) {
    history(run, null, state, result, error);
  }

  /**
   * The target version comes from the run, else from the entry, and `from` from the entry, else
   * from the journal. Committed lines use `committedMs`. Any failure is swallowed, so writing
   * history never breaks an update.
   */
  private void history(Run run, UpdateJournal.Entry entry, UpdateJournal.State state,
      String result, String error) {
    try {
      String to = run != null ? run.version : entry == null ? null : entry.version();
      String from = entry != null ? entry.from()
          : parts.journal().read().map(UpdateJournal.Entry::from).orElse(null);
      ApplyPlanner.Strategy strategy = run != null ? run.strategy
          : entry == null ? null : entry.strategy();

      long duration = run == null ? 0
          : state == UpdateJournal.State.COMMITTED && run.committedMs > 0
              ? run.committedMs : run.duration(parts.clock());

      parts.history().append(new UpdateHistory.Entry(
          parts.clock().instant(), from, to,
          strategy == null ? null : strategy.name(),
          state.name(), result, UpdateReasons.bg(error), duration,
          run == null ? 0 : run.downtimeMs));
    } catch (IOException | RuntimeException ignored) {
    }
  }


  private static Outcome outcome(Result result, String version,
      ApplyPlanner.Strategy strategy, String phase, String error,
      long durationMs, long downtimeMs) {
    return new Outcome(result, version, strategy, phase, error, durationMs, downtimeMs);
  }

  /**
   * Per-run state that is shared by the apply path and its watch and rollback steps.
   */
  static final class Run {
    final ReleaseManifest release;
    final String version;
    final ApplyPlanner.Strategy strategy;
    final Window window;
    final Instant began;

    Instant downSince;
    long downtimeMs;
    long committedMs;
    boolean stopped;
    boolean flipped;
    boolean watchInBackground;
    BeforeStop beforeStop;

    /**
     * Takes the version from `release`, so this form needs a manifest; startup runs pass the
     * version separately.
     */
    Run(ReleaseManifest release, ApplyPlanner.Strategy strategy, Window window, Instant began) {
      this(release, strategy, window, began, release.version());
    }

    Run(ReleaseManifest release, ApplyPlanner.Strategy strategy, Window window,
        Instant began, String version) {
      this.release = release;
      this.version = version;
      this.strategy = strategy;
      this.window = window;
      this.began = began;
    }

    /**
     * Clamped at 0 in case the clock steps backwards.
     */
    long duration(Clock clock) {
      return Math.max(0, Duration.between(began, clock.instant()).toMillis());
    }
  }
}
