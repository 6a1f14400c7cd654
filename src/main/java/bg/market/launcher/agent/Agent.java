/*
 * Builds and wires the launcher's local agent in the constructor: settings, the vendor client, the
 * licence, backups, phone devices, help, telemetry and the update-orchestration parts, linked to
 * each other through callbacks and suppliers, so construction order matters. start() puts the
 * periodic jobs on a two-thread daemon scheduler and stop() shuts it down. The public methods
 * answer the status screen, the tills (heartbeat, hold, update info) and phone issuing, and change
 * update settings. Most update methods branch on `auto`, which exists only after useApplier, and
 * otherwise fall back to the plain UpdateAgent. Restores and installs go through runLong, one at a
 * time, and their name and error show in status().
 */
package bg.market.launcher.agent;

import bg.market.launcher.agent.update.ApplyPlanner;
import bg.market.launcher.agent.update.DiskGuard;
import bg.market.launcher.agent.update.HardwareFingerprint;
import bg.market.launcher.agent.update.LoopbackInputs;
import bg.market.launcher.agent.update.MachineFacts;
import bg.market.launcher.agent.update.SafeMomentPolicy;
import bg.market.launcher.agent.update.TillLink;
import bg.market.launcher.agent.update.UpdateApplier;
import bg.market.launcher.agent.update.UpdateDownloader;
import bg.market.launcher.agent.update.UpdateFetch;
import bg.market.launcher.agent.update.UpdateHistory;
import bg.market.launcher.agent.update.UpdateHooks;
import bg.market.launcher.agent.update.UpdateJournal;
import bg.market.launcher.agent.update.UpdateReasons;
import bg.market.launcher.agent.update.UpdateReporter;
import bg.market.launcher.agent.update.UpdateScheduler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/** What the agent can do, on one object. */
public final class Agent {

    /**
     * Backed by settings.properties in the agent directory and handed to almost every part built
     * in the constructor, so a change through one part is seen by the others.
     */
    private final AgentSettings settings;
    private final LicenseAgent license;
    private final WmsFile wmsFile;
    private final DriverApprovals approvals;
    private final HelpService help;
    private final BackupAgent backups;
    private final RemoteAgent remote;
    private final UpdateAgent updates;
    private final IssueAgent issues;
    private final CompanyAgent company;
    private final TillDisplayAgent tillDisplay;
    private final SettingsPackage settingsPackage;
    private final StartupReportAgent startupReports;
    private final TelemetryAgent telemetry;
    private final CatalogAgent catalog;
    private final ArticleLibraryAgent articleLibrary;
    private final ObserveAgent observe;
    private final DeviceTokens devices;
    private final People people;
    private final StoreOfPerson storeOfPerson;
    private final SkladRemote sklad;
    private final AppLayout layout;
    private final StackControl stack;
    /**
     * Two daemon threads, both named agent-scheduler, so they never keep the JVM alive on their
     * own. Every periodic job from start() and the one-off telemetry snapshots run here. After
     * stop() calls shutdownNow, a later schedule call throws, which is why updateSettings catches
     * RuntimeException around its own schedule call.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "agent-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Guards runLong: compareAndSet lets only one long operation start, and the worker thread
     * clears the flag in its finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * The running long operation's display name, null when idle; volatile because the worker
     * thread writes it and status() reads it from other threads.
     */
    private volatile String operation;
    /**
     * Kept after the operation ends, so the status screen still shows the failure; only the next
     * runLong clears it.
     */
    private volatile String operationError;

    // The update orchestrator's parts.
    private final Clock clock = UpdateHooks.clock();
    /**
     * agentDir/updates, the same directory UpdateAgent is given, with history, journal, activity
     * file and disk guard all rooted in it.
     */
    private final Path updatesDir;
    private final TillLink tills = new TillLink(clock);                  // the tills that report in
    private final UpdateHistory history;                                 // one line per finished update
    /**
     * Read by previous() to find the version the current one was updated from.
     */
    private final UpdateJournal journal;
    private final UpdateReporter reporter;
    private final LoopbackInputs loopback;
    /**
     * freeBytes() can be negative, which freeDiskMb() turns into null instead of a size.
     */
    private final DiskGuard disk;
    private final MachineFacts machine;
    private final VendorClient client;
    private final PhoneRestore phoneRestore;
    private final HelpCallAgent helpCalls;
    // The fingerprint is computed once per license key and kept.
    private final Object fingerprintLock = new Object();
    private String fingerprintSalt;
    private HardwareFingerprint.Fingerprint fingerprintCached;
    private final Path logDir;
    private final PosImportAgent posImport;

    // set by useApplier; null while automatic updates are not in use
    private volatile AutoUpdates auto;
    // how a full stop ends the process, handed on to the automatic updates
    private volatile Runnable fullStopEverything;
    /**
     * A non-null value means onFullStop was called; useApplier checks it to hand the ending on
     * when automatic updates start later.
     */
    private volatile IntConsumer fullStopExit;

