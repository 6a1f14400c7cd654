package bg.market.launcher;

import bg.market.boot.ReleaseKeys;
import bg.market.boot.SignedManifest;
import bg.market.launcher.agent.Agent;
import bg.market.launcher.agent.AgentApi;
import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.Json;
import bg.market.launcher.agent.JwtSecret;
import bg.market.launcher.agent.LocalJwt;
import bg.market.launcher.agent.OldVersions;
import bg.market.launcher.agent.OverlayCheck;
import bg.market.launcher.agent.PgTools;
import bg.market.launcher.agent.StackControl;
import bg.market.launcher.agent.TelemetryAgent;
import bg.market.launcher.agent.TrustedKeys;
import bg.market.launcher.agent.update.BackupCopies;
import bg.market.launcher.agent.update.GatewaySmoke;
import bg.market.launcher.agent.update.PgWrites;
import bg.market.launcher.agent.update.UpdateApplier;
import bg.market.launcher.agent.update.UpdateHistory;
import bg.market.launcher.agent.update.UpdateHooks;
import bg.market.launcher.agent.update.UpdateJournal;
import bg.market.launcher.agent.update.WindowsKeepAwake;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Launcher: embedded Postgres + the Spring services in dependency order, the
 * agent (licence, backups, AI settings, remote access, updates), and on a
 * development start the landing page in the browser.
 *
 * Stop: through the control port (launcher.controlPort) or CTRL+C - the
 * services and postgres are stopped in reverse order.
 */
public final class Launcher {

    // File name suffix of a service jar in a development build.
    private static final String VERSION_SUFFIX = "-0.1.0-SNAPSHOT.jar";

    // Minimum 8 GB of memory so the services start in parallel (see
    // parallelStartEnabled).
    private static final int PARALLEL_START_MIN_GB = 8;

    // In parallel mode one clock until all are up. In sequential mode each
    // service is waited for with its own, shorter ceiling.
    private static final int PARALLEL_START_TIMEOUT_SECONDS = 420;

    // Start-up ceiling of the public edge (api-gateway) and the discovery server.
    static final int EDGE_TIMEOUT_SECONDS = 180;

    // The hand-over exit: the launcher core is ended so a newer one starts, and the
    // services and postgres it brought up are left running.
    static final int EXIT_HANDOVER = 75;

