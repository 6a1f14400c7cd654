package bg.market.launcher;

import bg.market.launcher.agent.StackControl;
import bg.market.launcher.agent.update.UpdateApplier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The Windows shape - the launcher runs the nine services itself, as one process when a host jar is present, one process per service otherwise. */
final class LauncherStack implements StackControl, UpdateApplier.Services {

    /** How to run one released version as a single service process. */
    interface Host {
        /** The host jar. {@code null} when there is none. */
        Path hostJar();

        /** The repository every service reads its configuration from. */
        Path configRepo();

        /** The version of this install. */
        String version();

        /** The cache directory the host uses, or {@code null}. */
        Path cacheDir();

        /** The host that runs {@code version}, if one is available. */
        java.util.Optional<Prepared> forVersion(String version);
    }

    /** Everything a service process needs that differs between versions. */
    record Prepared(List<List<ServiceSpec>> waves, Path hostJar, Path configRepo, Path cacheDir) {}

    private final List<ManagedProcess> started;
    private final Supplier<List<List<ServiceSpec>>> waves;
    private final HealthChecker healthChecker;
    private final Path workingDirectory;
    private final Path logDir;

    private final Host host;
    private volatile Runnable handOver;
    private volatile Runnable afterHealthy;
    /** While set, the supervisor does nothing. */
    private volatile boolean supervisionPaused;

    /** Work the supervisor must wait for. */
    private final AtomicInteger operations = new AtomicInteger();

    private volatile UpdateApplier applier;
    private volatile Thread supervisor;
    private volatile Thread networkWatch;

    LauncherStack(List<ManagedProcess> started, Supplier<List<List<ServiceSpec>>> waves,
                  HealthChecker healthChecker, Path workingDirectory, Path logDir, Host host) {
        this.started = started;
        this.waves = waves;
        this.healthChecker = healthChecker;
        this.workingDirectory = workingDirectory;
        this.logDir = logDir;
        this.host = host;
    }

    @Override public boolean managesServices() { return true; }

    /** Starts every service in dependency order. A wave starts only after the previous one answered. */
    synchronized void startAll() throws Exception {
        // The plan is fetched again on every start. When a host jar exists, the whole plan runs in
        // one process instead.
        List<List<ServiceSpec>> plan = waves.get();
        if (host.hostJar() != null) { startAllInOneProcess(plan); return; }
        List<ManagedProcess> thisStart = new java.util.ArrayList<>();
        for (List<ServiceSpec> wave : plan) {
            for (ServiceSpec spec : wave) {
                Launcher.log("Starting " + spec.name() + " (" + spec.jar().getFileName() + ") ...");
                ManagedProcess process = ManagedProcess.start(spec, workingDirectory, logDir);
                // Each process joins `started` as soon as it starts, so if a later wave fails,
                // stopAll still finds and stops the earlier ones.
                started.add(process);
                thisStart.add(process);
            }
            // Only the processes of this start are watched, not everything in `started`.
            Launcher.awaitHealthy(healthChecker, wave, () -> thisStart.stream().allMatch(ManagedProcess::isAlive));
        }
    }

    /** Runs the whole plan inside one JVM. The plan goes into a file rather than onto the command line. */
    private void startAllInOneProcess(List<List<ServiceSpec>> plan) throws Exception {
        Path hostJar = host.hostJar();
        // This file name is fixed, so every start overwrites the plan from the previous start.
        Path planFile = logDir.resolve("service-host.plan");
        Launcher.writeHostPlan(planFile, plan, host.configRepo());
        // A fresh token on every start means a control record from an earlier host never passes
        // the token check in ManagedProcess.control().
        String token = newToken();
        ServiceSpec spec = withHostSettings(Launcher.hostSpec(hostJar, plan), token, host.version(),
                host.cacheDir(), HostRecord.fileIn(logDir));
        Launcher.log("Starting the nine services in one process (" + hostJar + ", version " + host.version() + ") ...");
        ManagedProcess process = ManagedProcess
                .start(spec, workingDirectory, logDir, List.of(planFile.toAbsolutePath().toString()))
                .withControl(HostRecord.fileIn(logDir), token);
        started.add(process);
        // With only one process, every wave is checked against the same liveness test, but the
        // waves are still awaited in order.
        for (List<ServiceSpec> wave : plan)
            Launcher.awaitHealthy(healthChecker, wave, process::isAlive);
    }

