package bg.market.launcher.agent;

import bg.market.launcher.agent.update.DiskGuard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup orchestration on the customer machine.
 * Dump each database, encrypt with the recovery code, keep a small local set and upload
 * the newest to the vendor server — only when the cloud backup feature is licensed. The
 * restore side checks first and stops the software around a real restore (StackControl).
 */
public final class BackupAgent {

    /** Backup on disk, whether or not it already reached the server. */
    public record LocalBackup(String file, Instant createdAt, long bytes, boolean uploaded) {}

    /** For the software UI: plan and current state. */
    public record State(boolean enabled, int hour, boolean running, String phase,
            Instant lastOk, String lastError, String uploadError, java.util.List<LocalBackup> local,
            boolean canRestore, String serverUsage) {}

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Backup times and the plan hour are taken in the venue's own timezone. */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    /** The note a version update leaves on the backup made before it. */
    public static final String UPDATE_COPY_NOTE = "преди обновление";
    /** The note a restore leaves on the safety copy it makes first. */
    public static final String RESTORE_SAFETY_NOTE = "преди възстановяване";
    /** How many copies made before an update retention keeps. */
    static final int UPDATE_COPIES_KEEP = 2;
    /** The note sits next to the archive instead of inside it: the archive stays verbatim. */
    static final String NOTE_SUFFIX = ".note";
    /** Marker in the backup directory that says when the last restore began. */
    static final String LAST_RESTORE_FILE = "last-restore.txt";
    /** How long a restore waits for a running backup to finish. */
    static final Duration RESTORE_WAIT = Duration.ofMinutes(30);

    private final AgentSettings settings;
    private final LicenseAgent license;
    private final VendorClient client;
    private final PgTools pg;
    /** Where archives live on disk. */
    private final Path dir;
    /** Where the recovery code lives. */
    private final Path keyFile;
    /** The release the customer is on. Stamped into every archive, evaluated per backup. */
    private final Supplier<String> version;
    private final StackControl stack;

    /**
     * Is an automatically made backup kept out of retention?
     *
     * Until it is set, nothing is kept.
     */
    private volatile Predicate<Path> kept = file -> false;

    /**
     * One worker thread keeps background jobs in order. As a daemon thread it does not hold the
     * JVM open on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agent-backup");
        t.setDaemon(true);
        return t;
    });
    /**
     * This flag is shared by backup, upload retry and both restore paths. Whoever sets it must
     * clear it in a finally block.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    private volatile String phase;
    private volatile String lastError;
    private volatile String uploadError;
    private volatile String serverUsage;
    /**
     * The settings package that travels with every copy.
     *
     * Null means there is none and an archive is written without one.
     */
    private volatile SettingsPackage settingsPackage;

