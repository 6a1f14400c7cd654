package bg.market.launcher.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Remembers one answer per device and idempotency key on disk, so a
 *  retried request gets the first answer back instead of running again. */
public final class IdempotencyStore {

    /**
     * IN_FLIGHT is written before a request runs, and DONE once its answer is stored.
     */
    public enum State { IN_FLIGHT, DONE }

    /** Hours a record is kept before purge deletes it. */
    static final int KEEP_HOURS = 26;

    /** Bodies younger than this are never dropped to meet the size cap. */
    static final Duration NEVER_DROP_YOUNGER = Duration.ofHours(24);
    /** Total stored body size purge tries to stay under. */
    static final long DEFAULT_CAP_BYTES = 300L * 1024 * 1024;

    /** One persisted record; the body is gzipped and Base64-encoded. */
    public record Entry(String key, String requestHash, State state,
                        Integer status, String contentType, String bodyGz, Instant at) {}

    /** What begin decided for a request. */
    public sealed interface Begin permits Begin.Run, Begin.Repeat, Begin.Refuse {
        /** Nobody answered for this key yet: the caller runs the request and
         *  reports with finish, forget or giveUp. */
        record Run() implements Begin {}
        /** A stored answer to send again. */
        record Repeat(int status, String contentType, byte[] body) implements Begin {}
        /** Refused with an HTTP status and a code. */
        record Refuse(int status, String code) implements Begin {}
    }

    /**
     * Device ids are 1 to 64 ASCII letters or digits, so they never contain a path separator or a
     * newline.
     */
    private static final Pattern DEVICE = Pattern.compile("^[A-Za-z0-9]{1,64}$");
    /** Handed to waiters when a key is forgotten, so they start anew.
     *  Compared by identity, never by equality. */
    private static final Entry FORGOTTEN =
            new Entry("", "", State.IN_FLIGHT, null, null, null, Instant.EPOCH);

    private final Path dir;
    private final Clock clock;
    private final long capBytes;
    /**
     * Holds one future per device and key while a request runs. complete removes it.
     */
    private final Map<String, CompletableFuture<Entry>> running = new ConcurrentHashMap<>();

    public IdempotencyStore(Path dir, Clock clock) {
        this(dir, clock, DEFAULT_CAP_BYTES);
    }

    /** With a custom size cap. */
    IdempotencyStore(Path dir, Clock clock, long capBytes) {
        this.dir = dir;
        this.clock = clock;
        this.capBytes = capBytes;
    }

    /** Starts a request under a key: lets it run, repeats the stored answer,
     *  or refuses. A request already running under the same key is waited on
     *  for up to waitFor. */
    public Begin begin(String deviceId, String key, String requestHash, Duration waitFor) throws IOException {
        String id = id(deviceId, key);
        CompletableFuture<Entry> mine = new CompletableFuture<>();
        CompletableFuture<Entry> other;
        // The look-up, the disk read and the insert share one lock, so only one caller per key
        // ever gets Run.
        synchronized (this) {
            other = running.get(id);
            if (other == null) {
                Optional<Entry> stored = read(deviceId, key);
                // An IN_FLIGHT record left by a restart or by giveUp lands here and is refused as
                // UNCERTAIN.
                if (stored.isPresent()) return decide(stored.get(), requestHash);
                // Written to disk before Run is returned, so after a crash a retry is refused
                // instead of run twice.
                write(deviceId, new Entry(key, requestHash, State.IN_FLIGHT, null, null, null, clock.instant()));
                running.put(id, mine);
                return new Begin.Run();
            }
        }
        final Entry done;
        try {
            // The wait is outside the lock, so finish and forget can take the lock meanwhile. A
            // timeout or a failed wait gives UNCERTAIN.
            done = other.get(waitFor.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return new Begin.Refuse(409, "UNCERTAIN");
        } catch (Exception noAnswer) {
            return new Begin.Refuse(409, "UNCERTAIN");
        }
        // The other request was forgotten: take the key anew.
        if (done == FORGOTTEN) return begin(deviceId, key, requestHash, waitFor);
        // Given up: the outcome is unknown.
        if (done == null) return new Begin.Refuse(409, "UNCERTAIN");
        return decide(done, requestHash);
    }

    /** Stores the answer and hands it to anyone waiting on the key. */
    public void finish(String deviceId, String key, int status, String contentType, byte[] body) throws IOException {
        final Entry entry;
        synchronized (this) {
            Entry before = read(deviceId, key).orElse(null);
            // The hash comes from the IN_FLIGHT record. If that record is missing, the hash is
            // null, and every later request under the key is refused as KEY_REUSED.
            entry = new Entry(key, before == null ? null : before.requestHash(), State.DONE,
                    status, contentType, gzip(body), clock.instant());
            write(deviceId, entry);
        }
        // Waiters get this same entry and each checks it against its own request hash.
        complete(deviceId, key, entry);
    }

    /** Deletes the record of a failed request; waiters then begin anew. */
    public void forget(String deviceId, String key) throws IOException {
        synchronized (this) {
            Files.deleteIfExists(file(deviceId, key));
        }
        complete(deviceId, key, FORGOTTEN);
    }

    /** Releases waiters with an uncertain refusal. The in-flight record stays
     *  where it is. */
    public void giveUp(String deviceId, String key) {
        // The record stays IN_FLIGHT, so later begins are refused as UNCERTAIN until purge deletes
        // it after 26 hours.
        complete(deviceId, key, null);
    }

    /** Deletes expired and unreadable records, then drops the bodies of the
     *  oldest ones until the total is under the cap. */
    public synchronized void purge() throws IOException {
        if (!Files.isDirectory(dir)) return;
        Instant now = clock.instant();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> devices = Files.newDirectoryStream(dir)) {
            for (Path device : devices) {
                if (!Files.isDirectory(device)) continue;
                try (DirectoryStream<Path> records = Files.newDirectoryStream(device, "*.json")) {
                    records.forEach(files::add);
                }
            }
        }
        List<Map.Entry<Path, Entry>> kept = new ArrayList<>();
        long total = 0;
        for (Path file : files) {
            Entry entry = parse(file);
            // Records older than KEEP_HOURS are deleted, including ones still IN_FLIGHT. So are
            // records with no time or that fail to parse.
            if (entry == null || entry.at() == null
                    || entry.at().isBefore(now.minus(Duration.ofHours(KEEP_HOURS)))) {
                Files.deleteIfExists(file);
                continue;
            }
            kept.add(Map.entry(file, entry));
            // The cap is measured in Base64 characters of the gzipped body, not in decompressed
            // bytes.
            total += entry.bodyGz() == null ? 0 : entry.bodyGz().length();
        }
        // Sorted oldest first, so the loop below can stop at the first record that is too young.
        kept.sort(Comparator.comparing(e -> e.getValue().at()));
        for (Map.Entry<Path, Entry> oldest : kept) {
            if (total <= capBytes) break;
            Entry entry = oldest.getValue();
            // A record that has no body frees nothing; skip it.
            if (entry.bodyGz() == null) continue;
            if (!entry.at().isBefore(now.minus(NEVER_DROP_YOUNGER))) break; // the oldest is too young, so are the rest
            // This subtracts the same Base64 length that was added to the total.
            total -= entry.bodyGz().length();
            // The outcome stays, the payload is gone.
            atomically(oldest.getKey(), new Entry(entry.key(), entry.requestHash(),
                    entry.state(), entry.status(), entry.contentType(), null, entry.at()));
        }
    }