    public static void main(String[] args) throws Exception {
        Path appRoot = Path.of(System.getProperty("launcher.appRoot",
                System.getProperty("user.dir")));
        String jarLayout = System.getProperty("launcher.jarLayout", "dev");
        Path dataRoot = dataRoot(appRoot, jarLayout);
        boolean packaged = "packaged".equals(jarLayout);
        AppLayout layout = new AppLayout(appRoot, Agent.agentDir(dataRoot).resolve("app"), packaged);
        String mode = System.getProperty("launcher.mode", "full");

        PortOffset ports = PortOffset.fromSystemProperties(dataRoot);
        if (packaged) {
            // A packaged start may be an update sandbox, which trusts the test keys
            // beside it.
            TrustedKeys.useSandboxKeysFrom(ReleaseKeys.keyFolder(appRoot));
        }

        // The desktop till starts in its own JVM with no service stack.
        if ("desktop".equals(mode)) {
            // Desktop mode returns before teeOutputTo, so its lines go only to the console and
            // never to launcher.log.
            startDesktop(appRoot, packaged, layout, args, ports);
            return;
        }

        // A copy installed as a Windows service is started by the operating system:
        // here it is only made sure to run, and the browser is opened once the shop
        // answers.
        if ("full".equals(mode) && packaged
                && Integer.getInteger("launcher.controlPort", 0) == 0
                && !ports.shifted()
                && WindowsService.isInstalled()) {
            log("This copy runs as a Windows service - it starts with Windows and stays up on its own.");
            if (!WindowsService.ensureRunning()) {
                log("The service could not be started from here. Start \"CTRL36\" (earlier \"Market Management System\") in Services (Услуги), or simply restart the computer - it starts by itself.");
                return;
            }
            log("Waiting for the shop to answer...");
            if (WindowsService.waitForGateway(
                    "http://localhost:8080/", EDGE_TIMEOUT_SECONDS)) {
                log("Opening the landing page...");
                openBrowserQuietly("http://localhost:8080/");
            } else {
                log("The service is running but the shop has not answered yet "
                        + "- give it a minute and open http://localhost:8080/ yourself.");
            }
            return;
        }

        // The agent's log is agent.log, apart from the launcher's.
        Path logDir = Path.of(System.getProperty("launcher.logDir",
                dataRoot.resolve("launcher-logs").toString()));
        Files.createDirectories(logDir);
        teeOutputTo(logDir.resolve("agent-only".equals(mode) ? "agent.log" : "launcher.log"));
        logWhichCore();

        if (ports.shifted()) {
            log("A copy beside the shop - " + ports + ".");
        }

        if (packaged && Files.exists(appRoot.resolve("SANDBOX"))) {
            log("This is an update-sandbox image (SANDBOX): it trusts the test keys beside it"
                    + " and is never to run in a shop.");
        }

        Path agentDir = Agent.agentDir(dataRoot);
        // The secret is read before the agent-only branch, so agent-only and full starts sign the
        // same way.
        String jwtSecret = installationSecret(agentDir, packaged);

        // Agent only: the agent comes online, but postgres and the services do NOT start.
        if ("agent-only".equals(mode)) {
            runAgentOnly(appRoot, jarLayout, dataRoot, layout, ports, jwtSecret);
            return;
        }

        int controlPort = ports.shift(Integer.getInteger("launcher.controlPort", 0));
        // A supervised start also needs a control port. launcher.supervised alone is ignored.
        boolean supervised = controlPort > 0 && Boolean.getBoolean("launcher.supervised");

        // Services found ALREADY running are taken over instead of starting a second
        // set on the same ports. The record left by the last start of the service
        // host says what to probe.
        HostAdoption.Decision adoption = HostAdoption.decide(HostRecord.fileIn(logDir),
                ports.shift(PortOffset.GATEWAY_PORT));
        // A refusal ends the start before postgres, the agent or any hook exists. Nothing needs
        // stopping.
        if (adoption.kind() == HostAdoption.Kind.REFUSE) {
            log("Not starting: " + adoption.reason() + ".");
            throw new CoreRefusedException(adoption.reason());
        }

        // The update the pointers name is checked against its own manifest.
        List<String> overlayFindings = OverlayCheck.atStart(layout, TrustedKeys.release());
        overlayFindings.forEach(Launcher::log);

        EmbeddedPostgres postgres = buildPostgres(appRoot, dataRoot, jarLayout, logDir, ports);

        HealthChecker healthChecker = new HealthChecker();

        // Entries are added while services start and read by the shutdown hook and stop paths on
        // other threads. stopAll copies the list under its lock.
        List<ManagedProcess> started = Collections.synchronizedList(new ArrayList<>());
        OrderedStop stopping = new OrderedStop();
        // Set when the process ends WITHOUT stopping the services or postgres - the
        // hand-over to the next core. The shutdown hook reads it to leave them be.
        AtomicBoolean handingOver = new AtomicBoolean(false);

        // The supplier rebuilds the waves on every call. parallelStartEnabled is read again each
        // time, so a changed memory size or property counts at the next start.
        LauncherStack stack = new LauncherStack(started,
                () -> decorate(buildStartupWaves(appRoot, jarLayout, parallelStartEnabled(), ports),
                        layout, agentDir, ports, jwtSecret),
                healthChecker, appRoot, logDir, hostOf(appRoot, jarLayout, layout, logDir, agentDir, ports, jwtSecret));

        // The service host taken over from an earlier run, if any.
        ManagedProcess adopted = null;
        if (adoption.kind() == HostAdoption.Kind.ADOPT) {
            adopted = ManagedProcess.adopt(hostSpecNow(appRoot, jarLayout, layout, agentDir, ports, jwtSecret),
                    adoption.process(), HostRecord.fileIn(logDir), adoption.record().token());

            if (packaged) {
                // The adopted host was started with a secret stored by an earlier run. This start
                // signs with an in-memory one, so tokens from the two would not match.
                if (secretInMemoryOnly) {
                    // This start holds no readable installation secret: the running
                    // services sign with another, so they are started again with this
                    // start's.
                    log("The services are still up (" + adoption.reason() + "), but with a login secret this start cannot read - stopping them in order to start them with this start's.");
                    adopted.stop();
                    adopted = null;
                } else {
                    started.add(adopted);
                    log("The services are already running: " + adoption.reason() + ".");

                    // When the host's record names a different version than the
                    // services pointer, it runs on as it is until its next start.
                    String running = adoption.record().version();

                    if (!running.isBlank() && !running.equals(layout.version())) {
                        log("The service host was started as version " + running + "; the services pointer names " + layout.version() + " - it runs on as it is until its next start.");
                    }
                }
            } else {
                // A development start keeps its fresh build: the services of
                // whatever ran before must not get in its way.
                log("The services of the previous run are still up (" + adoption.reason()
                        + ") - stopping them to start the build.");
                adopted.stop();
                adopted = null;
            }
        }

        Agent agent = agentEnabled() ? createAgent(appRoot, jarLayout, layout, stack, ports, jwtSecret) : null;
        if (agent != null) {
            OverlayCheck.refusedReports(overlayFindings, layout)
                    .forEach(m -> agent.reportIssue("UPDATE_REFUSED", m, null));
        }

        // There is nothing to apply from on a development start.
        UpdateApplier applier = agent != null && packaged
                ? buildApplier(agent, appRoot, jarLayout, layout, stack, agentDir, ports, jwtSecret)
                : null;

        // Once the launcher is ending, the update machinery must not act on the
        // services going down.
        AtomicBoolean ending = new AtomicBoolean(false);
        if (applier != null) {
            applier.endsWhen(() -> ending.get() || stopping.get());
        }

        // How long the machine was off before this start; set once power events are known.
        AtomicReference<Duration> offBeforeStart = new AtomicReference<>();

        if (agent != null && applier != null) {
            // This must stay the same path that buildPostgres uses, with the same property and the
            // same pgdata default.
            agent.useApplier(applier, Path.of(System.getProperty("launcher.pgDataDir",
                    dataRoot.resolve("pgdata").toString())), offBeforeStart::get);
        }

        // A leftover update trial is settled first.
        UpdateApplier.Start recoveredStart = applier == null ? null : applier.recoverAtStart();
        if (recoveredStart != null && recoveredStart.action() != UpdateJournal.Action.NORMAL) {
            log("Automatic update " + recoveredStart.version() + ": "
                    + recoveredStart.action() + " (" + recoveredStart.reason() + ").");
        }

        // An update downloaded earlier is installed before the first wave starts -
        // unless services were taken over or the leftover trial already moves the
        // pointers.
        boolean recoveredSwitching = recoveredStart != null && recoveredStart.touchesPointers();
        // installReadyUpdateAtStartup returns null when nothing was installed. switchedTo then
        // stays null, and a later start failure is rethrown rather than rolled back.
        String switchedTo = agent != null && adopted == null && !recoveredSwitching ? agent.installReadyUpdateAtStartup() : null;
        if (switchedTo != null) {
            log("Update " + switchedTo + " downloaded earlier is installed - starting from it.");
            if (agent.updates().coreSwitchPending()) {
                log("It brings a new launcher core too - switched to once its services are up.");
            }
        } else if (agent != null && agent.updates().state().lastError() != null) {
            log(agent.updates().state().lastError());
        }

        // The shifted ports, checked against the config repo in use (see PortOffset).
        ports.verifyConfigRepo(configRepo(appRoot, layout));

        // parallel=true here only sets timeouts and grouping. flatMap drops the grouping, so the
        // names and shifted ports are the same either way.
        List<ServiceSpec> services = decorate(buildStartupWaves(appRoot, jarLayout, true, ports), layout, agentDir, ports, jwtSecret).stream()
                .flatMap(List::stream).toList();

        // Sleep/wake awareness: a wake is passed on to the agent.
        PowerEvents power = new PowerEvents(agentDir, UpdateHooks.clock());
        // offBeforeStart was handed to useApplier above as a supplier. Until this line it yields
        // null.
        offBeforeStart.set(power.started());
        if (agent != null) {
            power.onWake(agent::woke);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Freezing the update machinery BEFORE anything else stops: the
            // services going down must not read as a failed start.
            ending.set(true);
            power.stop();
            if (agent != null) {
                agent.stop();
            }

            // A hand-over leaves the services and postgres to the next core: this
            // hook must not tear down what was just handed over.
            if (handingOver.get()) {
                log("Handed over - postgres and the services keep running for the next launcher core.");
                return;
            }

            // A stop already under way reports its own end.
            boolean stopsHere = !stopping.get();

            shutdown(started, postgres, stopping);

            if (stopsHere && agent != null) {
                agent.updates().stoppedInOrder();
                if (applier != null) {
                    applier.stoppedInOrder();
                }
            }
        }, "launcher-shutdown"));

        if (controlPort > 0) {
            new ControlServer(controlPort, new ControlServer.Handler() {
                @Override
                public void stop(String why) {
                    // ending is set first, as in the shutdown hook, so the applier does not read
                    // the services going down as a failure.
                    ending.set(true);
                    log("Stopping: " + why + ".");

                    if (why.startsWith("Windows")) {
                        power.shuttingDown();
                    }

                    shutdown(started, postgres, stopping);
                    if (agent != null) {
                        agent.updates().stoppedInOrder();
                        if (applier != null) {
                            applier.stoppedInOrder();
                        }
                    }
                    // System.exit runs the shutdown hook. There shutdown() finds the stop already
                    // begun, so it only waits. stopsHere is false, so stoppedInOrder is not
                    // reported a second time.
                    System.exit(0);
                }

                @Override
                public void resumed() {
                    power.resumed("the Windows service: ResumeAutomatic");
                }

                @Override
                public String backup() {
                    if (agent == null) {
                        return null;
                    }

                    log("A backup before the uninstall.");
                    // This waits at most 10 minutes for a backup. Null goes back to the caller
                    // when none was made or there is no agent.
                    Path file = agent.backups().makeWhenFree("преди деинсталиране", Duration.ofMinutes(10));

                    return file == null ? null : file.getFileName().toString();
                }

                @Override
                public boolean uninstalling() {
                    if (agent == null) {
                        // Nobody to tell: the uninstaller is not left waiting.
                        return true;
                    }

                    log("Telling the vendor: uninstalling.");
                    return agent.reportUninstalling();
                }
            }).startListening();
        }

        // A hand-over needs a supervisor to start the next core, and a readable
        // installation secret for it to sign with.
        if (supervised && !secretInMemoryOnly) {
            stack.onHandOver(() -> {
                // Before anything else: the shutdown hook reads this to leave the live
                // services and postgres in place for the next core to take over.
                handingOver.set(true);
                log("Handing the running services over to the new launcher core - ending this one (exit 75).");

                Thread exit = new Thread(() -> {
                    try {
                        // Half a second for the reply to get out before the JVM ends.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // The shutdown hook then sees handingOver set and returns before shutdown().
                    // The services and postgres are left running for the next core.
                    System.exit(EXIT_HANDOVER);
                }, "launcher-handover");

                // A non-daemon thread keeps the JVM alive until it calls System.exit itself. The
                // half-second sleep lets the hand-over reply get out first.
                exit.setDaemon(false);
                exit.start();
            });

            if (agent != null) {
                // A full stop asked through the agent: the services and postgres are
                // stopped in order, then the JVM ends.
                agent.onFullStop(() -> {
                    shutdown(started, postgres, stopping);
                    agent.updates().stoppedInOrder();
                }, System::exit);
            }
        }

        // If no api-gateway spec is found, 8080 is used unshifted.
        int gatewayPort = services.stream()
                .filter(spec -> "api-gateway".equals(spec.name())).mapToInt(ServiceSpec::port)
                .findFirst().orElse(PortOffset.GATEWAY_PORT);
        WindowsFirewall.ensureInBackground(
                WindowsFirewall.helperPath(appRoot, jarLayout),
                ManagedProcess.javaExecutable(),
                gatewayPort,
                Integer.getInteger("launcher.discoveryPort", WindowsFirewall.DEFAULT_DISCOVERY_PORT),
                firewallMode(ports),
                controlPort > 0,
                logDir);

        // adopted is reassigned above, so the lambda needs this effectively final copy. It is null
        // when nothing was taken over or the taken-over host was stopped.
        ManagedProcess takenOver = adopted;
        // A take-over start reports the version the surviving services were
        // actually started as - the record's, not the pointers'.
        AtomicReference<String> takenOverRuns = new AtomicReference<>();

        startUp(postgres, () -> {
            try {
                if (agent != null) {
                    agent.wholeVersionAtStart();
                }

                // True means the update machinery already brought the services up itself, so
                // startAll is skipped. A take-over is passed in so it can tell the two starts
                // apart.
                boolean startedByUpdate = applier != null && applier.beforeServicesStart(takenOver != null);

                if (takenOver != null) {
                    try {
                        stack.adopt(takenOver);
                        takenOverRuns.set(adoption.record().version());
                    } catch (Exception notHealthy) {
                        // What is carried over does not answer, so the services are
                        // started again, clean.
                        log("The services taken over do not answer ("
                                + notHealthy.getMessage() + ") - starting them again.");
                        // The taken-over host is stopped first, so the clean start does not meet
                        // it on the same ports.
                        stack.stopAll();
                        stack.startAll();
                    }
                } else if (!startedByUpdate) {
                    stack.startAll();
                }
            } catch (Exception servicesFailed) {
                // Only an update on trial whose start fails before any stop is rolled back here.
                // If the start after trialFailedAtStart fails too, that failure goes up to
                // startUp.
                if (recoveredStart != null && recoveredStart.trial() && !stopping.get()) {
                    // An update on trial that cannot start is rolled back.
                    log("Automatic update " + recoveredStart.version() +
                         " did not start (" + servicesFailed.getMessage() + ") - going back.");
                    stack.stopAll();
                    applier.trialFailedAtStart(
                            LauncherStack.classify(servicesFailed, null),
                            servicesFailed.getMessage());
                    stack.startAll();
                    return;
                }

                // The failure goes on to startUp, which stops what was started unless a taken-over
                // host is still alive.
                if (switchedTo == null) {
                    // No update was switched to: there is nothing to go back to.
                    throw servicesFailed;
                }

                if (stopping.get()) {
                    // The launcher was stopped while the update was still coming up:
                    // no going back now, it is tried again at the next start.
                    log("Update " + switchedTo + " was still coming up when the launcher was stopped - tried again at the next start.");
                    // This blocks the thread for good, so neither a rollback nor a rethrow
                    // competes with the stop under way. The process ends through that stop, and
                    // the update stays where it is.
                    new CountDownLatch(1).await();
                }

                log("Update " + switchedTo + " did not start (" + servicesFailed.getMessage() + ") - going back.");
                stack.stopAll();
                agent.updates().startupFailed(switchedTo, servicesFailed.getMessage());
                log("Back on version " + layout.version() + " - starting it.");
                stack.startAll();
            }
        }, adopted, started, stopping, handingOver);
        log("All services are up (version " + layout.version() + ").");
        startedWell();

        String takenOverVersion = takenOverRuns.get();
        String servicesRun = takenOverVersion != null && !takenOverVersion.isBlank()
                ? takenOverVersion : layout.version();

        // Returning here skips afterServicesUp, the old-version cleanup, supervision and the agent
        // API. The new core is expected to take these over.
        if (agent != null && agent.updates().afterStartupServicesUp(servicesRun)) {
            // The update brings its own launcher core, which takes the running
            // services over; this one only waits to be ended.
            log("Update " + servicesRun + " is up - its launcher core takes the running services over.");
            new CountDownLatch(1).await();
            return;
        }

        if (applier != null) {
            applier.afterServicesUp();
        }

        // Old versions are removed once the services are up, and again after
        // every healthy restart.
        Runnable cleanup = () -> pruneOldVersionsInBackground(layout, logDir, agentDir.resolve("updates"));
        // The cleanup is registered for later healthy restarts and also run once now.
        // pruneOldVersionsInBackground drops a call while a sweep is running.
        stack.afterHealthy(cleanup);
        cleanup.run();
        // Supervision defaults to on for packaged copies and off for development.
        if (Boolean.parseBoolean(System.getProperty("launcher.supervise", String.valueOf(packaged)))) {
            stack.supervise(stopping::get, applier == null ? null : applier::beforeSupervisedRestart);

            // The discovery registry is watched as well.
            stack.watchNetwork(stopping::get, applier == null ? null : applier::beforeSupervisedRestart,
                    "http://127.0.0.1:" + ports.shift(PortOffset.DISCOVERY_PORT) + "/eureka/apps");
        }

        power.startPulses();

        if (agent != null) {
            startAgent(agent, appRoot, layout, ports, jwtSecret);
        }

        if (!packaged) {
            log("Opening the landing page...");
            openBrowserQuietly("http://localhost:8080/");
        }

        // Keeps the launcher alive; only the main thread blocks.
        new CountDownLatch(1).await();
    }

    /**
     * Brings up the embedded postgres, then starts the services. Any start
     * failure leads to an orderly shutdown of whatever HAS started - unless the
     * services were taken over and still run: then they and postgres are left
     * running ({@code leaveRunning} is set) for the next start to take over.
     */
    static void startUp(Database postgres, ServicesStart services,
            ManagedProcess carriedOver, List<ManagedProcess> started,
            OrderedStop stopping, AtomicBoolean leaveRunning) throws Exception {
        try {
            bringUpDatabase(postgres);
            try {
                services.run();
            } catch (Exception servicesFailed) {
                // A services failure is wrapped like a postgres one. Both reach the caller as
                // EnvironmentStartException.
                throw environment(servicesFailed);
            }
        } catch (Exception startupFailure) {
            log("Startup failed: " + startupFailure.getMessage());
            // The adopted host is left alone only while it is still alive. A dead one gets the
            // normal ordered shutdown.
            if (carriedOver != null && carriedOver.isAlive()) {
                // leaveRunning is main's handingOver flag. Setting it makes the shutdown hook
                // return without stopping anything, so the adopted host and postgres outlive this
                // JVM.
                leaveRunning.set(true);
                log("The services taken over (service host " + carriedOver.pid() + ") keep running, " + "and so does postgres - nothing is stopped; the next start takes them over again.");
            } else {
                shutdown(started, postgres, stopping);
            }
            throw startupFailure;
        }
    }

    /**
     * The postgres part of a start, with its failures reported as an
     * environment failure.
     */
    static void bringUpDatabase(Database postgres) throws Exception {
        // Missing or unreadable postgres binaries are refused here, under their own name.
        postgres.verifyBinaries();
        try {
            bringUpRunningDatabase(postgres);
        } catch (Exception notReady) {
            throw environment(notReady);
        }
    }

    /**
     * Wraps a start failure as an {@link EnvironmentStartException}, keeping one
     * that already is.
     */
    private static EnvironmentStartException environment(Exception failure) {
        if (failure instanceof EnvironmentStartException already) {
            return already;
        }

        // A failure without a message falls back to toString(), so the wrapper never carries a
        // null message.
        return new EnvironmentStartException(
                failure.getMessage() == null ? failure.toString() : failure.getMessage(), failure);
    }

    private static void bringUpRunningDatabase(Database postgres) throws Exception {
        // A postgres already running on the data directory is reused.
        if (postgres.isAlreadyRunning()) {
            log("postgres is already running (reusing existing instance) ...");
        } else {
            if (!postgres.isInitialized()) {
                log("Initializing embedded Postgres data directory (first run) ...");
                postgres.initDb();
            }
            log("Starting postgres ...");
            Process postgresProcess = postgres.start();
            // The wait is capped at launcher.pgStartSeconds, 120 s by default.
            postgres.waitUntilReady(postgresProcess,
                    Integer.getInteger("launcher.pgStartSeconds", 120));
        }
        // This runs on both paths, for a reused postgres as well as a freshly started one.
        postgres.ensureRoleAndDatabases();
        log("postgres is up.");
    }

    /**
     * The firewall mode handed to the helper ({@code launcher.firewall}, default
     * {@code auto}). A shifted copy turns {@code auto} into {@code check}: it
     * does not change the shop's firewall rules.
     */
    static String firewallMode(PortOffset ports) {
        String mode = System.getProperty("launcher.firewall", "auto");
        // "AUTO" counts as auto. Any other mode passes through unchanged, even for a shifted copy.
        return ports.shifted() && "auto".equalsIgnoreCase(mode) ? "check" : mode;
    }

    /**
     * Agent only: brings up the agent and keeps it running without starting
     * postgres or the services. Blocks until the process ends.
     */
    private static void runAgentOnly(Path appRoot, String jarLayout, Path dataRoot, AppLayout layout,
                                     PortOffset ports, String jwtSecret) throws Exception {
        Agent agent = createAgent(appRoot, jarLayout, layout, StackControl.NONE, ports, jwtSecret);
        if (agent == null) {
            // The reason is already logged by createAgent.
            throw new IllegalStateException("The agent could not be created - see the lines above.");
        }

        Runtime.getRuntime().addShutdownHook(new Thread(agent::stop, "agent-shutdown"));

        startAgent(agent, appRoot, layout, ports, jwtSecret);
        log("Agent only (no services started), data in " + Agent.agentDir(dataRoot));
        new CountDownLatch(1).await();
    }

    private static boolean agentEnabled() {
        // Only "false", in any case, turns the agent off. Any other value keeps it on.
        return !"false".equalsIgnoreCase(System.getProperty("launcher.agent", "true"));
    }

    // Set when the installation's own login secret could not be read or made and
    // logins are signed with one held only in memory.
    private static volatile boolean secretInMemoryOnly;

    /**
     * The JWT secret this copy signs with: the one given in JWT_SECRET, else the
     * installation's own (jwt.secret), else - when that cannot be read or made -
     * an ephemeral one. Only the source is logged, never the value.
     */
    private static String installationSecret(Path agentDir, boolean packaged) {
        try {
            // The Optional may be empty. null then goes back, no JWT_SECRET is set, and LocalJwt
            // uses the config repo's secret.
            String secret = JwtSecret.forInstallation(agentDir, packaged, System.getenv()).orElse(null);
            if (secret != null) {
                // Only whether JWT_SECRET is set decides the wording. The secret itself is never
                // printed.
                log("Logins are signed with " + (System.getenv("JWT_SECRET") != null
                        && !System.getenv("JWT_SECRET").isBlank()
                        ? "the secret this copy was given (JWT_SECRET)"
                        : "this installation's own secret (jwt.secret)") + ".");
            }
            return secret;
        } catch (IOException e) {
            // The flag is volatile so other threads see it. main reads it on this thread for the
            // adoption and hand-over choices.
            secretInMemoryOnly = true;
            log("WARNING: this installation's own login secret cannot be read or made (" + e.getMessage() + ") - logins are signed with a secret held only in memory until the launcher's next start (everybody signs in again after it), never with the one in config-repo, which every copy shares. Check the access list of " + agentDir.resolve("jwt.secret") + ".");
            return JwtSecret.ephemeral();
        }
    }

    /**
     * Logs which launcher core is running and how it was started. Absent on a
     * development start.
     */
    private static void logWhichCore() {
        // Without launcher.core.version nothing is logged.
        String version = System.getProperty("launcher.core.version");
        if (version == null) {
            return;
        }

        log("Launcher core " + version
                + ("true".equals(System.getProperty("launcher.core.overlay")) ? " (from an update)" : " (installed)")
                + ", started by the boot shim (protocol "
                + System.getProperty("launcher.boot.protocol", "?") + ").");
    }

    private static final AtomicBoolean PRUNING = new AtomicBoolean(false);

    /**
     * Old versions are removed on a low-priority background thread; a failing
     * sweep is only logged.
     */
    static void pruneOldVersionsInBackground(AppLayout layout, Path logDir, Path downloads) {
        // Only one sweep runs at a time. A call during a sweep is dropped, not queued.
        if (!layout.packaged() || !PRUNING.compareAndSet(false, true)) {
            // A development start has nothing to prune, and a sweep already running
            // covers what this one would do.
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                OldVersions.prune(layout, logDir, downloads).summary().ifPresent(Launcher::log);
            } catch (RuntimeException e) {
                log("Removing old versions failed: " + e.getMessage());
            } finally {
                // This runs in finally, so the flag is cleared even when the sweep throws an
                // Error.
                PRUNING.set(false);
            }
        }, "old-versions");
        // As a daemon, the sweep never holds the JVM open on exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Marks the start as good for the boot shim: sets
     * {@code launcher.boot.startedWell} and deletes its file of attempts.
     */
    private static void startedWell() {
        System.setProperty("launcher.boot.startedWell", "true");
        String attempts = System.getProperty("launcher.boot.attempts", "");
        // A blank or missing property leaves nothing to delete. A failed delete is ignored.
        if (!attempts.isBlank()) {
            try {
                Files.deleteIfExists(Path.of(attempts));
            } catch (IOException ignored) {
                // Best effort.
            }
        }
    }

    private static Agent createAgent(Path appRoot, String jarLayout, AppLayout layout,
                                    StackControl stack, PortOffset ports, String jwtSecret) {
        try {
            Path dataRoot = dataRoot(appRoot, jarLayout);
            // A null secret falls back to the one in the config repo. The same fallback appears in
            // buildApplier and startAgent.
            LocalJwt jwt = new LocalJwt(jwtSecret != null
                    ? jwtSecret : LocalJwt.secretFrom(configRepo(appRoot, layout)));
            Path logDir = Path.of(System.getProperty("launcher.logDir",
                    dataRoot.resolve("launcher-logs").toString()));

            // Every service, for the agent's health reports.
            List<TelemetryAgent.Service> services = buildStartupWaves(appRoot, jarLayout, true, ports).stream()
                    .flatMap(List::stream)
                    .map(spec -> new TelemetryAgent.Service(spec.name(), spec.port()))
                    .toList();

            return new Agent(Agent.agentDir(dataRoot), layout, pgHome(appRoot, jarLayout),
                    pgPort(ports), jwt,
                    System.getProperty("launcher.gateway", "http://127.0.0.1:" + ports.shift(PortOffset.GATEWAY_PORT)),
                    stack, logDir, services);
        } catch (Exception | LinkageError e) {
            // The shop must come up without the agent.
            log("The agent (licence, backups, remote access, updates) is off: " + e);
            return null;
        }
    }

    private static UpdateApplier buildApplier(Agent agent, Path appRoot, String jarLayout,
                                              AppLayout layout, LauncherStack stack, Path agentDir,
                                              PortOffset ports, String jwtSecret) {
        try {
            Path updates = agentDir.resolve("updates");
            LocalJwt jwt = new LocalJwt(jwtSecret != null
                    ? jwtSecret : LocalJwt.secretFrom(configRepo(appRoot, layout)));
            // A copy beside the shop uses its own replication home, not the shop's.
            Path replicationHome = ports.shifted() ? ports.replicationHome() : TillHome.dir();
            PgWrites writes = new PgWrites(new PgTools(pgHome(appRoot, jarLayout), pgPort(ports),
                    "market_user", "market_pass"), () -> PgWrites.nodeIdIn(replicationHome));
            String gateway = System.getProperty("launcher.gateway", "http://127.0.0.1:" + ports.shift(PortOffset.GATEWAY_PORT));
            // The smoke test's token is minted lazily, at each use.
            GatewaySmoke smoke = new GatewaySmoke(gateway, () -> jwt.mint("обновление"));

            UpdateApplier applier = new UpdateApplier(new UpdateApplier.Parts(
                    layout, stack,
                    new BackupCopies(agent.backups(), writes),
                    smoke, smoke,
                    new UpdateJournal(updates),
                    new UpdateHistory(updates.resolve("history.jsonl")),
                    updates,
                    version -> OverlayCheck.check(layout.overlayRoot().resolve(version), version,
                            TrustedKeys.release()),
                    agent.updates()::markFailed,
                    // Incidents of the update machinery itself are told to the vendor too.
                    (type, message) -> agent.reportIssue(type, message, ""),
                    new WindowsKeepAwake(),
                    UpdateApplier.Sleeper.REAL,
                    UpdateHooks.clock(),
                    UpdateApplier.Timings.DEFAULT));
            // The applier is attached to the stack before it is returned.
            stack.useApplier(applier);
            return applier;
        } catch (Exception | LinkageError e) {
            // The shop must come up without automatic updates.
            log("Automatic updates cannot switch versions on this start: " + e);
            return null;
        }
    }

    private static void startAgent(Agent agent, Path appRoot, AppLayout layout,
                                   PortOffset ports, String jwtSecret) {
        try {
            agent.start();
            // The agent port defaults to 8998 before the shift, the same value startDesktop reads.
            int port = ports.shift(Integer.getInteger("launcher.agentPort", PortOffset.AGENT_PORT));
            new AgentApi(agent, new LocalJwt(jwtSecret != null
                    ? jwtSecret : LocalJwt.secretFrom(configRepo(appRoot, layout)))).start(port);
            log("Agent is running - the till's settings talk to it on 127.0.0.1:" + port + ".");
        } catch (Exception e) {
            // The shop must come up without the agent.
            log("The agent could not start: " + e.getMessage());
        }
    }

    /**
     * What the service host needs to stand a stack up: the host jar, config repo,
     * version and cache of the current pointers, and the prepared start of another
     * version unpacked as an update.
     */
    static LauncherStack.Host hostOf(Path appRoot, String jarLayout, AppLayout layout, Path logDir,
                       Path agentDir, PortOffset ports, String jwtSecret) {
        boolean packaged = "packaged".equals(jarLayout);
        return new LauncherStack.Host() {

            @Override
            public Path hostJar() {
                return mergedHost(appRoot, layout);
            }

            @Override
            public Path configRepo() {
                // Null when neither the layout nor the program folder has a config repo.
                return layout.configRepo().orElseGet(() -> configRepoOf(appRoot));
            }

            @Override
            public String version() {
                return layout.version();
            }

            @Override
            public Path cacheDir() {
                // Development builds get no cache. A packaged build gets one folder per version,
                // the same shape as forVersion below.
                return packaged ? logDir.resolve("host-cache").resolve(layout.version()) : null;
            }

            @Override
            public Optional<LauncherStack.Prepared> forVersion(String version) {
                Path dir = layout.overlayRoot().resolve(version);
                // Updates exist only for packaged copies, and only for versions unpacked under the
                // overlay root.
                if (!packaged || !Files.isDirectory(dir)) {
                    return Optional.empty();
                }

                // The new version's per-service jars; a service it did not ship falls
                // back to the current one.
                List<List<ServiceSpec>> waves = decorate(buildStartupWaves(appRoot, jarLayout, true, ports), layout, agentDir, ports, jwtSecret).stream()
                        .map(wave -> wave.stream().map(spec -> {
                            Path jar = dir.resolve("services").resolve(spec.name() + ".jar");
                            return Files.exists(jar) ? spec.withJar(jar) : spec;
                        }).toList())
                        .toList();
                Path host = Files.exists(dir.resolve("service-host.jar"))
                        ? dir.resolve("service-host.jar") : mergedHost(appRoot, layout);
                // configRepoOf may give null here when the program folder has no config repo.
                Path repo = Files.isDirectory(dir.resolve("config-repo"))
                        ? dir.resolve("config-repo") : configRepoOf(appRoot);

                return Optional.of(new LauncherStack.Prepared(waves, host, repo,
                        logDir.resolve("host-cache").resolve(version)));
            }
        };
    }

    /**
     * The service spec of the host as this start would build it - used to take
     * over a running host.
     */
    private static ServiceSpec hostSpecNow(Path appRoot, String jarLayout, AppLayout layout,
                                           Path agentDir, PortOffset ports, String jwtSecret) {
        // The spec is built the way a start would, with shift and secret, so it matches the host
        // that a start would run.
        List<List<ServiceSpec>> waves = decorate(buildStartupWaves(appRoot, jarLayout, true, ports),
                layout, agentDir, ports, jwtSecret);
        Path hostJar = mergedHost(appRoot, layout);

        // Without a merged host the spec still names appRoot/service-host.jar, so a running host
        // can be described.
        return hostSpec(hostJar == null ? appRoot.resolve("service-host.jar") : hostJar, waves);
    }

    /** The config repo an update ships, else the one beside the program. */
    private static Path configRepo(Path appRoot, AppLayout layout) {
        // Unlike configRepoOf, this returns the path even when the folder does not exist.
        return layout.configRepo().orElse(appRoot.resolve("config-repo"));
    }

    /** The config repo beside the program, or null when there is none. */
    static Path configRepoOf(Path appRoot) {
        Path repo = appRoot.resolve("config-repo");
        return Files.isDirectory(repo) ? repo : null;
    }

    private static void startDesktop(Path appRoot, boolean packaged, AppLayout layout, String[] args,
                                     PortOffset ports) throws IOException {
        Path installed = packaged
                ? appRoot.resolve("desktop-app.jar")
                : appRoot.resolve("desktop-app").resolve("target").resolve("desktop-app.jar");
        // A till build from an update that does not pass its signed manifest is not
        // started - the installed one is (see verifiedDesktopJar).
        Path jar = verifiedDesktopJar(layout, installed);

        // The last started till process, for the watcher below.
        AtomicReference<Process> lastStarted = new AtomicReference<>();

        DesktopGuard.Starter starter = jarToStart -> {
            Process process = new ProcessBuilder(desktopCommand(jarToStart, ports, args))
                    .directory(appRoot.toFile())
                    .start();
            lastStarted.set(process);

            ProcessPriority.aboveNormal(process.pid());

            MemoryReserve.till(process.pid());
            return new DesktopGuard.Started() {
                @Override
                public boolean alive() {
                    return process.isAlive();
                }

                @Override
                public void end() {
                    process.destroy();
                }
            };
        };

        // A development start returns here, so no guard and no watcher run.
        if (!packaged) {
            // In development there are no updates to fall back from: a single start, no guard.
            starter.start(jar);
            return;
        }

        int agentPort = ports.shift(Integer.getInteger("launcher.agentPort", PortOffset.AGENT_PORT));
        // A till must stay up for launcher.desktopOkSeconds, 60 by default, before the guard
        // counts its start as good.
        DesktopGuard guard = new DesktopGuard(desktopHandoverDir(ports), starter,
                duration -> Thread.sleep(duration.toMillis()), Clock.systemUTC(),
                Duration.ofSeconds(Integer.getInteger("launcher.desktopOkSeconds", 60)),
                (type, message) -> reportToAgent(agentPort, type, message));

        // Only a till from an update carries a version; the installed one is the
        // last fallback.
        String version = jar.equals(installed) ? null : layout.desktopVersion();
        // Candidates are tried in this order: the update's till, then earlier verified ones, then
        // the installed jar as the last fallback.
        DesktopGuard.Result result = guard.start(
                new DesktopGuard.Candidate(version, jar),
                earlierDesktops(layout, version),
                new DesktopGuard.Candidate(null, installed));

        if (result.fellBack()) {
            log("The till program " + version + " was not started: " + result.reason() + " - " + result.started() + " runs instead.");
        }

        // lastStarted holds the till that actually runs after any fallback. It stays null if the
        // guard started none, and watchTill then returns.
        watchTill(lastStarted.get(), appRoot, ports, agentPort);
    }

    /**
     * Starts a watcher process around a started till (see TillWatch), unless
     * {@code launcher.tillWatch=false} or the launcher's jars are not where an
     * installed copy has them.
     */
    private static void watchTill(Process till, Path appRoot, PortOffset ports, int agentPort) {
        if (till == null || !till.isAlive()) {
            return;
        }
        if ("false".equalsIgnoreCase(System.getProperty("launcher.tillWatch", "true"))) {
            return;
        }
        try {
            // The watcher runs from the core jar; the relaunch goes through the boot jar.
            Path core = coreJar();
            Path bootJar = appRoot.resolve("launcher.jar");
            if (core == null || !Files.exists(bootJar)) {
                log("The till is not watched: the launcher's jars are not where an installed copy has them.");
                return;
            }

            Path crashDir = TillWatch.crashDir(desktopHandoverDir(ports));
            Files.createDirectories(crashDir);
            // The watcher also prefers javaw.exe, so it opens no console window.
            Path javaExe = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
            if (!java.nio.file.Files.exists(javaExe)) {
                javaExe = ManagedProcess.javaExecutable();
            }

            List<String> relaunch = TillWatch.relaunchCommand(javaExe, bootJar, System.getProperties());
            new ProcessBuilder(TillWatch.watcherCommand(
                            javaExe, core.toString(), till.pid(), crashDir, agentPort, relaunch))
                    .directory(appRoot.toFile())
                    // The watcher's output goes to its own log file.
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(TillWatch.logFile(crashDir).toFile()))
                    .start();
        } catch (IOException | RuntimeException e) {
            // The till runs on without a watcher.
            log("The till is not watched: " + e.getMessage());
        }
    }

    /**
     * The jar this launcher core was started from: {@code launcher.core.jar} when
     * set and present, else this class's code source; null when neither is a file.
     */
    private static Path coreJar() {
        String chosen = System.getProperty("launcher.core.jar");
        if (chosen != null && !chosen.isBlank() && Files.isRegularFile(Path.of(chosen))) {
            return Path.of(chosen);
        }

        try {
            // When run from a classes folder the code source is a directory, not a file, and null
            // is returned.
            Path own = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(own) ? own : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The command that starts the desktop till in its OWN JVM - testable without
     * actually starting one.
     *
     * <p>Lean by default ({@code launcher.lean}): a small heap, the serial GC
     * and capped metaspace.
     */
    static List<String> desktopCommand(Path jar, PortOffset ports, String[] args) {
        // javaw.exe opens no console window.
        Path javaw = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        List<String> command = new ArrayList<>();
        // javaw.exe is missing outside Windows JREs. Then the usual java executable is used.
        command.add(java.nio.file.Files.exists(javaw) ? javaw.toString() : ManagedProcess.javaExecutable().toString());
        // A shifted copy's till talks to the shifted ports.
        command.addAll(ports.desktopJvmArgs());
        if (Boolean.parseBoolean(System.getProperty("launcher.lean", "true"))) {
            command.add("-Xmx" + Integer.getInteger("launcher.heap.desktop", 512) + "m");
            command.add("-Xms64m");
            command.add("-XX:+UseSerialGC");
            command.add("-XX:TieredStopAtLevel=1");
            command.add("-XX:MetaspaceSize=64m");
            command.add("-XX:MaxMetaspaceSize=192m");
        }

        Path tillDir = desktopHandoverDir(ports);
        // GC and safepoint pauses of the till, logged when possible.
        String pauses = tillPauseLog();
        if (pauses != null) {
            command.add(pauses);
        }

        // The till's JVM crash file goes into the crash folder the watcher reads.
        Path crashDir = TillWatch.crashDir(tillDir);
        try {
            Files.createDirectories(crashDir);
            // The -XX error-file argument is added only once the folder exists.
            command.add(TillWatch.errorFileArg(crashDir));
        } catch (IOException | RuntimeException e) {
            log("The till's crash file stays the JVM's default: " + e.getMessage());
        }

        // JVM options must come before -jar. Everything after the jar path goes to the till
        // program as its arguments.
        command.add("-jar");
        command.add(jar.toAbsolutePath().toString());
        command.addAll(List.of(args));
        return command;
    }

    /**
     * The till's own {@code -Xlog:gc,safepoint} argument, self-rotating at 3×2 MB.
     *
     * <p>{@code null} when the folder cannot be made or the file's path contains
     * a space.
     */
    static String tillPauseLog() {
        try {
            Path dir = TillHome.dir().resolve("timing");
            java.nio.file.Files.createDirectories(dir);
            String file = dir.resolve("till-gc.log").toString();
            if (file.contains(" ")) {
                // A space would break the -Xlog argument.
                return null;
            }

            // filecount=3, filesize=2m keep at most three files of 2 MB, about 6 MB in all.
            return "-Xlog:gc,safepoint:file=" + file + ":time,uptime,level,tags:filecount=3,filesize=2m";
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The handover folder for the till: the shifted copy's own, else the
     * {@code handoverDir} setting, else the per-user data folder.
     */
    static Path desktopHandoverDir(PortOffset ports) {
        if (ports.shifted()) {
            return ports.handoverDir();
        }
        String configured = RenamedSetting.property("handoverDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured.trim());
        }

        String local = System.getenv("LOCALAPPDATA");
        // An unset or blank LOCALAPPDATA falls back to user.home/AppData/Local.
        Path base = local == null || local.isBlank()
                ? Path.of(System.getProperty("user.home"), "AppData", "Local")
                : Path.of(local);
        return DataRoots.user(base, Path.of(System.getenv().getOrDefault("ProgramData", "C:/ProgramData")));
    }

    /**
     * The earlier desktop versions to fall back to: older than {@code newerThan},
     * newer than the installed one, with a valid signed manifest - newest first.
     */
    static List<DesktopGuard.Candidate> earlierDesktops(AppLayout layout, String newerThan) {
        List<DesktopGuard.Candidate> found = new ArrayList<>();
        // newerThan is null when the installed till is running. Then there is nothing between it
        // and the installed one.
        if (newerThan == null || !Files.isDirectory(layout.overlayRoot())) {
            return found;
        }

        String installed = layout.installedVersion();
        try (Stream<Path> dirs = Files.list(layout.overlayRoot())) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                String version = dir.getFileName().toString();
                Path jar = dir.resolve("desktop-app.jar");
                if (!Files.exists(jar)) {
                    continue;
                }

                // Only versions strictly between the installed one and newerThan are kept. A
                // folder equal to either bound is skipped.
                if (AppLayout.compare(version, newerThan) >= 0 || AppLayout.compare(version, installed) <= 0) {
                    continue;
                }

                try {
                    String problem = SignedManifest.read(dir, TrustedKeys.release())
                            .problemWith(dir, "desktop-app.jar");
                    if (problem == null) {
                        found.add(new DesktopGuard.Candidate(version, jar));
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Not a candidate.
                }
            }
        } catch (IOException e) {
            return found;
        }
        // Sorting in descending order puts the newest first, the order in which the guard tries
        // them.
        found.sort((a, b) -> AppLayout.compare(b.version(), a.version()));
        return found;
    }

    /**
     * Reports an issue to the local agent over its HTTP API; a failure is only
     * logged.
     */
    private static void reportToAgent(int agentPort, String type, String message) {
        try {
            // Map.of rejects null values, so a null message throws here. The catch below turns
            // that into a logged line.
            String body = Json.MAPPER.writeValueAsString(
                    Map.of("type", type, "message", message, "stackTrace", ""));
            // A dead agent costs at most 2 s to connect and 3 s for the reply. The response body
            // is discarded.
            HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(2))
                    .build()
                    .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/agent/issue"))
                                    .timeout(Duration.ofSeconds(3))
                                    .header("Content-Type", "application/json")
                                    .POST(HttpRequest.BodyPublishers.ofString(body))
                                    .build(),
                            HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            log("The report could not reach the agent: " + e.getMessage());
        }
    }

    /**
     * The till jar to start: an update's jar only when its folder's signed
     * manifest vouches for it, else the installed one.
     */
    static Path verifiedDesktopJar(AppLayout layout, Path installed) {
        Optional<Path> dir = layout.dir(AppLayout.Part.DESKTOP);
        Path jar = layout.desktopJar(installed);
        // With no update folder, or when the layout resolves to the installed jar, no manifest is
        // read.
        if (dir.isEmpty() || jar.equals(installed)) {
            return installed;
        }
        try {
            String problem = SignedManifest.read(dir.get(), TrustedKeys.release())
                    .problemWith(dir.get(), "desktop-app.jar");

            if (problem == null) {
                return jar;
            }
            log("The till program of update " + dir.get().getFileName() + " is not started: " + problem);
        } catch (IOException e) {
            log("The till program of update " + dir.get().getFileName() + " is not started: " + e.getMessage());
        }
        // Any manifest problem or read failure falls back to the installed jar. Because of this,
        // the update's till never starts unverified.
        return installed;
    }

    /** Decoration without a port shift. */
    static List<List<ServiceSpec>> decorate(List<List<ServiceSpec>> waves, AppLayout layout, Path agentDir) {
        return decorate(waves, layout, agentDir, PortOffset.NONE);
    }

    static List<List<ServiceSpec>> decorate(List<List<ServiceSpec>> waves, AppLayout layout, Path agentDir, PortOffset ports) {
        return decorate(waves, layout, agentDir, ports, null);
    }

    /**
     * {@code jwtSecret}, when given, is passed to every service as
     * {@code JWT_SECRET}.
     */
    static List<List<ServiceSpec>> decorate(List<List<ServiceSpec>> waves, AppLayout layout, Path agentDir,
                                            PortOffset ports, String jwtSecret) {
        return waves.stream()
                .map(wave -> wave.stream()
                        .map(spec -> decorate(spec, layout, agentDir, ports, jwtSecret))
                        .toList())
                .toList();
    }

    static ServiceSpec decorate(ServiceSpec spec, AppLayout layout, Path agentDir,
                                        PortOffset ports, String jwtSecret) {
        ServiceSpec out = spec.withJar(layout.serviceJar(spec.name(), spec.jar()));
        // A null secret adds no JWT_SECRET, so the two shorter overloads never set it.
        if (jwtSecret != null) {
            out = out.withEnv("JWT_SECRET", jwtSecret);
        }

        // A shifted copy gives every service its port and the shift's settings.
        if (ports.shifted()) {
            // spec.port() is already shifted by buildStartupWaves. This passes the same port to
            // Spring.
            out = out.withJvmArg("-Dserver.port=" + spec.port());
            for (String arg : ports.serviceJvmArgs()) {
                out = out.withJvmArg(arg);
            }
            for (Map.Entry<String, String> variable : ports.serviceEnv().entrySet()) {
                out = out.withEnv(variable.getKey(), variable.getValue());
            }
        }

        // Address self-advertisement - see loopbackRegistration.
        if (loopbackRegistration()) {
            for (String arg : LOOPBACK_REGISTRATION) {
                // The contains check means a spec decorated more than once carries each loopback
                // argument only once.
                if (!out.jvmArgs().contains(arg)) {
                    out = out.withJvmArg(arg);
                }
            }
        }

        // The config repo an update brought: the shared file and the service's own.
        Optional<Path> repo = layout.configRepo();
        if (repo.isPresent()) {
            // optional: - a missing file is not an error.
            String shared = "optional:file:" + slash(repo.get().resolve("application.yml"));
            String own = "optional:file:" + slash(repo.get().resolve(spec.name() + ".yml"));

            out = out.withJvmArg("-Dspring.config.import=" + shared + "," + own);
        }

        // The files the agent writes, for the services that read them.
        if ("purchase-service".equals(spec.name()) || "partner-service".equals(spec.name())) {
            out = out.withEnv("AI_SETTINGS_FILE",
                    agentDir.resolve("settings.properties").toAbsolutePath().toString());
        }
        if ("sales-service".equals(spec.name())) {
            out = out.withEnv("LICENSE_FILE",
                    agentDir.resolve("license.json").toAbsolutePath().toString());
        }
        if ("user-service".equals(spec.name()) || "inventory-service".equals(spec.name())
                || "purchase-service".equals(spec.name())) {
            out = out.withEnv("WMS_FILE",
                    agentDir.resolve("wms.json").toAbsolutePath().toString());
        }

        if ("sales-service".equals(spec.name()) || "product-service".equals(spec.name())) {
            String version = layout == null ? null : layout.version();
            // A blank version is not passed on. Surrounding whitespace is trimmed.
            if (version != null && !version.isBlank()) {
                out = out.withEnv("MARKET_APP_VERSION", version.trim());
            }
        }

        return out;
    }

    /**
     * Makes every service register with Eureka under the loopback address.
     * Switched off with {@code -Dlauncher.loopbackRegistration=false}.
     */
    static final List<String> LOOPBACK_REGISTRATION = List.of(
            "-Deureka.instance.ip-address=127.0.0.1",
            "-Deureka.instance.hostname=127.0.0.1");

    static boolean loopbackRegistration() {
        return !"false".equalsIgnoreCase(System.getProperty("launcher.loopbackRegistration", "true"));
    }

    private static String slash(Path path) {
        // spring.config.import wants forward slashes.
        return path.toAbsolutePath().toString().replace(File.separatorChar, '/');
    }

    /**
     * The writable data root: in packaged mode under ProgramData (logs,
     * updates, the embedded postgres data directory).
     */
    static Path dataRoot(Path appRoot, String jarLayout) {
        if (!"packaged".equals(jarLayout)) {
            return appRoot; // dev: everything stays in place
        }
        // An unset ProgramData falls back to C:/ProgramData.
        String programData = System.getenv().getOrDefault("ProgramData", "C:/ProgramData");
        return DataRoots.pick(Path.of(programData));
    }

    private static EmbeddedPostgres buildPostgres(Path appRoot, Path dataRoot, String jarLayout, Path logDir,
                                                  PortOffset ports) {
        Path dataDir = Path.of(System.getProperty("launcher.pgDataDir",
                dataRoot.resolve("pgdata").toString()));
        return new EmbeddedPostgres(pgHome(appRoot, jarLayout), dataDir,
                logDir.resolve("postgres.log"), pgPort(ports));
    }

    /** The postgres binaries: bundled when packaged, else a local install. */
    private static Path pgHome(Path appRoot, String jarLayout) {
        return "packaged".equals(jarLayout)
                ? appRoot.resolve("pgsql")
                : resolveDevPgHome();
    }

    static int pgPort(PortOffset ports) {
        return ports.shift(Integer.getInteger("launcher.pgPort", PortOffset.PG_PORT));
    }

    /**
     * In development there is no bundled postgres: the highest numbered install
     * under the PostgreSQL folders of Program Files is used. An explicit
     * {@code -Dlauncher.pgHome} always wins.
     */
    private static Path resolveDevPgHome() {
        String explicit = System.getProperty("launcher.pgHome");
        if (explicit != null && !explicit.isBlank()) {
            return Path.of(explicit);
        }
        List<Path> roots = List.of(
                Path.of("C:/Program Files/PostgreSQL"),
                Path.of("C:/Program Files (x86)/PostgreSQL"));
        Path best = null;
        int bestVersion = -1;
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> entries = Files.list(root)) {
                for (Path candidate : entries.toList()) {
                    // Only folders with bin/postgres.exe count as installs.
                    if (!Files.isRegularFile(candidate.resolve("bin").resolve("postgres.exe"))) {
                        continue;
                    }
                    int version;
                    version = 0;
                    try {
                        // Folder "17" reads as 17. Folders "17.2" or "beta" read as 0, so any
                        // numbered folder is chosen over them.
                        version = Integer.parseInt(candidate.getFileName().toString().trim());
                    } catch (NumberFormatException ignored) {
                        // A folder name that is not a number counts as version 0.
                    }
                    // Strictly greater, so on equal numbers the first found wins, and Program
                    // Files comes before Program Files (x86).
                    if (version > bestVersion) {
                        bestVersion = version;
                        best = candidate;
                    }
                }
            } catch (IOException ignored) {
                // An unreadable folder is skipped.
            }
        }
        if (best != null) {
            log("Using PostgreSQL binaries from " + best);
            return best;
        }
        // This default is returned without checking that it exists.
        return Path.of("C:/Program Files/PostgreSQL/18");
    }

    /**
     * The start-up waves: discovery-server alone first, then the gateway and the
     * business services - together when {@code parallel}, else one per wave
     * with a shorter ceiling each.
     */
    static List<List<ServiceSpec>> buildStartupWaves(Path appRoot, String jarLayout, boolean parallel) {
        return buildStartupWaves(appRoot, jarLayout, parallel, PortOffset.NONE);
    }

    static List<List<ServiceSpec>> buildStartupWaves(Path appRoot, String jarLayout, boolean parallel, PortOffset ports) {
        // Sequential start gives each business service its own 90 s. Parallel start gives the
        // whole wave 420 s.
        int businessTimeout = parallel ? PARALLEL_START_TIMEOUT_SECONDS : 90;
        List<ServiceSpec> business = List.of(
                spec(appRoot, jarLayout, "inventory-service", ports.shift(8082), businessTimeout),
                spec(appRoot, jarLayout, "product-service", ports.shift(8081), businessTimeout),
                spec(appRoot, jarLayout, "user-service", ports.shift(8085), businessTimeout),
                spec(appRoot, jarLayout, "sales-service", ports.shift(8086), businessTimeout),
                spec(appRoot, jarLayout, "partner-service", ports.shift(8083), businessTimeout),
                spec(appRoot, jarLayout, "purchase-service", ports.shift(8084), businessTimeout),
                spec(appRoot, jarLayout, "notification-service", ports.shift(8087), businessTimeout),
                spec(appRoot, jarLayout, "statistics-service", ports.shift(8088), businessTimeout));
        // Started together with the business services, the gateway gets their ceiling.
        int gatewayTimeout = parallel ? Math.max(EDGE_TIMEOUT_SECONDS, businessTimeout)
                : EDGE_TIMEOUT_SECONDS;
        ServiceSpec gateway = spec(appRoot, jarLayout, "api-gateway", ports.shift(PortOffset.GATEWAY_PORT), gatewayTimeout);

        List<List<ServiceSpec>> waves = new ArrayList<>();
        // discovery-server always forms the first wave alone, in both modes.
        waves.add(List.of(spec(appRoot, jarLayout, "discovery-server", ports.shift(PortOffset.DISCOVERY_PORT), EDGE_TIMEOUT_SECONDS)));
        if (parallel) {
            List<ServiceSpec> together = new ArrayList<>();
            together.add(gateway);
            together.addAll(business);
            waves.add(List.copyOf(together));
        } else {
            waves.add(List.of(gateway));
            business.forEach(service -> waves.add(List.of(service)));
        }
        // The caller gets an immutable list. The per-wave lists are immutable too.
        return List.copyOf(waves);
    }

    /**
     * Parallel start is allowed only on machines with at least
     * {@value #PARALLEL_START_MIN_GB} GB of memory. An explicit
     * {@code -Dlauncher.parallelStart} always wins.
     */
    private static boolean parallelStartEnabled() {
        String explicit = System.getProperty("launcher.parallelStart");
        if (explicit != null && !explicit.isBlank()) {
            // Any value other than "true" in any case, such as "yes", means sequential.
            return "true".equalsIgnoreCase(explicit);
        }
        long gigabytes = physicalMemoryGb();
        boolean parallel = gigabytes >= PARALLEL_START_MIN_GB;
        log("Machine has " + (gigabytes > 0 ? gigabytes + " GB" : "an unknown amount") + " of memory - starting the services " + (parallel ? "together" : "one after another") + ".");
        return parallel;
    }

    /** Whole physical memory in GB, {@code 0} if the value could not be read. */
    private static long physicalMemoryGb() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (!(os instanceof com.sun.management.OperatingSystemMXBean sun)) {
                return 0;
            }
            // Integer division truncates. 8,000,000,000 bytes / 1,073,741,824 is 7, below
            // PARALLEL_START_MIN_GB, so such a machine starts one service after another.
            return sun.getTotalMemorySize() / (1024L * 1024 * 1024);
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Waits for every service of one wave to be healthy - a single one directly,
     * several in parallel; the first failure is thrown.
     */
    static void awaitHealthy(HealthChecker healthChecker, List<ServiceSpec> wave, BooleanSupplier alive)
            throws Exception {
        if (wave.size() == 1) {
            ServiceSpec only = wave.get(0);

            healthChecker.waitUntilHealthy(only, alive);
            log(only.name() + " is up.");

            return;
        }

        // One thread per service lets all health waits of the wave run at once. A wave of 9 gets 9
        // threads.
        ExecutorService pool = Executors.newFixedThreadPool(wave.size());

        try {
            List<Future<?>> pending = new ArrayList<>();
            for (ServiceSpec spec : wave) {
                pending.add(pool.submit(() -> {
                    healthChecker.waitUntilHealthy(spec, alive);
                    log(spec.name() + " is up.");
                    return null;
                }));
            }
            // Futures are awaited in wave order. The failure thrown is the first in that order,
            // not the earliest in time, and a later one waits until the earlier ones finish.
            for (Future<?> future : pending) {
                try {
                    future.get();
                } catch (ExecutionException failure) {
                    Throwable cause = failure.getCause();
                    // A failure that is not an Exception, such as an Error, is wrapped so the
                    // method's throws Exception contract holds.
                    throw cause instanceof Exception actual ? actual : new IllegalStateException(cause);
                }
            }
        } finally {
            // shutdownNow in finally interrupts the waits still running once one has failed.
            pool.shutdownNow();
        }
    }

    private static ServiceSpec spec(Path appRoot, String jarLayout, String name, int port, int timeoutSeconds) {
        Path jar = "packaged".equals(jarLayout)
                ? appRoot.resolve("services").resolve(name + ".jar")
                : appRoot.resolve(name).resolve("target").resolve(name + VERSION_SUFFIX);
        return new ServiceSpec(name, jar, port, timeoutSeconds, leanJvm(name), Map.of());
    }

    /**
     * The merged service host jar, if the installation carries one: all services
     * in ONE JVM. {@code launcher.oneProcess=false} - one process per service.
     */
    static Path mergedHost(Path appRoot) {
        // Null means no merged host, with one process per service. Only "true" in any case keeps
        // the default of one process.
        if (!Boolean.parseBoolean(System.getProperty("launcher.oneProcess", "true"))) {
            return null;
        }
        Path packaged = appRoot.resolve("service-host.jar");
        if (java.nio.file.Files.exists(packaged)) {
            return packaged;
        }

        Path dev = appRoot.resolve("service-host").resolve("target").resolve("service-host.jar");
        return java.nio.file.Files.exists(dev) ? dev : null;
    }

    /**
     * The merged host as the layout resolves it - an update may bring a new one.
     */
    static Path mergedHost(Path appRoot, AppLayout layout) {
        Path installed = mergedHost(appRoot);
        // Null when no host jar is installed, even if an update folder ships one. Otherwise the
        // layout may point to the update's host jar.
        return installed == null ? null : layout.serviceHostJar(installed);
    }

    /**
     * Writes the merged host's plan of one start (see ServiceHost for the
     * format): the config repo and, per wave, each service's name, port and jar.
     */
    static void writeHostPlan(Path file, List<List<ServiceSpec>> waves, Path configRepo) throws IOException {
        // Example line: wave.0=discovery-server=8761=C:/app/services/discovery-server.jar.
        // Services within a wave are separated by '|'.
        StringBuilder text = new StringBuilder("# Written by the launcher on every start - see ServiceHost.\n");
        if (configRepo != null) {
            text.append("configRepo=").append(slash(configRepo)).append('\n');
        }

        for (int wave = 0; wave < waves.size(); wave++) {
            text.append("wave.").append(wave).append('=');
            List<ServiceSpec> services = waves.get(wave);
            for (int i = 0; i < services.size(); i++) {
                ServiceSpec spec = services.get(i);
                if (i > 0) {
                    text.append('|');
                }

                // Backslashes become forward slashes, the same form slash() gives the configRepo
                // line.
                text.append(spec.name()).append('=').append(spec.port()).append('=').append(spec.jar().toAbsolutePath().toString().replace("\\", "/"));
            }
            text.append('\n');
        }

        Files.createDirectories(file.getParent());
        Files.writeString(file, text.toString());
    }

    /**
     * The service spec of the merged host itself: its health is checked on the
     * gateway's port; one heap for all services.
     */
    static ServiceSpec hostSpec(Path hostJar, List<List<ServiceSpec>> waves) {
        List<ServiceSpec> all = waves.stream().flatMap(List::stream).toList();

        // One heap serves every service in the host. launcher.heap.services defaults to 1024 MB.
        List<String> jvmArgs = new ArrayList<>(List.of(
                "-Xmx" + Integer.getInteger("launcher.heap.services", 1024) + "m",
                "-Xms128m",
                "-XX:MetaspaceSize=512m",
                "-XX:MaxMetaspaceSize=1200m",
                "-XX:+UseStringDeduplication",
                "-XX:MaxGCPauseMillis=200",
                "-XX:TieredStopAtLevel=1",
                "-XX:ReservedCodeCacheSize=256m",
                "-XX:+ExitOnOutOfMemoryError",
                "-Xss512k"));

        jvmArgs.addAll(LeanMemory.idleHeapReturn());

        // The services' distinct -D arguments, except the per-service config import
        // and port.
        all.stream()
                .flatMap(spec -> spec.jvmArgs().stream())
                .filter(arg -> arg.startsWith("-D"))
                .filter(arg -> !arg.startsWith("-Dspring.config.import="))
                .filter(arg -> !arg.startsWith("-Dserver.port="))
                .distinct()
                .forEach(jvmArgs::add);

        // The environment of all services, merged.
        Map<String, String> env = new LinkedHashMap<>();
        // Maps are merged in wave order, so a key set by two services keeps the later service's
        // value.
        all.forEach(spec -> env.putAll(spec.env()));

        // Health is probed on the gateway's port, 8080 when no api-gateway is in the waves.
        int gatewayPort = all.stream().filter(spec -> "api-gateway".equals(spec.name()))
                .mapToInt(ServiceSpec::port).findFirst().orElse(PortOffset.GATEWAY_PORT);
        return new ServiceSpec("services", hostJar, gatewayPort,
                PARALLEL_START_TIMEOUT_SECONDS, List.copyOf(jvmArgs), env);
    }

    /**
     * Lean JVM presets for one service. Heap: launcher.heap.&lt;serviceName&gt;,
     * else defaultHeapMb; {@code -Dlauncher.lean=false} switches the presets off.
     */
    private static List<String> leanJvm(String name) {
        if (!Boolean.parseBoolean(System.getProperty("launcher.lean", "true"))) {
            return List.of();
        }
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number. For example, launcher.heap.sales-service=abc gives 256.
        int heap = Integer.getInteger("launcher.heap." + name, defaultHeapMb(name));
        return List.of(
                "-Xmx" + heap + "m",
                // -Xms never above -Xmx.
                "-Xms" + Math.min(64, heap) + "m",
                "-XX:+UseSerialGC",
                "-XX:TieredStopAtLevel=1",
                "-XX:MaxMetaspaceSize=192m",
                "-XX:ReservedCodeCacheSize=64m",
                "-Xss512k");
    }

    private static int defaultHeapMb(String name) {
        // Every name not listed, the gateway included, gets 192 MB.
        return switch (name) {
            case "discovery-server" -> 128;
            case "product-service", "sales-service", "purchase-service" -> 256;
            default -> 192;
        };
    }

    /**
     * Stops the services in reverse order, then postgres. A second caller while
     * a stop is under way waits for it to finish, up to its limit.
     */
    static void shutdown(List<ManagedProcess> started, Database postgres, OrderedStop stopping) {
        // begin() is false when another caller already began the stop. That caller only waits up
        // to waitLimit and never stops anything twice.
        if (!stopping.begin()) {
            try {
                if (!stopping.awaitOver()) {
                    log("The stop under way did not finish within "
                            + stopping.waitLimit().toSeconds() + " s - going on without it.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            return;
        }

        try {
            stopAll(started);
            log("Stopping postgres ...");
            postgres.stop();
        } finally {
            // This runs in finally, so a failing postgres.stop() still releases callers waiting in
            // awaitOver.
            stopping.finished();
        }
    }

    private static void stopAll(List<ManagedProcess> started) {
        List<ManagedProcess> reversed;
        // Copying and clearing happen under the list's own lock. A second stopAll finds the list
        // empty, and no start can add a process in between.
        synchronized (started) {
            reversed = new ArrayList<>(started);
            started.clear();
        }
        // The last started stops first. discovery-server, started in the first wave, stops last
        // among the services, and postgres stops after all of them.
        Collections.reverse(reversed);
        for (ManagedProcess process : reversed) {
            log("Stopping " + process.spec().name() + " ...");
            process.stop();
        }
    }

    private static void openBrowserQuietly(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (IOException e) {
            log("Could not open the browser automatically - open " + url + " manually.");
        }
    }

    static void log(String message) {
        System.out.println("[launcher] " + message);
    }

    /**
     * All console output is also written to a file: a double-clicked launcher
     * has no console.
     */
    private static void teeOutputTo(Path file) {
        try {
            // Rotation happens before the file is opened for appending.
            LogRotation.rotateIfLarge(file);
            OutputStream fileOut = Files.newOutputStream(file,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            PrintStream console = System.out;
            OutputStream both = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    console.write(b);
                    fileOut.write(b);
                }

                @Override
                public void write(byte[] bytes, int off, int len) throws IOException {
                    console.write(bytes, off, len);
                    fileOut.write(bytes, off, len);
                }

                @Override
                public void flush() throws IOException {
                    console.flush();
                    fileOut.flush();
                }
            };
            // Autoflush sends every println to both the console and the file at once.
            System.setOut(new PrintStream(both, true, StandardCharsets.UTF_8));
            log("---- started " + LocalDateTime.now().withNano(0) + " ----");
        } catch (IOException e) {
            log("cannot write " + file + ": " + e.getMessage());
        }
    }

    private Launcher() {
    }

    /**
     * Brings the services up once postgres is ready - {@link #main} passes the
     * stack's start, tests their own.
     */
    interface ServicesStart {
        void run() throws Exception;
    }
}