    public BackupAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
            PgTools pg, Path dir, Path keyFile, String version, StackControl stack) {
        this(settings, license, client, pg, dir, keyFile, () -> version, stack);
    }

    public BackupAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
            PgTools pg, Path dir, Path keyFile, Supplier<String> version, StackControl stack) {
        this.settings = settings;
        this.license = license;
        this.client = client;
        this.pg = pg;
        this.dir = dir;
        this.keyFile = keyFile;
        this.version = version;
        this.stack = stack;
    }

    /** The agent generates a fresh recovery code on first use. */
    public synchronized String recoveryCode() throws IOException {
        if (!Files.exists(keyFile)) {
            Files.createDirectories(keyFile.getParent());
            // Stored with a line separator. The read below trims it off.
            Files.writeString(keyFile, BackupCrypto.newRecoveryCode() + System.lineSeparator(), StandardCharsets.US_ASCII);
        }
        return Files.readString(keyFile, StandardCharsets.US_ASCII).trim();
    }

    /** Storing a recovery code, grouped the same way the software shows it to the customer. */
    public synchronized void setRecoveryCode(String code) throws IOException {
        // The code is checked before the file is touched, so a bad code leaves the stored one in
        // place.
        BackupCrypto.keyFromCode(code); // will throw if the code is wrong
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, BackupCrypto.group(BackupCrypto.normalize(code)) + System.lineSeparator(),
                StandardCharsets.US_ASCII);
    }

    /** An on-demand backup — asynchronously, unless one is already running. */
    public boolean runNow(String note) {
        // One flag covers backups, upload retries and restores, so only one of them ever runs at a
        // time.
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        worker.submit(() -> {
            // The phase is cleared along with the flag, so the UI never shows a stale step.
            try { make(note); } finally { running.set(false); phase = null; }
        });
        return true;
    }

    /**
     * A backup made on the calling thread, after waiting up to {@code wait} for a running one.
     *
     * @return the archive, or null if the wait ran out, was interrupted or the backup failed
     */
    public Path makeWhenFree(String note, Duration wait) {
        long until = System.nanoTime() + wait.toNanos();
        // Polls once a second. The archive is made on the calling thread, not on the worker.
        while (!running.compareAndSet(false, true)) {
            if (System.nanoTime() > until) {
                return null;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        try {
            return make(note);
        } finally {
            running.set(false);
            phase = null;
        }
    }

    /** The daily backup plan and retrying a failed upload. */
    public void tick() {
        // This is only a quick check. The flag is actually claimed in runNow, which returns false
        // if another job won the race.
        if (!settings.backupEnabled() || running.get()) {
            return;
        }
        // The latest backup time comes from file modification times, not from the stamp in the
        // name.
        Instant last = local().stream().map(LocalBackup::createdAt)
                .max(Comparator.naturalOrder()).orElse(null);
        if (due(LocalDateTime.now(SOFIA), settings.backupHour(), last)) {
            runNow("ночен");
        } else if (license.state().has("BACKUP")) {
            // a backup that has not reached the server yet is uploaded again
            local().stream().filter(b -> !b.uploaded()).findFirst().ifPresent(b -> {
                // The flag may have been taken since the check above; in that case this tick does
                // not retry.
                if (running.compareAndSet(false, true)) {
                    worker.submit(() -> {
                        try {
                            upload(dir.resolve(b.file()), "повторно изпращане");
                        } finally {
                            running.set(false);
                            phase = null;
                        }
                    });
                }
            });
        }
    }

    /** Whether the scheduled backup is due at the given moment. */
    public boolean due(Instant now) {
        if (!settings.backupEnabled()) {
            return false;
        }
        Instant last = local().stream().map(LocalBackup::createdAt)
                .max(Comparator.naturalOrder()).orElse(null);
        return due(LocalDateTime.ofInstant(now, SOFIA), settings.backupHour(), last);
    }

    public boolean running() {
        return running.get();
    }

    /** Which automatically made backups must survive retention. */
    public void keep(Predicate<Path> keep) {
        // Passing null goes back to keeping nothing.
        this.kept = keep == null ? file -> false : keep;
    }

    /**
     * Is a nightly backup due? It is when no backup has been made since the latest
     * scheduled hour.
     */
    static boolean due(LocalDateTime now, int hour, Instant last) {
        if (last == null) {
            return true;
        }
        // Worked example with hour 3: at 01:30 the scheduled time 03:00 today is still ahead, so
        // yesterday's 03:00 counts. At 05:00 it is today's 03:00. The backup is due if the last
        // one is older than that time.
        LocalDateTime scheduled = now.withHour(hour).withMinute(0).withSecond(0).withNano(0);
        if (now.isBefore(scheduled)) {
            scheduled = scheduled.minusDays(1);
        }
        return last.isBefore(scheduled.atZone(SOFIA).toInstant());
    }

    /** One backup: dump → encrypt → register locally → try to upload. */
    public Path make(String note) {
        Path work = dir.resolve("work-" + System.nanoTime());
        try {
            if (!pg.available()) {
                throw new IOException("Няма pg_dump на тази машина.");
            }
            Files.createDirectories(work);
            String stamp = LocalDateTime.now(SOFIA).format(STAMP);
            for (String db : PgTools.DATABASES) {
                phase = "архив на " + db;
                pg.dump(db, work.resolve(db + ".dump"));
            }

            phase = "криптиране";
            ObjectNode description = Json.MAPPER.createObjectNode();
            description.put("program", "Market Management System");
            description.put("createdAt", Instant.now().toString());
            description.put("installationId", settings.installationId());
            description.put("version", version.get());
            description.put("note", note);
            description.putPOJO("databases", PgTools.DATABASES);

            Path target = dir.resolve(stamp + ".mmsbak");
            Path part = dir.resolve(stamp + ".mmsbak.part");
            // On a first backup, recoveryCode() creates the code, so the archive is always
            // encrypted with the stored code.
            byte[] key = BackupCrypto.keyFromCode(recoveryCode());

            // The zip streams into encryption through a pipe: only 256 KB in memory.
            ExecutorService zipper = Executors.newSingleThreadExecutor();
            // Zipping and encryption must run on separate threads. With piped streams on one
            // thread, the writer would block on a full 256 KB buffer that nobody reads.
            try (OutputStream out = Files.newOutputStream(part);
                 PipedInputStream pipeIn = new PipedInputStream(256 * 1024);
                 PipedOutputStream pipeOut = new PipedOutputStream(pipeIn)) {
                Future<?> zipping = zipper.submit(() -> {
                    try (ZipOutputStream zip = new ZipOutputStream(pipeOut)) {
                        // Level 1 is the fastest compression, since the archive is encrypted
                        // afterwards anyway.
                        zip.setLevel(1);
                        // Settings travel in the archive when a package is set.
                        writeArchive(zip, Json.MAPPER.writerWithDefaultPrettyPrinter()
                                .writeValueAsBytes(description), work, settingsPackage);
                    }
                    return null;
                });
                BackupCrypto.encrypt(pipeIn, out, key);
                // The encryption above ends when the zip side closes the pipe. get() rethrows a
                // zipping failure, so the .part file is never moved into place.
                zipping.get(); // if zipping fails, the backup is not ready
            } catch (Exception e) {
                Files.deleteIfExists(part);
                throw e;
            } finally {
                // shutdownNow also interrupts the zip thread if it is still blocked writing into
                // the pipe after the encryption has stopped reading.
                zipper.shutdownNow();
            }
            // The archive is written as .part and moved in one step. local() only lists *.mmsbak,
            // so a half-written archive never shows up or gets uploaded.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The note sits next to the archive and not inside it.
            Files.writeString(target.resolveSibling(target.getFileName() + NOTE_SUFFIX), note == null ? "" : note,
                    StandardCharsets.UTF_8);
            lastError = null;
            prune();

            if (license.state().has("BACKUP")) {
                upload(target, note);
            } else {
                // Without the BACKUP license the copy stays local only, and the reason shows as
                // the upload error.
                uploadError = "Архивът остана само на тази каса - лицензът не включва архиви на сървъра.";
            }
            return target;
        } catch (Exception e) {
            // A failed backup returns null and leaves the reason here. restoreFile relies on both.
            lastError = e.getMessage();
            return null;
        } finally {
            // The work folder with the plain dumps is removed on success and on failure alike.
            deleteTree(work);
        }
    }

    /**
     * Writing an archive: description, database dumps, and - when they are set - settings.
     *
     * @param base the directory holding {@code <db>.dump} for each item from
     *             {@link PgTools#DATABASES}.
     */
    static void writeArchive(ZipOutputStream zip, byte[] description, Path base, SettingsPackage settings)
            throws IOException {
        zip.putNextEntry(new ZipEntry("backup.json"));
        zip.write(description);
        zip.closeEntry();

        // A missing dump makes Files.copy throw, so the archive is not finished.
        for (String db : PgTools.DATABASES) {
            zip.putNextEntry(new ZipEntry(db + ".dump"));
            Files.copy(base.resolve(db + ".dump"), zip);
            zip.closeEntry();
        }
        writeSettings(zip, settings);
    }

    /** The same archive, with the dumps held in memory. */
    static void writeArchive(ZipOutputStream zip, byte[] description,
            Map<String, byte[]> dumps, SettingsPackage settings) throws IOException {
        zip.putNextEntry(new ZipEntry("backup.json"));
        zip.write(description);
        zip.closeEntry();

        for (Map.Entry<String, byte[]> dump : dumps.entrySet()) {
            zip.putNextEntry(new ZipEntry(dump.getKey() + ".dump"));
            zip.write(dump.getValue());
            zip.closeEntry();
        }
        writeSettings(zip, settings);
    }

    /**
     * Settings after the database dumps. If they cannot be written, the archive is made
     * without them.
     */
    private static void writeSettings(ZipOutputStream zip, SettingsPackage settings) throws IOException {
        if (settings == null) {
            return;
        }
        // Settings are staged in memory first, so a failure leaves no half-written entries
        // in the archive.
        ByteArrayOutputStream staged = new ByteArrayOutputStream();
        // Closing the inner zip writes its directory, which is needed before it can be read back
        // below.
        try (ZipOutputStream part = new ZipOutputStream(staged)) {
            settings.writeInto(part);
        } catch (IOException | RuntimeException e) {
            // only the exception type is logged
            System.out.println("[agent] Настройките не влязоха в архива: "
                    + e.getClass().getSimpleName());
            return;
        }
        // Staged entries are copied under their own names. A fresh ZipEntry lets the outer zip
        // work out size and checksum itself.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(staged.toByteArray()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(zip);
                zip.closeEntry();
            }
        }
    }

    private void upload(Path file, String note) {
        phase = "изпращане към сървъра";
        try {
            String sha;
            // The checksum is taken over the encrypted file as stored, which is exactly what is
            // uploaded.
            try (InputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
                in.transferTo(OutputStream.nullOutputStream());
                sha = HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
            }
            // The note can be Bulgarian: headers are ASCII, so the client URL-encodes it.
            client.putFile("/v1/backups", file, Map.of(
                    "X-Backup-Sha256", sha,
                    "X-Backup-Note", VendorClient.urlEncode(note == null ? "" : note)));
            // Marking on disk survives restart: the list shows what reached the server.
            Files.writeString(file.resolveSibling(file.getFileName() + ".uploaded"), Instant.now().toString(),
                    StandardCharsets.US_ASCII);
            uploadError = null;
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            uploadError = "Архивът е на касата, но не стигна до сървъра: " + e.getMessage();
        }
    }

    /** Only the newest archives on disk. */
    void prune() throws IOException {
        // local() is sorted newest first, so each counter is the copy's rank within its group.
        // With backupKeepLocal 3, the fourth regular copy and older ones are deleted, along with
        // their .uploaded and note files. Safety copies made before a restore count as regular
        // ones.
        int regular = 0;
        int forUpdates = 0;
        for (LocalBackup backup : local()) {
            // A restore download has no stamp in its name and is no copy of ours.
            if (startedAt(backup.file()) == null) continue;
            // noteOf strips the note, so surrounding whitespace does not change the group.
            boolean updateCopy = UPDATE_COPY_NOTE.equals(noteOf(backup.file()));
            int i;
            if (updateCopy) {
                i = forUpdates++;
            } else {
                i = regular++;
            }
            if (i < (updateCopy ? UPDATE_COPIES_KEEP : settings.backupKeepLocal())
                    // A copy behind a pending update is still what the update may cost.
                    || keptForUpdate(dir.resolve(backup.file()))) {
                continue;
            }
            Files.deleteIfExists(dir.resolve(backup.file()));
            Files.deleteIfExists(dir.resolve(backup.file() + ".uploaded"));
            Files.deleteIfExists(dir.resolve(backup.file() + NOTE_SUFFIX));
        }
    }

    public String noteOf(String fileName) {
        Path note = dir.resolve(fileName + NOTE_SUFFIX);
        try {
            return Files.isRegularFile(note) ? Files.readString(note, StandardCharsets.UTF_8).strip() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * When a restore last began: null if never, {@link Instant#MAX} if the marker cannot be read.
     */
    public Instant lastRestoreAt() {
        Path file = dir.resolve(LAST_RESTORE_FILE);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return Instant.parse(Files.readString(file, StandardCharsets.US_ASCII).strip());
        } catch (IOException | RuntimeException e) {
            // A point in the future, so every copy counts as made before the restore.
            return Instant.MAX;
        }
    }

    private void markRestore() throws IOException {
        Files.createDirectories(dir);
        Path file = dir.resolve(LAST_RESTORE_FILE);
        Path temp = dir.resolve(LAST_RESTORE_FILE + ".tmp");
        Files.writeString(temp, Instant.now().toString(), StandardCharsets.US_ASCII);
        // Writing to a temp file and moving it atomically means a reader never sees a half-written
        // marker. An unreadable marker reads as Instant.MAX.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private boolean keptForUpdate(Path file) {
        try {
            // An exception from the predicate counts as kept, so a failing check never deletes a
            // copy.
            return kept.test(file);
        } catch (RuntimeException e) {
            // when in doubt, the copy is kept
            return true;
        }
    }

    /** The folder with the archives. */
    public Path dir() {
        return dir;
    }

    public List<LocalBackup> local() {
        List<LocalBackup> list = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return list;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.mmsbak")) {
            for (Path f : files) {
                list.add(new LocalBackup(f.getFileName().toString(), Files.getLastModifiedTime(f).toInstant(),
                        Files.size(f), Files.exists(f.resolveSibling(f.getFileName() + ".uploaded"))));
            }
        } catch (IOException e) {
            return list;
        }
        list.sort(Comparator.comparing(LocalBackup::createdAt).reversed());
        return list;
    }

    /** List the vendor server's backups. */
    public JsonNode remote() throws IOException {
        JsonNode list = client.getJson("/v1/backups");
        if (list != null) {
            long used = list.path("usedBytes").asLong();
            // Usage under a megabyte is shown as "под 1" instead of 0.
            serverUsage = (used > 0 && used < DiskGuard.MB ? "под 1" : String.valueOf(used / DiskGuard.MB))
                    + " от " + (list.path("quotaBytes").asLong() / DiskGuard.MB) + " MB";
        }
        return list;
    }

    public State state() {
        var local = local();
        return new State(settings.backupEnabled(), settings.backupHour(), running.get(), phase,
                local.isEmpty() ? null : local.get(0).createdAt(), lastError, uploadError, local,
                stack.managesServices(), serverUsage);
    }

    /**
     * A restore from the server: the archive is downloaded, decrypted and checked first,
     * then the databases are restored around a restart of the services.
     */
    public void restoreFromServer(String id, String code) throws Exception {
        // Only letters, digits and hyphens of the id go into the file name.
        Path file = dir.resolve("restore-" + id.replaceAll("[^A-Za-z0-9-]", "") + ".mmsbak");
        phase = "сваляне на архива";
        client.download("/v1/backups/" + id, file);
        try {
            restoreFile(file, code);
        } finally {
            // The downloaded archive is removed whether or not the restore succeeded.
            Files.deleteIfExists(file);
        }
    }

    /** The same restore from a backup on the local disk. */
    public void restoreLocal(String fileName, String code) throws Exception {
        // A name that normalizes to a path outside the backup folder, such as one with "..", is
        // rejected.
        Path file = dir.resolve(fileName).normalize();
        if (!file.startsWith(dir) || !Files.exists(file)) {
            throw new IOException("Няма такъв архив на касата.");
        }
        restoreFile(file, code);
    }

    void restoreFile(Path file, String code) throws Exception {
        if (!stack.managesServices()) {
            throw new IllegalStateException(
                    "Възстановяването спира всички услуги - прави се само когато касата е пусната от лаунчера.");
        }
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("В момента се прави архив - опитай след малко.");
        }
        Path work = dir.resolve("restore-work-" + System.nanoTime());
        try {
            unpackChecked(file, code, work);

            // A full copy of the current state comes first; without it the restore stops.
            phase = "архив на сегашното състояние (за всеки случай)";
            // This calls make directly rather than makeWhenFree: this thread already holds the
            // running flag, and makeWhenFree would only wait it out and return null. make never
            // touches the flag itself.
            if (make(RESTORE_SAFETY_NOTE) == null) {
                throw new IOException("Архивът на сегашното състояние не успя ("
                        + lastError + ") - възстановяването е спряно, нищо не е променено.");
            }

            phase = "възстановяване на базите";
            // Every dump is checked before the services are stopped, so a damaged archive fails
            // while the live data is still untouched.
            checkAll(work);
            // The marker is written before the restore, so a restore that breaks halfway still
            // leaves its start time. It is written again afterwards, so the time is refreshed once
            // all databases are back.
            stack.restartAround(() -> {
                markRestore();
                restoreAll(work);
                markRestore();
            });
            // The code is stored only after a successful restore.
            setRecoveryCode(code);
            // Settings from the archive are handed over to the program.
            keepSettings(work);
            lastError = null;
        } catch (Exception e) {
            lastError = "Възстановяването не успя: " + e.getMessage();
            throw e;
        } finally {
            running.set(false);
            phase = null;
            deleteTree(work);
        }
    }

    /** Hands the restored settings to the settings package, if there is one. */
    private void keepSettings(Path work) {
        SettingsPackage held = settingsPackage;
        if (held == null) {
            return;
        }
        try {
            held.keepRestored(work);
        } catch (IOException | RuntimeException e) {
            // only the exception type is logged
            System.out.println("[agent] Настройките от архива не се запазиха за програмата: "
                    + e.getClass().getSimpleName());
        }
    }

    /** The settings package that travels with every copy. */
    public void settingsPackage(SettingsPackage settingsPackage) {
        this.settingsPackage = settingsPackage;
    }

    private void checkAll(Path work) throws IOException {
        for (String db : PgTools.DATABASES) {
            phase = "проверка на архива на " + db;
            pg.check(db, work.resolve(db + ".dump"));
        }
    }

    private void restoreAll(Path work) throws IOException {
        for (String db : PgTools.DATABASES) {
            phase = "възстановяване на " + db;
            pg.restore(db, work.resolve(db + ".dump"));
        }
    }

    /** Unpacking a backup file: decrypt → unzip → correct program? → all dumps present? */
    private void unpackChecked(Path file, String code, Path work) throws Exception {
        phase = "разкриптиране";
        byte[] key = BackupCrypto.keyFromCode(code);
        Files.createDirectories(work);
        Path zip = work.resolve("backup.zip");
        try (InputStream in = Files.newInputStream(file); OutputStream out = Files.newOutputStream(zip)) {
            BackupCrypto.decrypt(in, out, key); // a wrong code fails here
        }
        unzip(zip, work);
        JsonNode description = Json.MAPPER.readTree(work.resolve("backup.json").toFile());
        // The name must match the one make writes into backup.json.
        if (!"Market Management System".equals(description.path("program").asText())) {
            throw new IOException("Това не е архив на тази програма.");
        }
        for (String db : PgTools.DATABASES) {
            if (!Files.exists(work.resolve(db + ".dump"))) {
                throw new IOException("В архива липсва " + db + ".");
            }
        }
    }

    /**
     * Restores a local copy with the stored recovery code, without stopping the services;
     * waits up to {@link #RESTORE_WAIT} for a running backup.
     */
    public void restoreStopped(Path file) throws Exception {
        // Both paths are made absolute and normalized because the caller passes a full path, not a
        // name in the folder.
        if (!Files.isRegularFile(file)
                || !file.toAbsolutePath().normalize().startsWith(dir.toAbsolutePath().normalize())) {
            throw new IOException("Няма такъв архив на касата: " + file.getFileName());
        }
        // Waits up to RESTORE_WAIT, 30 minutes, polling every 200 ms.
        if (!claim(RESTORE_WAIT)) {
            throw new IllegalStateException("В момента се прави архив - копието не се връща.");
        }
        Path work = dir.resolve("restore-work-" + System.nanoTime());
        try {
            unpackChecked(file, recoveryCode(), work);
            checkAll(work);
            markRestore();
            restoreAll(work);
            markRestore();
            lastError = null;
        } catch (Exception e) {
            lastError = "Връщането на копието отпреди обновлението не успя: " + e.getMessage();
            throw e;
        } finally {
            running.set(false);
            phase = null;
            deleteTree(work);
        }
    }

    /** Waits up to {@code max} to take the running flag. */
    boolean claim(Duration max) {
        long until = System.nanoTime() + max.toNanos();
        while (!running.compareAndSet(false, true)) {
            // Comparing the difference against zero stays correct even if System.nanoTime wraps
            // around.
            if (System.nanoTime() - until >= 0) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * When an archive was made, read from its file name.
     *
     * @return the moment the archive was made, null if the name is not a backup stamp
     */
    public static Instant startedAt(String fileName) {
        // Only names exactly of the form "8 digits - 6 digits .mmsbak" qualify. Restore downloads
        // and .part files return null.
        if (fileName == null || !fileName.matches("\\d{8}-\\d{6}\\.mmsbak")) {
            return null; // not a stamped archive name — no guessing
        }
        try {
            // The first 15 characters are the yyyyMMdd-HHmmss stamp. A digit string that is not a
            // real date, such as month 13, fails here and gives null.
            return LocalDateTime.parse(fileName.substring(0, 15), STAMP).atZone(SOFIA).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = into.resolve(entry.getName()).normalize();
                // Entries that resolve outside the target folder are skipped, as are directory
                // entries. Parent folders are created as needed.
                if (target.startsWith(into) && !entry.isDirectory()) { // защита от zip-slip
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (var walk = Files.walk(path)) {
            // Reverse order visits children before their parent, so folders are already empty when
            // they are deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
