package bg.market.launcher.agent;

import bg.market.launcher.agent.update.UpdateFetch;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Проверява доставчика за нова версия, сваля и сверява пакета в папката downloads/ и го
 * инсталира в overlay-а - веднага или при следващото стартиране.
 */
public final class UpdateAgent {

    public record State(String current, String available, String ready, String notes,
                        Instant lastCheck, String lastError, boolean canInstall, boolean installing,
                        String notice) {
    }

    /** Какво може да съдържа пакетът: папките от TOP или точно един от файловете в FILES в корена. */
    private static final Set<String> TOP = Set.of("services", "config-repo");
    private static final Set<String> FILES = Set.of(
            "desktop-app.jar", "version.txt", "notes.txt", "launcher-core.jar", "service-host.jar");

    /** Дали запис от пакета се разопакова: без абсолютни пътища и "..", само разрешени имена. */
    public static boolean unpacks(String path) {
        String relative = path.replace('\\', '/');
        // Any name containing "..", even "a..b", is refused. Backslashes are turned into '/'
        // first, so both separators are judged alike.
        if (relative.startsWith("/") || relative.contains("..")) {
            return false;
        }
        // Няма вложено име (без '/'): файл от корена на пакета - пуска се, ако е в разрешените
        // имена; всичко останало е чуждо и не пътува.
        String top = relative.contains("/") ? relative.substring(0, relative.indexOf('/')) : null;
        // A bare "services" without a slash is not in FILES and is refused. Only entries under an
        // allowed top folder pass.
        return top == null ? FILES.contains(relative) : TOP.contains(top);
    }

    private final AgentSettings settings;
    private final LicenseAgent license;
    private final VendorClient client;
    private final AppLayout layout;
    private final Path downloads;
    private final StackControl stack;

    /**
     * These fields are volatile because state() reads them without the lock that check() and
     * installNow hold.
     */
    private volatile String available;
    private volatile String notes;
    private volatile Instant lastCheck;
    private volatile String lastError;
    private volatile boolean installing;
    private volatile String notice;