    /**
     * Later parts take earlier ones as arguments or callbacks (settings, then client, licence, WMS
     * file, backups, devices), so moving a line can pass a null field into a constructor.
     */
    public Agent(
            Path agentDir,
            AppLayout layout,
            Path pgHome,
            int pgPort,
            LocalJwt jwt,
            String gateway,
            StackControl stack,
            Path logDir,
            List<TelemetryAgent.Service> services) {
        this.layout = layout;
        this.stack = stack;
        this.logDir = logDir;
        this.settings = new AgentSettings(agentDir.resolve("settings.properties"));
        // The version is passed as a supplier, so the client reads it from the layout each time
        // rather than once at construction.
        VendorClient client = new VendorClient(settings, layout::version);
        this.client = client;
        this.license = new LicenseAgent(settings, client, agentDir.resolve("license.json"));
        // The WMS file's permission and developer-machine checks are suppliers, evaluated when the
        // file is written or opened, not here.
        this.wmsFile = new WmsFile(
                agentDir.resolve("wms.json"),
                () -> license.wms(layout.version()).allowed(),
                () -> WmsFile.developerMachine(layout),
                Clock.systemUTC());
        // rewrite the WMS file on every licence refresh
        license.onRefresh(wmsFile::write);
        // One PgTools instance is shared by BackupAgent and PhoneRestore, both pointed at the same
        // local database home and port.
        PgTools pgTools = new PgTools(pgHome, pgPort, "market_user", "<db-password>");
        this.backups = new BackupAgent(
                settings,
                license,
                client,
                pgTools,
                agentDir.resolve("backups"),
                agentDir.resolve("backup.key"),
                layout::version,
                stack);
        // BackupAgent's constructor does not take the settings package, so it is handed over on
        // the next line, right after creation.
        this.settingsPackage = new SettingsPackage(agentDir, settings, layout::version);
        backups.settingsPackage(settingsPackage);
        this.devices = new DeviceTokens(agentDir.resolve("devices.json"));
        // People and StoreOfPerson both call the gateway over the vendor client's HTTP connection,
        // authenticated with the local JWT.
        this.people = new People(client.http(), jwt, gateway);
        this.storeOfPerson = new StoreOfPerson(client.http(), jwt, gateway);
        // SkladRemote gets this::controlStatus, so the remote phone screen reads backup and
        // last-update state live from this class.
        this.sklad = new SkladRemote(
                devices,
                people,
                jwt,
                new IdempotencyStore(agentDir.resolve("sklad-idempotency"), Clock.systemUTC()),
                new SignedRequests(Clock.systemUTC()),
                client.http(),
                gateway,
                settings::remoteId,
                this::controlStatus,
                Clock.systemUTC());
        this.phoneRestore = new PhoneRestore(
                settings, backups, pgTools, client, jwt, gateway, agentDir, Clock.systemUTC());
        // These setters finish SkladRemote's wiring after PhoneRestore and the WMS file exist; the
        // WMS check is the file's open() result.
        sklad.recoveryCode(phoneRestore.giver());
        sklad.wms(this.wmsFile::open);
        // HelpCallAgent gets its own AgentDiary instance; the help diary below creates another one
        // with the same arguments.
        this.helpCalls = new HelpCallAgent(
                client, new AgentDiary(jwt, client.http(), gateway), layout::version,
                PhoneRestore::computerName,
                () -> PhoneRestore.firm(agentDir.resolve("company.json")),
                agentDir.resolve("help-call.json"), Clock.systemUTC());
        sklad.helpCalls(helpCalls);
        this.remote = new RemoteAgent(settings, license, client, devices, jwt, gateway, layout::version, sklad);
        this.updates = new UpdateAgent(settings, license, client, layout, agentDir.resolve("updates"), stack);
        this.issues = new IssueAgent(client);
        this.company = new CompanyAgent(client, agentDir);
        // The approvals list is fetched by an anonymous POST with an empty JSON object and kept in
        // driver-approvals.json.
        this.approvals = new DriverApprovals(
                () -> client.postAnonymous("/v1/devices/approvals", JsonNodeFactory.instance.objectNode()),
                settings::installationId,
                agentDir.resolve("driver-approvals.json"));
        // Shared by every help diary write made through the lambda below.
        AgentDiary helpDiary = new AgentDiary(jwt, client.http(), gateway);
        HelpService.Diary helpDiaryWriter =
                (userId, operation, details) -> {
                    // the diary entry is written in the name of the person as found now
                    People.Lookup who = people.person(userId);
                    // Only a FOUND person gets the entry; for any other lookup state the operation
                    // is only logged to stdout and the diary entry is lost.
                    if (who.state() == People.State.FOUND) {
                        helpDiary.write(who.person(), operation, details, operation, false);
                    } else {
                        System.out.println("[agent] Дневникът не получи " + operation + " - човекът не е намерен");
                    }
                };
        // HelpService reads agent state through helpSources() and the scrubbing names through
        // helpNames(), both evaluated on each call.
        this.help = new HelpService(
                settings,
                TrustedKeys::support,
                helpSources(),
                helpDiaryWriter,
                remote::sendFrame,
                Clock.systemUTC(),
                this::helpNames);
        // a change of the help grant is announced on the remote line at once
        remote.setHelp(help.grant(), help.line());
        // Each change of the grant nudges the remote line, and the setHelp call above gives it the
        // initial grant and line.
        help.grant().onChange(remote::nudge);
        // HelpAllowAgent wraps the same HelpService, so grants made from the warehouse side act on
        // the one help session.
        sklad.helpAllow(new HelpAllowAgent(help));
        this.startupReports = new StartupReportAgent(client);
        this.catalog = new CatalogAgent(client, jwt, gateway);
        this.articleLibrary = new ArticleLibraryAgent(client, jwt, gateway);
        // ObserveAgent is the only non-update part that shares the update clock; the others use
        // Clock.systemUTC().
        this.observe = new ObserveAgent(
                client, jwt, gateway, agentDir.resolve("observe.properties"), license::state, clock);
        // The same path UpdateAgent was given above, resolved again here for the orchestration
        // parts.
        this.updatesDir = agentDir.resolve("updates");
        this.history = new UpdateHistory(updatesDir.resolve("history.jsonl"));
        this.journal = new UpdateJournal(updatesDir);
        this.disk = DiskGuard.withHooks(updatesDir);
        this.machine = new MachineFacts(agentDir.resolve("power.properties"), clock);
        // The machine facts supplier runs at report time, so the installation id, RAM and free
        // disk are current when each report goes out.
        this.reporter = new UpdateReporter(
                updatesDir,
                history,
                UpdateReporter.Post.over(client),
                () -> new UpdateReporter.Machine(settings.installationId(), MachineFacts.ramMb(), freeDiskMb()),
                clock);
        // the sales service's port, 0 when it is not among the services
        int salesPort = services.stream()
                .filter(s -> "sales-service".equals(s.name()))
                .mapToInt(TelemetryAgent.Service::port)
                .findFirst()
                .orElse(0);
        // A fresh JWT is minted on every call; salesPort is the value found once at construction,
        // 0 when no sales-service entry was given.
        this.loopback =
                new LoopbackInputs(
                        gateway, () -> jwt.mint("Автоматично обновление"), () -> salesPort,
                        updatesDir.resolve("activity.json"), clock);
        // TelemetryAgent pulls update state through updateTelemetry (updateState(true)), hands
        // vendor-sent licence keys to licenseSentByVendor and passes each answer to
        // telemetryAnswer.
        this.telemetry =
                new TelemetryAgent(
                        client,
                        agentDir,
                        logDir,
                        services,
                        pgPort,
                        license::state,
                        backups::state,
                        this::updateTelemetry,
                        this::licenseSentByVendor,
                        this::telemetryAnswer);
        this.tillDisplay = new TillDisplayAgent(agentDir);
        // Also set after construction: the till display part, the list of phones and the hardware
        // fingerprint, all read when telemetry builds its snapshot.
        telemetry.tillDisplay(tillDisplay::part);
        telemetry.phones(devices::all);
        telemetry.fingerprint(this::fingerprint);
        // Built last and used only through posImport().
        this.posImport = new PosImportAgent(layout, agentDir);
    }

    /** Switches on automatic updates, once, for a packaged install with an applier. */
    public void useApplier(UpdateApplier applier, Path pgData, Supplier<Duration> bootOffFor) {
        // Returns silently for a missing applier, an unpackaged layout or a second call, so the
        // first successful call's AutoUpdates stays for the process's lifetime.
        if (applier == null || !layout.packaged() || auto != null) return;
        this.auto = new AutoUpdates(
                settings,
                client,
                layout,
                stack,
                backups,
                applier,
                tills,
                journal,
                history,
                reporter,
                loopback,
                disk,
                updatesDir,
                logDir,
                pgData,
                clock,
                bootOffFor);
        // Sure reports go through issues.send with a 5-second limit and the message prefixed by
        // its type, e.g. type "X" with line "y" gives "X: y".
        auto.useSureReports((type, line) -> issues.send(type, type + ": " + line, Duration.ofSeconds(5)));
        // onFullStop may run before or after this method; whichever comes second passes the ending
        // on, so the order of the two calls does not matter.
        if (fullStopExit != null) {
            auto.useFullStopEnding(fullStopEverything, fullStopExit, this::reportUpdate);
        }
    }

    // update reports that go out through the issue channel
    private void reportUpdate(String type, String line) {
        // Sent without a stack trace through the same report path as reportIssue.
        reportIssue(type, type + ": " + line, null);
    }

    /** How a full stop takes everything down and ends the process; passed on to the automatic updates. */
    public void onFullStop(Runnable stopEverything, IntConsumer exit) {
        // Stored even when automatic updates are not on yet, so useApplier can pass them on later.
        this.fullStopEverything = stopEverything;
        this.fullStopExit = exit;
        if (auto != null) auto.useFullStopEnding(stopEverything, exit, this::reportUpdate);
    }

    /** No-op when automatic updates are off. */
    public void wholeVersionAtStart() {
        // Delegates only when automatic updates exist; with `auto` null nothing happens.
        if (auto != null) auto.wholeVersionAtStart();
    }

    /** The computer woke up after being off for the given time. */
    public void woke(Duration offFor) {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // object.
        var updater = auto;
        if (updater != null) updater.woke(offFor);
    }

    // the vendor's telemetry answer, handed to the automatic updates
    private void telemetryAnswer(JsonNode answer) {
        // Same single read of `auto`; the answer is dropped when automatic updates are off.
        var updater = auto;
        if (updater != null) updater.telemetryAnswer(answer);
    }

    public PosImportAgent posImport() {
        return posImport;
    }