    /** The host settings for one version. */
    ServiceSpec withHostSettings(ServiceSpec spec, String token, String version, Path cacheDir, Path pidFile) {
        ServiceSpec out = spec.withEnv("HOST_CONTROL_TOKEN", token);
        // A null version becomes an empty property value rather than the text "null".
        out = out.withJvmArg("-Dhost.version=" + (version == null ? "" : version));
        out = out.withJvmArg("-Dhost.pidFile=" + pidFile.toAbsolutePath());
        // Without a cache directory, the property is left out altogether.
        if (cacheDir != null) out = out.withJvmArg("-Dhost.cacheDir=" + cacheDir.toAbsolutePath());
        return out;
    }

    /** Takes over a host the dead launcher left behind: nothing is started, it only waits for the services to answer. */
    synchronized void adopt(ManagedProcess process) throws Exception {
        // The contains check stops the same instance being adopted twice. A duplicate would be
        // stopped twice and would make canHandOver see two processes.
        synchronized (started) { if (!started.contains(process)) started.add(process); }
        Launcher.log("Took over the running services (service host " + process.pid() + ") - nothing was restarted.");
        for (List<ServiceSpec> wave : waves.get())
            Launcher.awaitHealthy(healthChecker, wave, process::isAlive);
    }

    /** Stops every service in reverse dependency order, so no service disappears under one that still calls it. */
    synchronized void stopAll() {
        List<ManagedProcess> reversed;
        // The list is copied and cleared under its lock, then stopped outside it. A stop can take
        // close to two minutes per process, and running() and canHandOver are not blocked
        // meanwhile. From this point running() reports false.
        synchronized (started) {
            reversed = new java.util.ArrayList<>(started);
            started.clear();
        }
        // Processes were appended in wave order, so reversing that order stops dependents before
        // their dependencies.
        java.util.Collections.reverse(reversed);
        for (ManagedProcess process : reversed) {
            Launcher.log("Stopping " + process.spec().name() + " ...");
            process.stop();
        }
    }

    /** Stops everything, runs {@code action} while nothing holds the jars, then starts everything again - and always
     *  starts it again, even if {@code action} throws. */
    @Override public void restartAround(StackControl.WhileStopped action) throws Exception {
        // The counter is raised before the monitor is taken, so the supervisor holds back even
        // while this call is still waiting for the lock.
        operations.incrementAndGet();
        try { restartAroundInOrder(action); } finally { operations.decrementAndGet(); }
    }

    private synchronized void restartAroundInOrder(StackControl.WhileStopped action) throws Exception {
        Launcher.log("Stopping every service for the agent ...");
        stopAll();
        Exception failure = null;
        try {
            action.run();
        } catch (Exception e) {
            failure = e;
            Launcher.log("The agent's work failed: " + e.getMessage() + " - starting the services again anyway.");
        }
        // Start again even after a failed action, with one retry; the action's failure is reported afterwards.
        try {
            // A failed first start may leave half a stack running, so it is stopped before the
            // single retry. If the retry also throws, that exception propagates and the action's
            // failure is not rethrown.
            startAll();
        } catch (Exception first) {
            Launcher.log("Restart failed (" + first.getMessage() + ") - trying once more.");
            stopAll();
            startAll();
        }
        // The volatile field is read once, so a concurrent change cannot swap the callback between
        // the null check and the call.
        Runnable healthy = afterHealthy;
        if (healthy != null) healthy.run();
        // afterHealthy has already run by this point, because the stack is up even when the action
        // failed.
        if (failure != null) throw failure;
        Launcher.log("All services are up again.");
    }