    /** The stored record for a key, if any. */
    synchronized Optional<Entry> read(String deviceId, String key) throws IOException {
        Path file = file(deviceId, key);
        return Files.exists(file) ? Optional.ofNullable(parse(file)) : Optional.empty();
    }

    private Begin decide(Entry stored, String requestHash) {
        // A different (or unknown) request under the same key.
        if (stored.requestHash() == null || !stored.requestHash().equals(requestHash)) {
            return new Begin.Refuse(422, "KEY_REUSED");
        }
        // Same request, still IN_FLIGHT: the outcome is not known yet.
        if (stored.state() != State.DONE) return new Begin.Refuse(409, "UNCERTAIN");
        // Done, but the body was dropped or never stored.
        if (stored.bodyGz() == null || stored.status() == null) return new Begin.Refuse(409, "ALREADY_DONE");
        // A corrupt stored body throws IllegalStateException here rather than returning a refusal.
        return new Begin.Repeat(stored.status(), stored.contentType(), gunzip(stored.bodyGz()));
    }

    private void complete(String deviceId, String key, Entry entry) {
        // Removed before completing, so only the first completion reaches the waiters; later ones
        // find nothing.
        CompletableFuture<Entry> waiting = running.remove(id(deviceId, key));
        if (waiting != null) waiting.complete(entry);
    }

    private void write(String deviceId, Entry entry) throws IOException {
        atomically(file(deviceId, entry.key()), entry);
    }

    private static void atomically(Path file, Entry entry) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file is a sibling, so the atomic move stays within one directory and readers
        // see the old or the new file, never a partial one. Its ".tmp" ending keeps it out of
        // purge's "*.json" listing.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, Json.MAPPER.writeValueAsString(entry), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Entry parse(Path file) {
        try {
            return Json.MAPPER.readValue(Files.readString(file, StandardCharsets.UTF_8), Entry.class);
        } catch (IOException | RuntimeException unreadable) {
            // An unreadable record counts as absent.
            return null;
        }
    }

    private Path file(String deviceId, String key) {
        // Only plain device ids may become directory names.
        if (deviceId == null || !DEVICE.matcher(deviceId).matches()) {
            throw new IllegalArgumentException("Невалиден телефон.");
        }
        return dir.resolve(deviceId)
                .resolve(SignedRequests.sha256Hex(key.getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    private static String id(String deviceId, String key) {
        // Device ids cannot contain a newline, so the first newline always marks where the key
        // begins, and no two device and key pairs collide.
        return deviceId + '\n' + key;
    }

    private static String gzip(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            // A null body is stored as an empty one, so a Repeat returns an empty array.
            zip.write(body == null ? new byte[0] : body);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] gunzip(String bodyGz) {
        try (GZIPInputStream in = new GZIPInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(bodyGz)))) {
            return in.readAllBytes();
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Записаният отговор не се чете: " + e.getMessage(), e);
        }
    }
}