    /**
     * The agent directory is dataRoot/agent; the constructor's file paths are resolved inside it.
     */
    public static Path agentDir(Path dataRoot) {
        return dataRoot.resolve("agent");
    }

    /**
     * Delegates to the plain UpdateAgent, whether or not automatic updates are on.
     */
    public String installReadyUpdateAtStartup() {
        return updates.installAtStartup();
    }

    /**
     * Every periodic job uses fixed delay, so the next run is counted from the end of the previous
     * one and a slow run never overlaps itself.
     */
    public void start() {
        // The WMS file is written once before the first licence refresh; each refresh then
        // rewrites it through the onRefresh hook.
        quietly(wmsFile::write);
        remote.start();
        // The first refresh runs 5 seconds after start; the repeating one first runs at 12 hours,
        // so a start gives refreshes at about 5 s, 12 h, 24 h and so on.
        scheduler.schedule(this::refreshLicenseQuietly, 5, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(this::refreshLicenseQuietly, 12, 12, TimeUnit.HOURS);
        // Backup ticks start 3 minutes after start, then every 10 minutes after the previous tick
        // ends.
        scheduler.scheduleWithFixedDelay(() -> quietly(backups::tick), 3, 10, TimeUnit.MINUTES);
        // the automatic updates schedule themselves; otherwise the plain check runs every six hours
        var updater = auto;
        // With automatic updates, the plain six-hour check on the next line is never scheduled, so
        // the two checkers do not run side by side.
        if (updater != null) updater.start();
        else scheduler.scheduleWithFixedDelay(() -> quietly(updates::check), 2, 6 * 60, TimeUnit.MINUTES);
        // once a day, independent of the telemetry switch
        scheduler.scheduleWithFixedDelay(() -> quietly(catalog::contribute), 10, 24 * 60, TimeUnit.MINUTES);
        // Staggered first runs (10, 15, 25, 30 minutes) spread the daily and hourly jobs out after
        // start.
        scheduler.scheduleWithFixedDelay(() -> quietly(articleLibrary::contribute), 15, 24 * 60, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay(() -> quietly(observe::tick), 25, 60, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay(() -> quietly(sklad::purge), 30, 60, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay(() -> quietly(help::tick), 10, 10, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(() -> quietly(helpCalls::poll), 60, 60, TimeUnit.SECONDS);
        // telemetry is on unless -Dlauncher.telemetry=false
        if (!"false".equalsIgnoreCase(System.getProperty("launcher.telemetry", "true"))) {
            // The system property is read once, in start(); changing it later has no effect until
            // the next start.
            scheduler.scheduleWithFixedDelay(() -> quietly(telemetry::sendSnapshot), 20, 120, TimeUnit.SECONDS);
            scheduler.scheduleWithFixedDelay(() -> quietly(telemetry::shipLogs), 45, 60, TimeUnit.SECONDS);
            scheduler.scheduleWithFixedDelay(company::sendPending, 30, 120, TimeUnit.SECONDS);
        }
    }

    /**
     * Order: the scheduler first, so no job starts against a stopped remote line or updater.
     */
    public void stop() {
        // shutdownNow interrupts running jobs and drops the queued ones; the scheduler cannot be
        // started again.
        scheduler.shutdownNow();
        remote.stop();
        var updater = auto;
        if (updater != null) updater.stop();
    }

    /** Everything the status screen shows. */
    public Map<String, Object> status() {
        // A LinkedHashMap keeps the keys in this order for the status screen's JSON.
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("server", settings.server());
        s.put("installationId", settings.installationId());
        s.put("licenseKeySet", !settings.licenseKey().isBlank());
        // Only the last four characters are shown, see tail().
        s.put("licenseKeyTail", tail(settings.licenseKey()));
        s.put("license", license.state());
        s.put("edition", withChain(license.edition().toMap()));
        s.put("backup", backups.state());
        s.put("remote", remote.state());
        s.put("observe", observe.state());
        // Each device row also carries whether a signed device is waiting, which feeds the row's
        // "waiting" flag.
        s.put("devices",
                devices.all().stream().map(d -> deviceRow(d, devices.waitingSigned(d))).toList());
        // The owner's view, without the vendor-only extras.
        s.put("update", updateState(false));
        s.put("managesServices", stack.managesServices());
        s.put("operation", operation);
        s.put("operationError", operationError);
        return s;
    }

    /**
     * The check trims the key for the lic_ prefix, but the key is stored as passed; the refresh
     * and nudge then bring the new licence to the remote line before the fresh status is returned.
     */
    public Map<String, Object> setLicense(String server, String licenseKey) {
        if (licenseKey == null || licenseKey.isBlank()) throw new IllegalArgumentException("Въведи лицензния ключ (започва с lic_).");
        if (!licenseKey.trim().startsWith("lic_")) throw new IllegalArgumentException("Лицензният ключ започва с lic_ - провери го.");
        settings.setLicense(server, licenseKey);
        license.refresh();
        remote.nudge();
        return status();
    }

    /**
     * Same refresh and nudge as setLicense, without changing the key.
     */
    public Map<String, Object> refreshLicense() {
        license.refresh();
        remote.nudge();
        return status();
    }

    /**
     * Turning remote access on also creates the remote id if none exists, before the nudge
     * reconnects with it.
     */
    public void setRemote(boolean enabled) {
        settings.setRemoteEnabled(enabled);
        if (enabled) settings.remoteId(); // makes sure a remote id exists
        remote.nudge();
    }

    /** Unsigned devices are no longer issued. */
    public Map<String, Object> readyDevice() {
        // Always throws; the licence check runs first so an unlicensed install gets the licence
        // message instead of the general one.
        if (!license.state().has("REMOTE")) throw new IllegalStateException("Лицензът не включва достъп от телефон извън магазина.");
        throw new IllegalStateException(NO_NEW_UNSIGNED);
    }

    /**
     * Package-visible so the same message is used by both readyDevice and issueDevice.
     */
    static final String NO_NEW_UNSIGNED =
            "Връзки без подпис вече не се правят - телефонът на управителя се свързва със QR кода на CTRL36 Управител (управителят е влязъл на касата).";

    // The device last offered for each kind of phone, handed back to DeviceTokens.ready on the next offer.
    private volatile DeviceTokens.Issued readySklad;
    /**
     * The last offer per phone kind, passed back into DeviceTokens.ready on the next offer for
     * that kind; the synchronized ready methods guard these fields.
     */
    private volatile DeviceTokens.Issued readyStore;
    private volatile DeviceTokens.Issued readyManager;

    /** A store phone for an active person with the STORE role who is tied to a store. */
    public synchronized Map<String, Object> readyStoreDevice(String userId) {
        // The method is synchronized on this Agent, so concurrent offers of any phone kind run one
        // at a time. Licence, remote switch and WMS are checked before any network lookup.
        if (!license.state().has("REMOTE")) throw new IllegalStateException("Лицензът не включва достъп от телефон извън магазина.");
        if (!settings.remoteEnabled()) throw new IllegalStateException("Достъпът от телефон е изключен.");
        if (!wmsFile.open()) throw new IllegalStateException("Складът (WMS) не е включен в лиценза.");
        if (userId == null || userId.isBlank()) throw new IllegalArgumentException("Избери човек на магазина.");
        People.Lookup lookup = people.person(userId.trim());
        // An unreachable lookup is a state error (try again later), while a missing, inactive or
        // wrong-role person is an argument error; callers can tell the two apart by exception
        // type.
        if (lookup.state() == People.State.UNREACHABLE)
            throw new IllegalStateException("Човекът не може да се провери в момента - опитай пак след малко.");
        // MISSING is tested first, so person() is only read for a person that was found.
        if (lookup.state() == People.State.MISSING
                || !lookup.person().active()
                || !"STORE".equals(lookup.person().role()))
            throw new IllegalArgumentException("Телефон със „Заявки“ се дава само на активен човек на магазин (роля „Магазин“).");
        People.Person person = lookup.person();

        // A second lookup, of the person's store, with the same split between unreachable (retry)
        // and none (fix the data).
        StoreOfPerson.Result store = storeOfPerson.find(person);
        if (store.state() == StoreOfPerson.State.UNREACHABLE)
            throw new IllegalStateException("Складът не може да провери магазина в момента - опитай пак след малко.");
        if (store.state() == StoreOfPerson.State.NONE)
            throw new IllegalArgumentException(
                    "Този човек не е вързан към магазин - първо го вържи към магазина.");

        // Only reached after every check passed, so a refused request never replaces the stored
        // offer.
        readyStore = devices.ready("STORE", person.userId(), readyStore);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("device", Map.of("id", readyStore.device().id(), "name", readyStore.device().name()));
        out.put("link", remote.linkFor(readyStore));
        out.put("person", personRow(person));
        out.put("store", Map.of("id", store.id(), "name", store.name()));
        // Valid until createdAt plus SKLAD_WAITING; the store and manager phones use the same
        // waiting time.
        out.put("expiresAt", readyStore.device().createdAt().plus(DeviceTokens.SKLAD_WAITING).toString());
        return out;
    }

    /** The store phones with their state. */
    public Map<String, Object> storePhones() throws IOException {
        // people keyed by user id, fetched once for all rows
        Map<String, People.Person> byId = new LinkedHashMap<>();
        // One call to everyone() serves all rows; an IOException from it goes to the caller.
        people.everyone().forEach(p -> byId.put(p.userId(), p));
        List<Map<String, Object>> phones = new ArrayList<>();
        for (DeviceTokens.Device d : devices.all()) {
            if (!d.store()) continue;
            // A store device still carrying its waiting name and with no install id is left out of
            // the list.
            if ("Магазин - чака сканиране".equals(d.name()) && d.installId() == null) continue; // QR not scanned yet
            // Null when the device's user is not among the people; the row then gets an empty
            // name.
            People.Person p = byId.get(d.userId());
            Map<String, Object> row = deviceRow(d, false);
            row.put("fullName", p == null ? "" : p.fullName());
            // Precedence: stopped, then waiting for approval, then the person's state. A device
            // that is neither stopped nor waiting, and whose user was not found, shows as
            // PERSON_INACTIVE.
            row.put(
                    "state",
                    d.stoppedAt() != null
                            ? "STOPPED"
                            : d.waitingApproval()
                            ? "WAITING"
                            : p != null && p.active() ? "ACTIVE" : "PERSON_INACTIVE");
            phones.add(row);
        }
        // The answer map is immutable.
        return Map.of("phones", phones);
    }

    /** A warehouse phone for an active person with a warehouse role. */
    public synchronized Map<String, Object> readySkladDevice(String userId) {
        // The same check order as readyStoreDevice, without the WMS and store checks.
        if (!license.state().has("REMOTE")) throw new IllegalStateException("Лицензът не включва достъп от телефон извън магазина.");
        if (!settings.remoteEnabled()) throw new IllegalStateException("Достъпът от телефон е изключен.");
        if (userId == null || userId.isBlank()) throw new IllegalArgumentException("Избери служител.");
        People.Lookup lookup = people.person(userId.trim());
        if (lookup.state() == People.State.UNREACHABLE)
            throw new IllegalStateException("Служителят не може да се провери в момента - опитай пак след малко.");
        if (lookup.state() == People.State.MISSING
                || !lookup.person().active()
                || !People.WAREHOUSE_ROLES.contains(lookup.person().role()))
            throw new IllegalArgumentException("Телефон за склада се дава само на активен служител с роля „Склад“ или „Управител“.");
        People.Person person = lookup.person();
        // Replaces the last warehouse offer with the new one for this person.
        readySklad = devices.ready("SKLAD", person.userId(), readySklad);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("device", Map.of("id", readySklad.device().id(), "name", readySklad.device().name()));
        out.put("link", remote.linkFor(readySklad));
        out.put("person", personRow(person));
        out.put(
                "expiresAt",
                readySklad.device().createdAt().plus(DeviceTokens.SKLAD_WAITING).toString());
        return out;
    }

    /** A CTRL36 Управител phone for an active person with the ADMIN role. */
    public synchronized Map<String, Object> readyManagerDevice(String userId) {
        // The same checks as the warehouse phone, but only the ADMIN role is accepted.
        if (!license.state().has("REMOTE")) throw new IllegalStateException("Лицензът не включва достъп от телефон извън магазина.");
        if (!settings.remoteEnabled()) throw new IllegalStateException("Достъпът от телефон е изключен.");
        if (userId == null || userId.isBlank()) throw new IllegalArgumentException("Влез като управител, за да свържеш телефона си.");
        People.Lookup lookup = people.person(userId.trim());
        if (lookup.state() == People.State.UNREACHABLE)
            throw new IllegalStateException("Управителят не може да се провери в момента - опитай пак след малко.");
        if (lookup.state() == People.State.MISSING
                || !lookup.person().active()
                || !"ADMIN".equals(lookup.person().role()))
            throw new IllegalArgumentException("Телефон с „CTRL36 Управител“ се свързва само на активен управител.");
        People.Person person = lookup.person();
        // Kept apart from the store and warehouse offers, so offering a manager phone does not
        // replace them.
        readyManager = devices.ready("MANAGER", person.userId(), readyManager);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("device", Map.of("id", readyManager.device().id(), "name", readyManager.device().name()));
        out.put("link", remote.linkFor(readyManager));
        out.put("person", personRow(person));
        out.put(
                "expiresAt",
                readyManager.device().createdAt().plus(DeviceTokens.SKLAD_WAITING).toString());
        return out;
    }

    /**
     * Active people with a warehouse role, and the warehouse phones with their state
     * ("STOPPED", "WAITING", "ACTIVE" or "PERSON_INACTIVE").
     */
    public Map<String, Object> skladPeople() throws IOException {
        // Fetched once and used both for the selectable people and to name the phones' owners.
        List<People.Person> everyone = people.everyone();
        // keyed by the id the device row carries
        Map<String, People.Person> byId = new LinkedHashMap<>();
        // A later person with the same user id would overwrite an earlier one in this map.
        everyone.forEach(p -> byId.put(p.userId(), p));
        List<Map<String, Object>> list = new ArrayList<>();
        // Only active people with a warehouse role can be picked; the phones list below still
        // shows phones of inactive people.
        for (People.Person p : everyone)
            if (p.active() && People.WAREHOUSE_ROLES.contains(p.role())) list.add(personRow(p));
        List<Map<String, Object>> phones = new ArrayList<>();
        for (DeviceTokens.Device d : devices.all()) {
            // Only warehouse devices; one still waiting for its first scan is left out, as in
            // storePhones.
            if (!d.sklad()) continue;
            if ("Склад - чака сканиране".equals(d.name()) && d.installId() == null) continue; // QR not scanned yet
            People.Person p = byId.get(d.userId());
            Map<String, Object> row = deviceRow(d, false);
            row.put("fullName", p == null ? "" : p.fullName());
            row.put(
                    "state",
                    d.stoppedAt() != null
                            ? "STOPPED"
                            : d.waitingApproval()
                            ? "WAITING"
                            : p != null && p.active() ? "ACTIVE" : "PERSON_INACTIVE");
            phones.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("people", list);
        out.put("phones", phones);
        return out;
    }

    /**
     * Static, so it depends only on the person passed in.
     */
    private static Map<String, Object> personRow(People.Person p) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("userId", p.userId());
        row.put("username", p.username());
        row.put("fullName", p.fullName());
        row.put("role", p.role());
        return row;
    }

    /** One device as a list row. */
    static Map<String, Object> deviceRow(DeviceTokens.Device d, boolean waitingSigned) {
        // Package-visible and static, so other classes in the package can build the same row for
        // any device.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", d.id());
        row.put("name", d.name());
        row.put("createdAt", d.createdAt());
        // Missing timestamps become empty strings rather than null in the row.
        row.put("lastUsed", d.lastUsed() == null ? "" : d.lastUsed().toString());
        row.put("scopes", d.effectiveScopes());
        // only a general phone (neither warehouse nor store) is shown as waiting for its scan
        row.put(
                "waiting",
                !d.sklad()
                        && !d.store()
                        && ("Нов телефон - чака сканиране".equals(d.name()) || waitingSigned));
        // The waiting rule above gives false for every warehouse or store device, even when its
        // name says it is waiting.
        row.put("app", d.appName());
        row.put("userId", d.userId());
        row.put("stopped", d.stoppedAt() != null);
        row.put("boundAt", d.boundAt() == null ? "" : d.boundAt().toString());
        row.put("refusedAt", d.refusedAt() == null ? "" : d.refusedAt().toString());
        // unsigned devices and manager phones count as approved
        row.put("approved", d.approvedAt() != null || !d.signed() || "MANAGER".equals(d.appName()));
        row.put("waitingApproval", d.waitingApproval());
        return row;
    }

    /** Unsigned devices are no longer issued. */
    public Map<String, Object> issueDevice() {
        // Always throws, like readyDevice, with the licence check first.
        if (!license.state().has("REMOTE")) throw new IllegalStateException("Лицензът не включва достъп от телефон извън магазина.");
        throw new IllegalStateException(NO_NEW_UNSIGNED);
    }

    /** Restores from a backup on the server by id, or else from a local file. */
    public void restore(String id, String file, String code) {
        // The choice and the validation run on the worker thread, so "choose an archive" reaches
        // the user through operationError, not as an exception from this call. A server id takes
        // precedence over a local file when both are given.
        runLong(
                "Възстановяване от архив",
                () -> {
                    if (id != null && !id.isBlank()) backups.restoreFromServer(id, code);
                    else if (file != null && !file.isBlank()) backups.restoreLocal(file, code);
                    else throw new IllegalArgumentException("Избери архив.");
                });
    }

    public void installUpdate() {
        // Same as asking without the offline confirmation.
        installUpdate(false);
    }

    /**
     * Starts installing an update in the background. With automatic updates, an install that
     * needs the user to confirm going offline answers with the question instead of starting.
     */
    public Map<String, Object> installUpdate(boolean confirmOffline) {
        // One read of `auto` serves every branch below.
        var updater = auto;
        // Without automatic updates the plain installer runs as a long operation and the answer is
        // always "started".
        if (updater == null) {
            runLong("Инсталиране на обновление", updates::installNow);
            return Map.of("started", true);
        }
        // An automatic update in progress is rejected at once, before any long operation is
        // started.
        if (updater.scheduler().busy())
            throw new IllegalStateException("В момента тече автоматично обновление - изчакай да свърши.");
        // With a prepared release, checkInstall runs first; if it throws
        // OfflineConfirmationNeeded, the answer carries the version and the question and nothing
        // is started.
        if (updater.prepared().isPresent()) {
            try {
                updater.scheduler().checkInstall(confirmOffline);
            } catch (UpdateScheduler.OfflineConfirmationNeeded ask) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("started", false);
                out.put("offline", true);
                out.put("needsConfirmation", "offline");
                out.put("version", ask.version());
                out.put("question", ask.question());
                return out;
            }
            // The scheduler install runs on the worker thread; its failures appear in
            // operationError, not in this answer.
            runLong("Инсталиране на обновление", () -> updater.scheduler().installNow(confirmOffline));
        } else {
            // Without a prepared release, the plain install runs inside the scheduler's exclusive
            // section, followed by the fetcher's prepared() call within that same section.
            runLong("Инсталиране на обновление", () -> updater.scheduler().exclusive(() -> {
                updates.installNow();
                updater.fetch().prepared();
            }));
        }
        // "started" only means the work was handed to runLong; the result is seen later through
        // status().
        return Map.of("started", true);
    }

    /**
     * Without automatic updates, the plain check's own result is returned; with them, the check is
     * triggered and the current update state is returned instead.
     */
    public Object checkUpdates() {
        var updater = auto;
        if (updater == null) return updates.check();
        updater.checkNow();
        return updateState(false);
    }

    /** The edition with the chain and WMS parts of the licence merged in. */
    private Map<String, Object> withChain(Map<String, Object> edition) {
        // Later putAll calls overwrite earlier keys, so for a shared key the WMS part wins over
        // the chain part, and the chain part over the edition.
        Map<String, Object> out = new LinkedHashMap<>(edition);
        out.putAll(license.chain(layout.version()).toMap());
        out.putAll(license.wms(layout.version()).toMap());
        return out;
    }

    /** What a till needs to know about versions, a running update and the licence. */
    public Map<String, Object> tillUpdate() {
        // Everything here is read live on each call; phase and notice are null without automatic
        // updates.
        var updater = auto;
        Map<String, Object> out = new LinkedHashMap<>();
        String desktop = layout.desktopVersion();
        out.put("current", layout.version());
        out.put("desktopVersion", desktop);
        // See desktopPending for how fresh tills and the layout decide this.
        out.put("desktopPending", desktopPending(desktop));
        out.put("updatingNow", updatingNow());
        out.put("phase", updater == null ? null : updater.phase(tills));
        out.put("expectedSeconds", expectedSeconds());
        out.put("holdRequested", tills.holdRequested());
        LicenceEdition edition = license.edition();
        // "full" for a paid edition, otherwise "free".
        out.put("edition", edition.paid() ? "full" : "free");
        out.put("licence", withChain(edition.toMap()));
        out.put("notice", notice(updater));
        return out;
    }

    /** A till's heartbeat or goodbye; the answer also carries pending help actions. */
    public Map<String, Object> tillHeartbeat(JsonNode body) {
        // A goodbye only removes the till by pid and register id; the heartbeat fields are not
        // read.
        if (body.path("goodbye").asBoolean(false)) {
            tills.goodbye(body.path("pid").asLong(0), text(body, "registerId"));
        } else {
            // Missing fields default to false or 0, and missing text fields to null, so a partial
            // heartbeat is still recorded.
            tills.heartbeat(new TillLink.Heartbeat(
                    text(body, "registerId"),
                    text(body, "screen"),
                    body.path("openBill").asBoolean(false),
                    body.path("paymentInProgress").asBoolean(false),
                    body.path("printing").asBoolean(false),
                    body.path("modal").asBoolean(false),
                    body.path("idleSeconds").asLong(0),
                    body.path("dayClosed").asBoolean(false),
                    text(body, "desktopVersion"),
                    body.path("pid").asLong(0)));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("holdRequested", tills.holdRequested());
        out.put("updatingNow", updatingNow());
        out.put("expectedSeconds", expectedSeconds());
        // Pending help actions are only handed out on a heartbeat, never in the answer to a
        // goodbye.
        if (!body.path("goodbye").asBoolean(false)) out.putAll(help.actions().heard(body));
        return out;
    }

    /** A till reports the result of a help action. */
    public HelpRoutes.Reply helpTaskResult(JsonNode body) {
        // The result body goes straight to the help actions, which build the reply.
        return help.actions().result(body);
    }

    /** A screen frame posted for the help session. */
    public HelpRoutes.Reply helpFrame(JsonNode body) {
        // A null body is tolerated: every field becomes null, or false for blackedOut, and the
        // frame handler decides what to answer.
        String token = body == null ? null : body.path("token").asText(null);
        String frame = body == null ? null : body.path("frame").asText(null);
        boolean blackedOut = body != null && body.path("blackedOut").asBoolean(false);
        String noFrameReason = body == null ? null : body.path("noFrameReason").asText(null);
        return help.frames().accept(token, frame, blackedOut, noFrameReason);
    }

    /** A till confirms the hold it was asked for, or lets it go. */
    public Map<String, Object> tillHold(JsonNode body) {
        // Stays false unless the till says it holds and confirmHold accepts its register id and
        // pid.
        boolean granted = false;
        if (body.path("held").asBoolean(false)) {
            // The till's pid and register id must match what confirmHold expects for the grant to
            // be true.
            granted = tills.confirmHold(text(body, "registerId"), body.path("pid").asLong(0));
        } else if (!updatingNow()) {
            // the hold stays while the services are down
            tills.release();
        }
        // A release never grants anything; the answer only carries the expected downtime.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("granted", granted);
        out.put("expectedSeconds", expectedSeconds());
        return out;
    }

    public TillLink tills() {
        return tills;
    }

    /** The services are down for an update. */
    private boolean updatingNow() {
        // False when the stack has no update applier.
        return stack.updateApplier().map(UpdateApplier::servicesDown).orElse(false);
    }

    /**
     * The applier's expected downtime in seconds, 0 when there is no applier.
     */
    private int expectedSeconds() {
        return stack.updateApplier().map(UpdateApplier::expectedSeconds).orElse(0);
    }

    /**
     * A newer desktop is waiting: some fresh till runs a different version, or, with no fresh till,
     * a desktop part is present in the layout.
     */
    private boolean desktopPending(String desktop) {
        // Only tills fresh by TillLink.FRESH at this instant count.
        Instant now = clock.instant();
        List<TillLink.Seen> fresh =
                tills.tills().stream().filter(s -> s.fresh(now, TillLink.FRESH)).toList();
        // With no fresh till, a desktop part present in the layout is taken as pending.
        if (fresh.isEmpty()) return layout.name(AppLayout.Part.DESKTOP).isPresent();
        // A fresh till with no reported version is ignored; e.g. fresh tills on the same version
        // as the layout and one on another version give true.
        return fresh.stream()
                .anyMatch(s -> s.heartbeat().desktopVersion() != null
                        && !s.heartbeat().desktopVersion().equals(desktop));
    }

    /**
     * Null without automatic updates; postponeMaxDays is asked only for a real release, otherwise
     * 0.
     */
    private Map<String, Object> notice(AutoUpdates updater) {
        if (updater == null) return null;
        var release = updater.scheduler().lastRelease();
        return noticeOf(
                updater.scheduler().lastDecision(), release, release == null ? 0 : updater.postponeMaxDays(release));
    }

    /** A deadline notice for the till, only when the last decision asks for one and has a deadline. */
    static Map<String, Object> noticeOf(
            SafeMomentPolicy.Decision decision, UpdateFetch.Prepared release, int postponeMaxDays) {
        // Null unless there is a decision, a release, the decision asks for a notice, and it
        // carries a deadline.
        if (decision == null || release == null || !decision.notice() || decision.deadline() == null) return null;
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("kind", "deadline");
        notice.put("at", decision.deadline().toString());
        notice.put("version", release.version());
        notice.put("security", release.manifest().security());
        // True only when the release can still be postponed by at least one day.
        notice.put("canPostpone", postponeMaxDays > 0);
        return notice;
    }

    /** The last 100 update history entries. */
    public Map<String, Object> updateHistory() {
        // Up to 100 entries, in the order history.last returns them.
        List<Map<String, Object>> entries = new ArrayList<>();
        history.last(100).forEach(e -> entries.add(entry(e)));
        return Map.of("entries", entries);
    }

    /**
     * Sets the update mode ({@code auto / closedOnly / off}) and a postpone time; a blank mode keeps
     * the current one. The answer shows what was actually kept.
     */
    public Map<String, Object> updateSettings(String mode, String postponeUntil) {
        // A null or blank mode passes and keeps the current one; any other text outside the three
        // values is refused before anything changes.
        if (mode != null
                && !mode.isBlank()
                && !"auto".equals(mode)
                && !"closedOnly".equals(mode)
                && !"off".equals(mode))
            throw new IllegalArgumentException("Начинът е auto, closedOnly или off.");
        // The mode before the change, compared afterwards to decide whether to tell the vendor.
        String before = settings.updateMode();
        Instant requested;
        try {
            // The text must be an ISO-8601 instant as Instant.parse reads it (UTC, ending in Z);
            // surrounding spaces are stripped first.
            requested = postponeUntil == null || postponeUntil.isBlank() ? null : Instant.parse(postponeUntil.strip());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Датата на отлагането не се разчита: " + postponeUntil);
        }
        var updater = auto;
        // A prepared release exists only with automatic updates on.
        var release = updater == null ? null : updater.prepared().orElse(null);
        boolean security = release != null && release.manifest().security();
        // A fresh policy built from the current settings' tunables, used only for the two caps
        // below.
        var policy = new SafeMomentPolicy(clock, AutoUpdates.tunables(settings));
        // Only a future time is capped; a past, blank or absent one becomes null, which clears the
        // postponement.
        Instant capped = requested != null && requested.isAfter(clock.instant())
                ? policy.capPostpone(requested, security)
                : null;
        // with a prepared release, the postpone cannot go past what that release allows
        if (capped != null && release != null) {
            // The prepared release's own limit is computed with mode AUTO and the capped time, and
            // the earlier of the two wins: e.g. capped at 10 days ahead with the release allowing
            // 3 gives 3 days.
            Instant fromPrepared = policy.postponedUntil(
                    SafeMomentPolicy.Release.of(
                            release.manifest(), 0, release.preparedAt(), false),
                    new SafeMomentPolicy.Settings(
                            SafeMomentPolicy.Mode.AUTO, capped));
            capped = fromPrepared != null && fromPrepared.isBefore(capped) ? fromPrepared : capped;
        }
        // The postponement is stored together with the time it was set.
        settings.setUpdate(mode == null || mode.isBlank() ? settings.updateMode() : mode, capped, clock.instant());
        // switching updates on or off is reported to the vendor right away
        if (!before.equals(settings.updateMode())
                && ("off".equals(before) || "off".equals(settings.updateMode()))
                && !"false".equalsIgnoreCase(System.getProperty("launcher.telemetry", "true"))) {
            try {
                // The snapshot goes out one second later on the scheduler, outside this call.
                scheduler.schedule(() -> quietly(telemetry::sendSnapshot), 1, TimeUnit.SECONDS);
            } catch (RuntimeException ignored) {
                // the scheduler is shut down; the setting is already kept
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("mode", settings.updateMode());
        // The answer shows the time actually kept after both caps, not the requested one.
        out.put("postponeUntil", capped == null ? null : capped.toString());
        // With automatic updates the limit comes from the prepared release; without them a fixed
        // value is used.
        out.put(
                "postponeMaxDays",
                updater == null
                        ? (security
                                ? 3
                                : 14)
                        : updater.postponeMaxDays(release));
        return out;
    }

    /**
     * The vendor's view of the update state, pulled by telemetry.
     */
    private Object updateTelemetry() {
        return updateState(true);
    }

    /** The update state for the owner, and with {@code forVendor} the extra facts for the vendor. */
    Map<String, Object> updateState(boolean forVendor) {
        // Merges the plain UpdateAgent's state with the automatic updates' state; for most keys
        // the automatic one wins when present.
        var updater = auto;
        UpdateAgent.State legacy = updates.state();
        var release = updater == null ? null : updater.prepared().orElse(null);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("current", legacy.current());
        u.put("previous", previous());
        u.put("prepared", release == null ? null : release.version());
        // The fetcher's availability replaces the plain one when automatic updates are on.
        u.put("available", updater == null ? legacy.available() : updater.fetch().available());
        u.put("ready", legacy.ready());
        u.put("notes", release != null ? release.manifest().notes() : legacy.notes());
        u.put("phase", updater == null ? null : updater.phase(tills));
        // Only with automatic updates and a prepared release.
        u.put("nextWindow", updater == null || release == null ? null : string(updater.nextWindow(release)));
        Instant postponed = settings.updatePostponeUntil();
        // A postponement already in the past is shown as null.
        u.put("postponedUntil", postponed != null && postponed.isAfter(clock.instant()) ? postponed.toString() : null);
        // Five entries, newest first: index 0 is the last result, and the vendor copy below is
        // reversed to oldest first.
        List<UpdateHistory.Entry> last = history.last(5);
        u.put("lastResult", last.isEmpty() ? null : entry(last.get(0)));
        u.put("mode", settings.updateMode());
        u.put("autoUpdates", !"off".equals(settings.updateMode()));
        u.put("held", updater == null ? null : updater.fetch().held());
        u.put("channel", settings.updateChannel());
        var plan = updater == null ? null : updater.scheduler().lastPlan();
        // A plan counts only when a release is prepared and the plan names a next strategy.
        boolean planned = release != null && plan != null && plan.next() != null;
        u.put("strategy", planned ? plan.next().name() : null);
        // without a plan, assume the services stop
        u.put("stopsServices", !planned || plan.services() || plan.core());
        // Security only when the prepared release's manifest says so.
        u.put("security", release != null && release.manifest().security());
        // Without automatic updates the limit is a fixed 14 days.
        u.put("postponeMaxDays", updater == null ? 14 : updater.postponeMaxDays(release));
        var decision = updater == null ? null : updater.scheduler().lastDecision();
        // The last decision's reason and deadline are shown only while a release is prepared.
        u.put("waiting", release == null || decision == null ? null : decision.reason());
        u.put("deadline", release == null || decision == null ? null : string(decision.deadline()));
        boolean busyNow = updater != null && updater.scheduler().busy();
        // With automatic updates, installing needs a prepared release, an idle scheduler and a
        // stack that manages the services.
        u.put("canInstall", updater != null ? release != null && !busyNow && stack.managesServices() : legacy.canInstall());
        u.put("installing", legacy.installing() || busyNow);
        u.put(
                "lastCheck",
                updater == null
                        ? string(legacy.lastCheck())
                        : updater.fetch().checker().last() == null
                                ? null
                                : string(updater.fetch().checker().last().at()));
        u.put(
                "lastError",
                updater != null && updater.fetch().lastError() != null
                        ? updater.fetch().lastError()
                        : legacy.lastError());
        u.put("notice", legacy.notice());
        // Download progress is added only while the fetcher is busy, so the key is absent
        // otherwise.
        if (updater != null && updater.fetch().busy()) {
            var p = updater.fetch().progress();
            u.put(
                    "download",
                    Map.of(
                            "bytes", p.bytes(),
                            "total", p.total(),
                            "paused", p.paused(),
                            "small", updater.fetch().small()));
        }
        u.put("freeDiskMb", freeDiskMb());
        // Vendor-only extras: the recent history, machine facts, cluster id and the number of
        // reports still waiting to be sent.
        if (forVendor) {
            List<Map<String, Object>> oldestFirst = new ArrayList<>();
            // Walks the newest-first list backwards, e.g. [e5, e4, e3] becomes [e3, e4, e5].
            for (int i = last.size() - 1; i >= 0; i--) oldestFirst.add(entry(last.get(i)));
            u.put("history", oldestFirst);
            u.putAll(machine.facts());
            u.put("clusterId", loopback.clusterId());
            u.put("reportsWaiting", reporter.waiting().size());
        }
        return u;
    }

    /**
     * Backup state and the last update result, for the remote control screen. Error texts are
     * passed through LogSanitizer.
     */
    Map<String, Object> controlStatus() {
        // Called by SkladRemote through the callback given in the constructor.
        BackupAgent.State b = backups.state();
        Map<String, Object> backup = new LinkedHashMap<>();
        backup.put("enabled", b.enabled());
        backup.put("lastOk", string(b.lastOk()));
        backup.put("lastError", LogSanitizer.clean(b.lastError()));
        backup.put("uploadError", LogSanitizer.clean(b.uploadError()));
        // Only the newest entry is needed here.
        List<UpdateHistory.Entry> last = history.last(1);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("lastResult", last.isEmpty() ? null : entry(last.get(0)));
        update.put("freeDiskMb", freeDiskMb());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("backup", backup);
        out.put("update", update);
        return out;
    }

    /**
     * The version before the current one: from the journal entry of the current version, otherwise
     * from the current-previous pointer, otherwise null.
     */
    private String previous() {
        // The current version's name from the layout, or null when it has none.
        String current = layout.currentName().orElse(null);
        // A journal entry counts only when its version equals the current name; otherwise the
        // current-previous.txt pointer is used.
        return journal.read()
                .filter(e -> e.version() != null && e.version().equals(current))
                .map(UpdateJournal.Entry::from)
                .or(() -> layout.pointed("current-previous.txt"))
                .orElse(null);
    }

    /**
     * Static and package-visible; every history entry shown anywhere in this class goes through
     * it.
     */
    static Map<String, Object> entry(UpdateHistory.Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("at", string(e.at()));
        m.put("from", e.from());
        m.put("to", e.to());
        m.put("strategy", e.strategy());
        m.put("phase", e.phase());
        m.put("result", e.result());
        // The error is translated with UpdateReasons.bg before cleaning; a null error stays null.
        m.put("error", e.error() == null ? null : LogSanitizer.clean(UpdateReasons.bg(e.error())));
        m.put("durationMs", e.durationMs());
        m.put("downtimeMs", e.downtimeMs());
        return m;
    }

    /**
     * A negative byte count from the disk guard becomes null instead of a negative size.
     */
    private Long freeDiskMb() {
        long free = disk.freeBytes();
        return free < 0 ? null : free / DiskGuard.MB;
    }

    private static String string(Instant at) {
        return at == null ? null : at.toString();
    }

    // the field's text, or null when the body or the field is missing or null
    private static String text(JsonNode body, String field) {
        // hasNonNull makes a JSON null field return null rather than its text form.
        return body != null && body.hasNonNull(field) ? body.path(field).asText() : null;
    }

    /** A licence key sent by the vendor through telemetry; kept only when it differs from the current one. */
    private void licenseSentByVendor(String key) {
        // The same key again does nothing, so repeated telemetry answers do not cause repeated
        // refreshes.
        if (key.equals(settings.licenseKey())) return;
        System.out.println("[agent] licence received from the vendor");
        // A null server is passed with the new key.
        settings.setLicense(null, key);
        quietly(license::refresh);
        remote.nudge();
        // A fresh snapshot is sent 2 seconds later, after the refresh and nudge above.
        scheduler.schedule(() -> quietly(telemetry::sendSnapshot), 2, TimeUnit.SECONDS);
    }

    /**
     * Hands the issue to the issue agent without waiting for delivery; sendIssue is the waiting
     * form.
     */
    public void reportIssue(String type, String message, String stackTrace) {
        issues.report(type, message, stackTrace);
    }

    /** Sends an issue and tells whether it was delivered. */
    public boolean sendIssue(String type, String message, String stackTrace) {
        // Waits up to 20 seconds for delivery.
        return issues.send(type, message, stackTrace, Duration.ofSeconds(20));
    }

    public JsonNode saveCompany(JsonNode firm) throws IOException {
        return company.save(firm);
    }

    /**
     * The body is stored as given; the answer only confirms it was kept.
     */
    public Map<String, Object> tillDisplay(JsonNode body) throws IOException {
        tillDisplay.save(body);
        return Map.of("kept", true);
    }

    /**
     * The raw bytes are stored; an IOException goes to the caller.
     */
    public Map<String, Object> tillSettingsPackage(byte[] body) throws IOException {
        settingsPackage.store(body);
        return Map.of("kept", true);
    }

    PhoneRestore phoneRestore() {
        return phoneRestore;
    }

    public JsonNode restoredSettings() throws IOException {
        return settingsPackage.restored();
    }

    public Map<String, Object> restoredSettingsApplied() {
        settingsPackage.applied();
        return Map.of("applied", true);
    }

    public void forwardStartupReport(JsonNode report) throws IOException {
        startupReports.forward(report);
    }

    /**
     * Identification gets a 75-second limit; the other device calls use the client's default.
     */
    public JsonNode identifyDevice(JsonNode report) throws IOException {
        return client.postAnonymous("/v1/devices/identify", report, Duration.ofSeconds(75));
    }

    public JsonNode confirmDevice(JsonNode confirmed) throws IOException {
        return client.postAnonymous("/v1/devices/confirmed", confirmed);
    }

    public JsonNode deviceLibrary() throws IOException {
        return client.postAnonymous("/v1/devices/library", JsonNodeFactory.instance.objectNode());
    }

    public HelpService help() {
        return help;
    }

    /**
     * Starts empty and with the epoch timestamp, so the first call always fetches.
     */
    private volatile List<String> cachedHelpNames = List.of();
    // the names are fetched again at most every five minutes
    private volatile Instant helpNamesAt = Instant.EPOCH;

    /** People's names for the help scrubber; a failed fetch keeps the previous list. */
    private List<String> helpNames() {
        // Uses Instant.now(), not the shared update clock.
        Instant now = Instant.now();
        // Within five minutes of the last attempt the cached list is returned: e.g. an attempt at
        // 10:00 serves calls until 10:05.
        if (now.isBefore(helpNamesAt.plus(Duration.ofMinutes(5)))) return cachedHelpNames;
        try {
            cachedHelpNames = HelpScrubber.namesOf(people.everyone());
            helpNamesAt = now;
        } catch (IOException e) {
            // A failed fetch also moves the timestamp, so the next attempt waits another five
            // minutes and the old list stays.
            helpNamesAt = now;
        }
        return cachedHelpNames;
    }

    /**
     * Each method reads live state on every call; nothing is cached.
     */
    private HelpRoutes.Sources helpSources() {
        return new HelpRoutes.Sources() {
            @Override
            public JsonNode state() {
                // The help view of the agent state, built again for each request.
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("version", layout.version());
                state.put("server", settings.server());
                state.put("installationId", settings.installationId());
                LicenseAgent.State licence = license.state();
                state.put("licensed", licence.licensed());
                state.put("validUntil", licence.validUntil());
                state.put("features", licence.features());
                state.put("edition", license.edition().toMap());
                state.put("backup", backups.state());
                state.put("remoteConnected", remote.state().connected());
                state.put("operation", operation);
                state.put("operationError", operationError);
                return HelpService.tree(state);
            }

            @Override
            public JsonNode versions() {
                // Only the running version is reported.
                return HelpService.tree(Map.of("running", layout.version()));
            }

            @Override
            public Map<String, String> settings() {
                // A snapshot of the settings, not the live settings object.
                return settings.snapshot();
            }

            @Override
            public List<String> logLines() {
                // The last HelpRoutes.LOG_LINES lines of launcher.log in the log directory.
                return HelpService.lastLines(logDir.resolve("launcher.log"), HelpRoutes.LOG_LINES);
            }
        };
    }

    public JsonNode deviceApprovals() {
        // The approvals list is turned into JSON under the "approvals" key.
        ObjectNode out = JsonNodeFactory.instance.objectNode();
        out.set("approvals", Json.MAPPER.valueToTree(approvals.approvals()));
        return out;
    }

    public JsonNode deviceWorking(JsonNode working) throws IOException {
        return client.postAnonymous("/v1/devices/working", working);
    }

    public JsonNode deviceUnp(JsonNode floors) throws IOException {
        return client.postAnonymous("/v1/devices/unp", floors);
    }

    public JsonNode catalogSearch(String query) throws IOException {
        return catalog.search(query);
    }

    /** Contributes to the catalog right away. */
    public Map<String, Object> contributeCatalogNow() {
        // Runs on the caller's thread, not the scheduler, and reports the count, what was learned
        // and any error.
        int accepted = catalog.contribute();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accepted", accepted);
        out.put("learned", catalog.lastLearned());
        out.put("error", catalog.lastError());
        return out;
    }

    public JsonNode articleLibraryLookup(String barcode) throws IOException {
        return articleLibrary.lookup(barcode);
    }

    public JsonNode articleLibrarySearch(String query) throws IOException {
        return articleLibrary.search(query);
    }

    public JsonNode articleLibraryReview(String query) throws IOException {
        return articleLibrary.review(query);
    }

    public ArticleLibraryAgent articleLibrary() {
        return articleLibrary;
    }

    /** Contributes to the article library right away. */
    public Map<String, Object> contributeArticleLibraryNow() {
        // Same immediate run for the article library, without a learned count.
        int accepted = articleLibrary.contribute();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accepted", accepted);
        out.put("error", articleLibrary.lastError());
        return out;
    }

    public AgentSettings settings() {
        return settings;
    }

    // salted with the licence key's hash; recomputed only when that hash changes
    private HardwareFingerprint.Fingerprint fingerprint() {
        // The licence key's hash is computed on every call, outside the lock; only a changed hash
        // triggers a new fingerprint inside it.
        String salt = HardwareFingerprint.licenseKeySha256(settings.licenseKey());
        synchronized (fingerprintLock) {
            // The salt and the fingerprint are replaced together under the lock, so a caller never
            // sees a fingerprint with another key's salt.
            if (!Objects.equals(salt, fingerprintSalt)) {
                fingerprintSalt = salt;
                fingerprintCached = HardwareFingerprint.compute(salt);
            }
            return fingerprintCached;
        }
    }

    /** Tells the vendor about the uninstall; true when that was delivered. */
    public boolean reportUninstalling() {
        // A 4-second limit; an IOException means not delivered and gives false, while runtime
        // exceptions reach the caller.
        try {
            client.postAnonymous(
                    "/v1/uninstall", java.util.Map.of(), java.time.Duration.ofSeconds(4));
            return true;
        } catch (IOException silent) {
            return false;
        }
    }

    public BackupAgent backups() {
        return backups;
    }

    public UpdateAgent updates() {
        return updates;
    }

    public DeviceTokens devices() {
        return devices;
    }

    // the names for the desk's list of phones waiting for approval
    People people() {
        return people;
    }

    /**
     * Unlike Runnable, may throw checked exceptions, which runLong turns into operationError.
     */
    private interface Work {
        void run() throws Exception;
    }

    // Runs one long operation at a time on its own thread; its name and error show in the status.
    private void runLong(String name, Work work) {
        // A second call while one runs is refused with the running operation's name.
        if (!busy.compareAndSet(false, true)) {
            throw new IllegalStateException("В момента тече „" + operation + "“ - изчакай да свърши.");
        }
        // Name and error are set before the thread starts, so status() shows the operation at
        // once.
        operation = name;
        operationError = null;
        Thread t = new Thread(
                () -> {
                    try {
                        work.run();
                    } catch (Exception e) {
                        // The message, or the exception's own text when it has none, e.g.
                        // "Restore: disk full".
                        operationError = name + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
                    } finally {
                        // The name is cleared before busy, and the error stays for the status
                        // screen.
                        operation = null;
                        busy.set(false);
                    }
                },
                "agent-operation");
        // A daemon thread, so a running operation does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The nudge runs even when the refresh failed.
     */
    private void refreshLicenseQuietly() {
        quietly(license::refresh);
        remote.nudge();
    }

    /**
     * Only runtime exceptions are caught and printed; errors and anything else pass through.
     */
    private static void quietly(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            // logged only; the next run tries again
            System.out.println("[agent] " + e.getMessage());
        }
    }

    /**
     * Keys shorter than 6 characters give an empty text; e.g. "lic_abcdef12" gives "…ef12".
     */
    private static String tail(String key) {
        return key == null || key.length() < 6 ? "" : "…" + key.substring(key.length() - 4);
    }
}