    /** Prepares {@code version} in a separate process, while the running one keeps serving. Best-effort: when anything
     *  fails the version is laid out at its first start instead. */
    @Override public void prepare(String version) {
        java.util.Optional<Prepared> prepared = host.forVersion(version);
        // A background prepare needs both a host jar and a cache directory. Without either, it
        // returns and logs nothing.
        if (prepared.isEmpty() || prepared.get().hostJar() == null || prepared.get().cacheDir() == null) return;
        Prepared p = prepared.get();
        try {
            // The per-version name keeps this plan from overwriting service-host.plan, which the
            // running host was started with.
            Path planFile = logDir.resolve("service-host-" + version + ".plan");
            Launcher.writeHostPlan(planFile, p.waves(), p.configRepo());
            // A 256 MB heap, serial GC and C1-only compilation keep the preparing JVM small while
            // the running version keeps serving.
            List<String> command = new java.util.ArrayList<>(List.of(
                    ManagedProcess.javaExecutable().toString(),
                    "-Xmx256m", "-XX:+UseSerialGC", "-XX:TieredStopAtLevel=1",
                    "-Dhost.priority=background", "-Dhost.cacheDir=" + p.cacheDir().toAbsolutePath(),
                    "-jar", p.hostJar().toAbsolutePath().toString(), "--prepare", planFile.toAbsolutePath().toString()));
            Launcher.log("Preparing version " + version + " in the background ...");
            // The log is rotated before this process opens it for appending.
            LogRotation.rotateIfLarge(logDir.resolve("prepare.log"));
            Process process = new ProcessBuilder(command).directory(workingDirectory.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logDir.resolve("prepare.log").toFile()))
                    .start();
            // The default is 20 minutes. The caller's thread blocks for up to that long.
            int minutes = Integer.getInteger("launcher.prepareMinutes", 20);
            if (!process.waitFor(minutes, java.util.concurrent.TimeUnit.MINUTES)) {
                // After the forced destroy nothing waits for the process to exit.
                process.destroyForcibly();
                Launcher.log("Preparing " + version + " took over " + minutes + " min - left for its first start.");
                return;
            }
            Launcher.log(process.exitValue() == 0
                    ? "Version " + version + " is prepared."
                    : "Preparing " + version + " failed (see prepare.log) - it is laid out at its first start instead.");
        } catch (Exception e) {
            Launcher.log("Preparing " + version + " failed: " + e.getMessage());
        }
    }

    /** What hands the running services over to a new core; null when there is none. */
    void onHandOver(Runnable handOver) { this.handOver = handOver; }

    /** Runs after a restart brought the stack back healthy. */
    void afterHealthy(Runnable afterHealthy) { this.afterHealthy = afterHealthy; }

    @Override public boolean canHandOver() {
        if (handOver == null) return false;
        // One process, alive, and reachable for the command that makes it leave - otherwise there is nothing to hand to.
        synchronized (started) {
            // Only the one-process shape can be handed over. Separate per-service processes make
            // the list longer than one.
            return started.size() == 1 && started.get(0).isAlive() && started.get(0).control().isPresent();
        }
    }

    @Override public void handOverToNewCore() {
        // canHandOver is checked again here, because the process may have died since the caller
        // asked.
        if (!canHandOver())
            throw new IllegalStateException("Лаунчърът не може да предаде работещите услуги на новата си версия - тя ще се включи при следващото пускане на компютъра.");
        handOver.run();
    }

    void useApplier(UpdateApplier applier) { this.applier = applier; }

    /** The applier set through {@link #useApplier}, if any. */
    @Override public java.util.Optional<UpdateApplier> updateApplier() { return java.util.Optional.ofNullable(applier); }

    @Override public boolean running() {
        synchronized (started) {
            // An empty list counts as not running. After stop(), restartIfDead would therefore
            // bring the stack back unless supervision is paused.
            return !started.isEmpty() && started.stream().allMatch(ManagedProcess::isAlive);
        }
    }

    @Override public void stop() { stopAll(); }

    @Override public void start() throws UpdateApplier.StartFailure {
        // Log sizes are taken before starting, so only text written during this start is
        // classified.
        Map<Path, Long> logs = logSizes();
        try {
            startAll();
        } catch (Exception e) {
            // Some exceptions have no message, so toString stands in.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            // The reason often stands in the service's own log rather than in the exception, so that is read too.
            throw new UpdateApplier.StartFailure(classify(e, logTextSince(logs)), message, e);
        }
    }

    @Override public List<String> healthUrls() {
        // One URL per service across all waves, in wave order.
        return waves.get().stream().flatMap(List::stream).map(ServiceSpec::healthUrl).toList();
    }

    @Override public void pauseSupervision(boolean paused) { this.supervisionPaused = paused; }

    /** Lock conflicts have several spellings. */
    private static final String[] LOCK_MARKS = {
            "lock timeout", "locktimeout", "could not obtain lock", "unable to obtain lock",
            "lockacquisitionexception", "canceling statement due to lock"
    };

    /** Sorts a start failure into a lock conflict, a timeout or a crash, reading the startup log as well as the
     *  exception chain. */
    static UpdateApplier.FailureKind classify(Throwable failure, String logText) {
        // Root-locale lowercasing keeps the matching independent of the machine's language
        // settings.
        String text = logText == null ? "" : logText.toLowerCase(java.util.Locale.ROOT);
        for (Throwable t = failure; t != null; t = t.getCause())
            if (t.getMessage() != null) text = text + "\n" + t.getMessage().toLowerCase(java.util.Locale.ROOT);
        // A lock mark anywhere wins over the exception type. A ProcessDied whose log mentions a
        // lock timeout is classed as LOCK.
        for (String mark : LOCK_MARKS)
            if (text.contains(mark)) return UpdateApplier.FailureKind.LOCK;
        if (failure instanceof HealthChecker.ProcessDied) return UpdateApplier.FailureKind.CRASH;
        // A timeout is recognised only by this message text on a top-level IllegalStateException.
        // If that wording changes elsewhere, timeouts are classed as CRASH.
        if (failure instanceof IllegalStateException && failure.getMessage() != null
                && failure.getMessage().contains("did not report healthy"))
            return UpdateApplier.FailureKind.TIMEOUT;
        return UpdateApplier.FailureKind.CRASH;
    }

    /** Remembers how far every service's log, and the host's, has been written. */
    private Map<Path, Long> logSizes() {
        Map<Path, Long> sizes = new java.util.LinkedHashMap<>();
        // services.log is included alongside one log per service name.
        List<String> names = new java.util.ArrayList<>(List.of("services"));
        waves.get().stream().flatMap(List::stream).map(ServiceSpec::name).forEach(names::add);
        for (String name : names) {
            Path file = logDir.resolve(name + ".log");
            // A missing or unreadable log counts as size 0, so anything written to it later is
            // read from its start.
            try { sizes.put(file, Files.exists(file) ? Files.size(file) : 0L); }
            catch (IOException e) { sizes.put(file, 0L); }
        }
        return sizes;
    }

    /** Whatever the stacked services wrote after these positions. */
    static String logTextSince(Map<Path, Long> before) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Path, Long> log : before.entrySet()) {
            Path file = log.getKey();
            try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file.toFile(), "r")) {
                long end = in.length();
                // Only a bounded window, never a whole log.
                long from = Math.max(log.getValue() > end ? 0 : log.getValue(), end - 256 * 1024);
                // The cast cannot overflow, since the window is at most 262,144 bytes.
                byte[] bytes = new byte[(int) (end - from)];
                in.seek(from);
                in.readFully(bytes);
                // A multibyte character cut at the window's start decodes to replacement
                // characters.
                text.append(new String(bytes, java.nio.charset.StandardCharsets.UTF_8)).append('\n');
            } catch (IOException ignored) { /* nothing readable is nothing known */ }
        }
        return text.toString();
    }

    // ---- supervision: bring the stack back if its process dies on its own -----------------------------------------

    /** Restarts this stack when its processes die on their own. Idempotent. */
    void supervise(BooleanSupplier launcherStopping, Runnable beforeRestart) {
        if (supervisor != null) return;
        Supervisor watch = new Supervisor(supervisedTarget(launcherStopping, beforeRestart), Clock.systemUTC());
        Thread thread = new Thread(watch::run, "services-supervisor");
        // A daemon thread, so the watch never keeps the launcher's JVM alive.
        thread.setDaemon(true);
        supervisor = thread;
        thread.start();
    }

    /** The stack the supervisor watches. */
    Supervisor.Target supervisedTarget(BooleanSupplier launcherStopping, Runnable beforeRestart) {
        return new Supervisor.Target() {
            @Override public boolean alive() { return running(); }

            // Reads the applier field live on every call.
            @Override public boolean paused() {
                UpdateApplier updates = LauncherStack.this.applier;
                // Supervision pauses on the flag, while restartAround runs, while the launcher
                // stops, or while an update is busy.
                return supervisionPaused || operations.get() > 0 || launcherStopping.getAsBoolean()
                        || (updates != null && updates.busy());
            }

            @Override public void restart() throws Exception {
                restartIfDead(beforeRestart);
            }
        };
    }

    /** Restarts the whole stack when it is not running - that is, when any of its processes has died. */
    synchronized void restartIfDead(Runnable beforeRestart) throws Exception {
        // Checked again under the monitor. A restartAround that finished after the supervisor
        // looked has already brought the stack back.
        if (running() || supervisionPaused) return;
        restartNow(beforeRestart);
    }

    private void restartNow(Runnable beforeRestart) throws Exception {
        // beforeRestart runs while the old processes are still up.
        if (beforeRestart != null) beforeRestart.run();
        stopAll();
        startAll();
        Runnable healthy = afterHealthy;
        if (healthy != null) healthy.run();
    }

    // ---- network: follow a change of addresses, role permitting ---------------------------------------------------

    /** Makes the stack register under the machine's current addresses. Idempotent. */
    void watchNetwork(BooleanSupplier launcherStopping, Runnable beforeRestart, String appsUrl) {
        if (networkWatch != null) return;
        NetworkWatch watch = new NetworkWatch(networkTarget(launcherStopping, beforeRestart,
                () -> NetworkWatch.registeredAt(appsUrl), NetworkWatch::usableAddresses), Clock.systemUTC());
        Thread thread = new Thread(watch::run, "network-watch");
        thread.setDaemon(true);
        networkWatch = thread;
        thread.start();
    }

    /** Reads the paused state live and does not act on a stopped stack: a restart there is the supervisor's job. */
    NetworkWatch.Target networkTarget(BooleanSupplier launcherStopping, Runnable beforeRestart,
                                      java.util.function.Supplier<java.util.Set<String>> registered,
                                      java.util.function.Supplier<java.util.Set<String>> machine) {
        // The network watch shares the supervisor's pause rules, so it also holds back during
        // updates and restartAround.
        Supervisor.Target supervised = supervisedTarget(launcherStopping, beforeRestart);
        return new NetworkWatch.Target() {
            @Override public java.util.Set<String> registeredAddresses() { return registered.get(); }
            @Override public java.util.Set<String> machineAddresses() { return machine.get(); }
            @Override public boolean paused() { return supervised.paused() || !running(); }

            @Override public void restart() throws Exception { restartForNetwork(beforeRestart); }
        };
    }

    synchronized void restartForNetwork(Runnable beforeRestart) throws Exception {
        // This is the opposite guard to restartIfDead: it acts only on a stack that is running.
        if (!running() || supervisionPaused) return;
        restartNow(beforeRestart);
    }

    /** 256 random bits, hex - the handshake secret shared between the launcher and the services it starts. */
    static String newToken() {
        // 32 bytes make 256 bits, formatted as 64 hex characters.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