    public UpdateAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
                       AppLayout layout, Path downloads, StackControl stack) {
        this.settings = settings;
        this.license = license;
        this.client = client;
        this.layout = layout;
        this.downloads = downloads;
        this.stack = stack;
    }

    /** Питай доставчика и, ако има по-нова версия, я изтегли. */
    public synchronized State check() {
        lastCheck = Instant.now();
        if (!license.state().has("UPDATES")) {
            lastError = "Лицензът не включва обновления.";
            return state();
        }
        try {
            JsonNode latest = client.getJson("/v1/updates/latest?channel=" + settings.updateChannel());
            // A null reply means the channel has no release. That is not an error, so the offer is
            // cleared.
            if (latest == null) {
                available = null;
                lastError = null;
                return state();
            }

            String version = latest.path("version").asText();
            // Подписът е над точния текст на manifest-а, не над обекта, който Jackson извежда.
            String manifest = latest.path("manifest").asText(null);
            String signature = latest.path("signature").asText(null);
            // The signature covers the exact manifest text. It is verified before that text is
            // parsed or trusted.
            if (!TrustedKeys.verify(TrustedKeys.release(), manifest, signature)) {
                lastError = "Версия " + version
                        + " не е подписана от доставчика - пренебрегната.";
                return state();
            }
            JsonNode m = Json.MAPPER.readTree(manifest);
            // The unsigned outer "version" must match the signed one. Otherwise a valid manifest
            // could be presented under another version number.
            if (!version.equals(m.path("version").asText())) {
                lastError = "Подписаният manifest е за друга версия - пренебрегнат.";
                return state();
            }
            available = version;
            notes = m.path("notes").asText(null);

            // Задържана от доставчика версия не се инсталира, а вече сваленото се зарязва.
            if (m.path("hold").asBoolean(false)) {
                if (version.equals(ready())) {
                    // Only the ready.txt pointer is removed. The zip stays, but ready() no longer
                    // reports it.
                    Files.deleteIfExists(downloads.resolve("ready.txt"));
                }
                lastError = "Версия " + version + " е задържана от доставчика - не се инсталира.";
                return state();
            }

            // Версия, която изисква по-ново ядро от текущото, не се сваля.
            String tooOld = UpdateFetch.needsNewerCore(
                    version, m.path("minBoot").asText(""), layout.coreVersion());
            if (tooOld != null) {
                lastError = tooOld;
                return state();
            }

            // Вече свалена версия без запазен подпис го получава сега.
            if (version.equals(ready()) && !Files.exists(signatureFile(version))) {
                Files.writeString(signatureFile(version), signature.trim(), StandardCharsets.US_ASCII);
            }

            // Nothing is downloaded if the version is not newer than the running one or is already
            // downloaded.
            if (AppLayout.compare(version, layout.version()) <= 0 || version.equals(ready())) {
                lastError = null;
                return state();
            }
            // The failed marker is checked after the ready test, so only new downloads are
            // blocked.
            if (Files.exists(failedMarker(version))) {
                lastError = "Версия " + version + " не тръгна на тази каса и е пропусната - чака се следващата.";
                return state();
            }

            Path zip = downloads.resolve(version + ".zip");
            client.download("/v1/updates/" + version + "/package", zip);
            String sha = sha256(zip);
            // Сваленото трябва да съвпада с хеша от подписания manifest, иначе се изтрива.
            if (!sha.equalsIgnoreCase(m.path("sha256").asText())) {
                Files.deleteIfExists(zip);
                lastError = "Свалената версия " + version + " не съвпада с подписа - изтрита.";
                return state();
            }

            // The manifest and signature are written before ready.txt. A failure in between leaves
            // no pointer to a package whose proof is incomplete.
            Files.writeString(downloads.resolve(version + ".manifest.json"), manifest, StandardCharsets.UTF_8);
            Files.writeString(signatureFile(version), signature.trim(), StandardCharsets.US_ASCII);
            Files.writeString(downloads.resolve("ready.txt"), version, StandardCharsets.US_ASCII);
            lastError = null;
        } catch (IOException | RuntimeException e) {
            lastError = "Проверката за обновления не успя: " + e.getMessage();
        }
        return state();
    }

    public State state() {
        String ready = ready();
        // Installing needs a downloaded version, an installed program, and a launcher that manages
        // the services.
        boolean canInstall = ready != null && layout.packaged() && stack.managesServices();
        return new State(layout.version(), available, ready, notes, lastCheck, lastError, canInstall, installing,
                notice);
    }

    /** Версията, изтеглена в downloads/, ако пакетът е там и е по-нова от текущата. */
    public String ready() {
        try {
            Path pointer = downloads.resolve("ready.txt");
            if (!Files.exists(pointer)) {
                return null;
            }
            String v = Files.readString(pointer, StandardCharsets.US_ASCII).trim();
            // The pointer counts only while its zip exists and is newer. For example, ready.txt
            // saying 1.4 on a 1.4 install gives null.
            return Files.exists(downloads.resolve(v + ".zip"))
                    && AppLayout.compare(v, layout.version()) > 0 ? v : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Разопакова изтегления пакет в overlayRoot/[версия], след като провери подписа и хеша.
     * Връща версията или null, ако няма какво да се инсталира.
     */
    public String unpackReady() throws IOException {
        String version = ready();
        if (version == null) {
            return null;
        }

        Path zip = downloads.resolve(version + ".zip");
        String manifestText = Files.readString(downloads.resolve(version + ".manifest.json"), StandardCharsets.UTF_8);
        String signature = Files.exists(signatureFile(version))
                ? Files.readString(signatureFile(version), StandardCharsets.US_ASCII).trim() : null;
        // Without a stored signature nothing is installed. The next check() writes it again if the
        // vendor still offers this version.
        if (signature == null) {
            throw new IOException("Подписът на версия " + version
                    + " не е запазен - взима се отново при следващата проверка.");
        }
        if (!TrustedKeys.verify(TrustedKeys.release(), manifestText, signature)) {
            throw new IOException("Версия " + version + " не е подписана от доставчика - не се инсталира.");
        }
        JsonNode m = Json.MAPPER.readTree(manifestText);
        if (!sha256(zip).equalsIgnoreCase(m.path("sha256").asText())) {
            throw new IOException("Пакетът на версия " + version + " е променен след свалянето.");
        }

        // Вече разопакована версия се ползва, ако проверката ѝ минава.
        Path target = layout.overlayRoot().resolve(version);
        // A directory that fails the check but is readable falls through and is unpacked again. An
        // unreadable one throws, so the whole version is not condemned.
        if (Files.isDirectory(target)) {
            OverlayCheck.Finding unpacked = OverlayCheck.check(target, version, TrustedKeys.release());
            if (unpacked.ok()) {
                OverlayCheck.markChecked(layout.overlayRoot(), target);
                return version;
            }
            if (unpacked.unreadable()) {
                throw new IOException("Версия " + version + " не можа да се провери сега (" + unpacked.problem()
                        + ") - опитва се пак по-късно.");
            }
        }

        // Разопакова се във временна папка и се премества атомарно, след като мине проверката.
        Path temp = layout.overlayRoot().resolve(version + ".unpacking");
        // This removes a leftover temp folder from an unpack that was interrupted earlier.
        BackupAgent.deleteTree(temp);
        Files.createDirectories(temp);
        unzip(zip, temp);
        // manifest.json and manifest.sig are not among the names unpacks() allows. These copies
        // therefore always come from the verified manifest, never from the package.
        Files.writeString(temp.resolve("manifest.json"), manifestText, StandardCharsets.UTF_8);
        Files.writeString(temp.resolve("manifest.sig"), signature, StandardCharsets.US_ASCII);

        OverlayCheck.Finding finding = OverlayCheck.check(temp, version, TrustedKeys.release());
        if (!finding.ok()) {
            BackupAgent.deleteTree(temp);
            // Нечетима проверка не прави версията неуспешна - опитва се пак по-късно.
            if (finding.unreadable()) {
                throw new IOException("Версия " + version + " не можа да се провери сега (" + finding.problem()
                        + ") - опитва се пак по-късно.");
            }
            markFailed(version, finding.problem());
            throw new IOException("Версия " + version
                    + " не съвпада с подписания си списък на файловете: " + finding.problem());
        }

        // The target is cleared first, so the atomic move does not meet an existing directory.
        BackupAgent.deleteTree(target);
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        OverlayCheck.markChecked(layout.overlayRoot(), target);
        return version;
    }

    /** Инсталира изтеглената версия веднага и при нужда рестартира услугите около смяната. */
    public synchronized void installNow() throws Exception {
        if (!layout.packaged() || !stack.managesServices()) {
            throw new IllegalStateException("Обновленията се инсталират само в инсталирана програма, пусната от лаунчера.");
        }
        installing = true;
        // The pointers are captured before anything switches. They are the rollback targets if the
        // restart fails.
        String previousServices = layout.pointed("current.txt").orElse(null);
        String previousDesktop = layout.pointed("desktop.txt").orElse(null);
        try {
            String version;
            boolean services;
            boolean core;
            // Разопаковането и проверката вървят с нисък приоритет.
            Thread self = Thread.currentThread();
            int priority = self.getPriority();
            // The old priority is restored in finally, even when unpacking throws.
            self.setPriority(Thread.MIN_PRIORITY);
            try {
                version = unpackReady();
                if (version == null) {
                    throw new IllegalStateException("Няма свалено обновление за инсталиране.");
                }

                Path dir = layout.overlayRoot().resolve(version);
                List<String> keys = TrustedKeys.release();
                services = ReleaseDiff.servicesChange(layout, dir, keys);
                core = ReleaseDiff.coreChanges(dir, runningCore(), keys);
            } finally {
                self.setPriority(priority);
            }
            if (services) {
                stack.prepare(version);
                try {
                    stack.restartAround(() -> layout.use(version));
                    lastError = null;
                } catch (Exception failed) {
                    // Неуспешната версия се маркира и касата се връща на предишните посочени версии.
                    markFailed(version, failed.getMessage());
                    // Both the services pointer and the desktop pointer are restored. The original
                    // failure is then rethrown to the caller.
                    stack.restartAround(() -> {
                        layout.useServices(previousServices);
                        layout.useDesktop(previousDesktop);
                    });
                    lastError = "Версия " + version
                            + " не тръгна и касата е върната на предишната: " + failed.getMessage();
                    throw failed;
                }
            } else {
                layout.use(version);
                lastError = null;
            }

            // The core changes only after the services and desktop are on the new version.
            if (core) {
                layout.useCore(version);
                if (stack.canHandOver()) {
                    stack.handOverToNewCore();
                } else {
                    notice = "Новият лаунчер на версия " + version
                            + " се включва при следващото пускане на компютъра.";
                }
            }
        } finally {
            installing = false;
        }
    }

    /**
     * При стартиране разопакова изтеглената версия, посочва я и записва опита, за да може
     * да се върне при неуспех. Извън инсталирана програма връща null.
     */
    public String installAtStartup() {
        if (!layout.packaged()) {
            return null;
        }
        try {
            String version = unpackReady();
            if (version == null) {
                // Няма нова версия - продължава незавършен опит от предишно стартиране, ако има.
                return resumeStartupSwitch();
            }
            Path dir = layout.overlayRoot().resolve(version);
            boolean core = ReleaseDiff.coreChanges(dir, runningCore(), TrustedKeys.release());
            // При незавършен опит предишните версии са неговите, а не току-що посочените.
            StartupSwitch unfinished = unfinishedSwitch();
            // If an earlier attempt is unfinished, its previous versions are kept. The pointers at
            // this moment already name the unproven version. The count starts at 1 because this
            // startup is the first try.
            StartupSwitch started = unfinished != null
                    ? new StartupSwitch(version, unfinished.previousServices(), unfinished.previousDesktop(),
                            core, 1)
                    : new StartupSwitch(version, layout.pointed("current.txt").orElse(null),
                            layout.pointed("desktop.txt").orElse(null), core, 1);
            // The record is written before the pointers move. A crash right after the switch then
            // still leaves the previous versions on disk for the rollback.
            started.write(startupSwitchFile());
            layout.use(version);
            startupSwitch = started;
            return version;
        } catch (IOException e) {
            lastError = "Обновлението не можа да се разопакова: " + e.getMessage();
            return null;
        }
    }

    /** Дали текущият опит при стартиране сменя и ядрото. */
    public boolean coreSwitchPending() {
        // The volatile field is read once so the null test and core() see the same record.
        StartupSwitch now = startupSwitch;
        return now != null && now.core();
    }

    /** Текущият опит за превключване при стартиране. */
    private volatile StartupSwitch startupSwitch;

    private final Object switchFileLock = new Object();

    /**
     * Записан опит за превключване при стартиране: новата версия, предишните посочени версии,
     * дали се сменя ядрото и колко стартирания е имал.
     */
    record StartupSwitch(
            String version,
            String previousServices,
            String previousDesktop,
            boolean core,
            int attempts) {

        void write(Path file) throws IOException {
            AppLayout.writeAtomically(file,
                    "version=" + version
                            + "\nservices=" + nullToEmpty(previousServices)
                            + "\ndesktop=" + nullToEmpty(previousDesktop)
                            + "\ncore=" + core
                            + "\nattempts=" + attempts + "\n");
        }

        static StartupSwitch read(Path file) throws IOException {
            Properties values = new Properties();
            try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                values.load(in);
            }
            // A record with a blank version reads as absent, and unfinishedSwitch then deletes it.
            String version = values.getProperty("version", "").strip();
            if (version.isEmpty()) {
                return null;
            }
            int attempts;
            try {
                // A missing count reads as 1.
                attempts = Integer.parseInt(values.getProperty("attempts", "1").strip());
            } catch (NumberFormatException e) {
                // Повреден брой се приема за изчерпан.
                attempts = STARTUP_ATTEMPTS;
            }
            return new StartupSwitch(version,
                    emptyToNull(values.getProperty("services")),
                    emptyToNull(values.getProperty("desktop")),
                    Boolean.parseBoolean(values.getProperty("core", "false").strip()),
                    attempts);
        }

        private static String nullToEmpty(String value) {
            return value == null ? "" : value;
        }

        private static String emptyToNull(String value) {
            return value == null || value.isBlank() ? null : value.strip();
        }
    }

    public static final String STARTUP_SWITCH = "startup-switch.txt";

    /** Колко стартирания получава нова версия, преди да се обяви за неуспешна. */
    static final int STARTUP_ATTEMPTS = 2;

    private Path startupSwitchFile() {
        return layout.overlayRoot().resolve(STARTUP_SWITCH);
    }

    /** Незавършеният опит от предишно стартиране, ако посочената версия още е неговата; иначе файлът се изтрива. */
    private StartupSwitch unfinishedSwitch() throws IOException {
        Path file = startupSwitchFile();
        if (!Files.isRegularFile(file)) {
            return null;
        }
        StartupSwitch earlier = StartupSwitch.read(file);
        // If current.txt no longer names the recorded version, the record describes nothing that
        // is running. It is removed so it cannot roll back a later choice.
        if (earlier == null || !layout.pointed("current.txt").equals(Optional.of(earlier.version()))) {
            Files.deleteIfExists(file);
            return null;
        }
        return earlier;
    }

    /** Продължава незавършен опит или го обявява за неуспешен след STARTUP_ATTEMPTS стартирания. */
    private String resumeStartupSwitch() throws IOException {
        StartupSwitch earlier = unfinishedSwitch();
        if (earlier == null) {
            return null;
        }
        Path file = startupSwitchFile();
        // A version gets two startups before it is declared failed. The install startup writes
        // attempts=1, the next startup raises it to 2, and the third startup finds 2 and rolls
        // back.
        if (earlier.attempts() >= STARTUP_ATTEMPTS) {
            // The attempt is set first so startupFailed finds its previous versions.
            startupSwitch = earlier;
            startupFailed(earlier.version(),
                    "не стигна до „всички услуги работят“ в " + earlier.attempts() + " пускания");
            return null;
        }
        StartupSwitch again = new StartupSwitch(earlier.version(), earlier.previousServices(),
                earlier.previousDesktop(), earlier.core(), earlier.attempts() + 1);
        again.write(file);
        startupSwitch = again;
        return again.version();
    }

    /** Маркира версията като неуспешна и връща предишните посочени версии. */
    public void startupFailed(String version, String reason) throws IOException {
        StartupSwitch tried = startupSwitch;
        startupSwitch = null;
        markFailed(version, reason);
        if (tried != null && tried.version().equals(version)) {
            layout.useServices(tried.previousServices());
            layout.useDesktop(tried.previousDesktop());
        } else {
            // Няма записани предишни версии - връща се към инсталираната.
            layout.use(null);
        }
        // The lock keeps this deletion from interleaving with stoppedInOrder and
        // afterStartupServicesUp rewriting the same file.
        synchronized (switchFileLock) {
            Files.deleteIfExists(startupSwitchFile());
        }
    }

    /** При подредено спиране текущото стартиране не се брои като опит. */
    public void stoppedInOrder() {
        StartupSwitch tried = startupSwitch;
        if (tried == null) {
            return;
        }
        synchronized (switchFileLock) {
            Path file = startupSwitchFile();
            try {
                if (Files.isRegularFile(file)) {
                    // This takes back the count for the current run. For example, 2 becomes 1, and
                    // 1 becomes 0, which the next resume raises back to 1. The file is touched
                    // only if it still exists, because a proven attempt has already deleted it.
                    new StartupSwitch(tried.version(), tried.previousServices(), tried.previousDesktop(),
                            tried.core(), tried.attempts() - 1).write(file);
                }
            } catch (IOException e) {
            }
        }
    }

    boolean afterStartupServicesUp() {
        return afterStartupServicesUp(layout.version());
    }

    /**
     * Приключва опита, след като услугите са тръгнали, и при смяна на ядрото го включва.
     *
     * @param servicesRun версията, на която услугите работят сега
     * @return true, ако управлението е предадено на новото ядро
     */
    public boolean afterStartupServicesUp(String servicesRun) {
        // The field is read and cleared together, so a second call cannot finish or hand over the
        // same attempt twice.
        StartupSwitch tried = startupSwitch;
        startupSwitch = null;
        StartupSwitch proven;
        synchronized (switchFileLock) {
            try {
                proven = tried != null ? tried : unfinishedSwitch();
            } catch (IOException | RuntimeException e) {
                return false;
            }
            // Услугите работят на друга версия - опитът не е доказан.
            if (proven != null && !proven.version().equals(servicesRun)) {
                return false;
            }
            try {
                Files.deleteIfExists(startupSwitchFile());
            } catch (IOException e) {
            }
        }
        // The core is switched only after the services were proven on the new version.
        if (proven != null && proven.core()) {
            try {
                layout.useCore(proven.version());
            } catch (IOException e) {
                lastError = "Новият лаунчер на версия " + proven.version()
                        + " не можа да се включи: " + e.getMessage();
                return false;
            }
            if (stack.canHandOver()) {
                stack.handOverToNewCore();
                return true;
            }
            notice = "Новият лаунчер на версия " + proven.version()
                    + " се включва при следващото пускане на компютъра.";
            return false;
        }
        return false;
    }

    /** Jar-ът на ядрото, с което тече този процес, или null. */
    static Path runningCore() {
        // A blank or unset property gives null, which is then passed on as the running core.
        String jar = System.getProperty("launcher.core.jar", "");
        return jar.isBlank() ? null : Path.of(jar);
    }

    /** Съобщение за потребителя след инсталиране. */
    public String notice() {
        return notice;
    }

    private Path signatureFile(String version) {
        return downloads.resolve(version + ".manifest.sig");
    }

    /** Записва, че версията не тръгна, за да не се сваля отново, и отменя готовия пакет. */
    public void markFailed(String version, String reason) {
        try {
            Files.createDirectories(downloads);
            // The file holds a timestamp and the reason, or nothing after the timestamp when the
            // reason is null. Its existence stops check() from downloading the version again.
            Files.writeString(failedMarker(version),
                    Instant.now() + " " + (reason == null ? "" : reason), StandardCharsets.UTF_8);
            // Removing ready.txt makes ready() return null for this version.
            Files.deleteIfExists(downloads.resolve("ready.txt"));
        } catch (IOException ignored) {
        }
        lastError = "Версия " + version
                + " не тръгна и касата работи с предишната: " + reason;
    }

    private Path failedMarker(String version) {
        return downloads.resolve("failed-" + version + ".txt");
    }

    /** Разопакова само разрешените записи и нищо извън целевата папка. */
    public static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');

                if (entry.isDirectory() || !unpacks(name)) {
                    continue;
                }

                // This is a second guard. After normalisation the path must still lie inside the
                // target folder.
                Path target = into.resolve(name).normalize();
                if (!target.startsWith(into)) {
                    continue;
                }
                // Directory entries are skipped, so parent folders are created here.
                Files.createDirectories(target.getParent());
                // The copy reads only the current entry. If an entry appears twice, the later one
                // overwrites the earlier.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The buffer is 1 << 16 = 65536 bytes per read.
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            // The result is 64 lowercase hex characters, two for each of the 32 digest bytes.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
