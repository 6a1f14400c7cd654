/*
 * Keeps the vendor's signed licence verdict for the configured key, persists it, and turns it into
 * the state, edition and per-version parts the rest of the program reads. refresh asks the vendor
 * outside the lock, then under the lock it loads license.json if needed, replaces or clears the
 * verdict, stores the outcome message, saves the file and finally runs the listeners. Readers go
 * through held, which loads the file once and hides a verdict whose key hash does not match the
 * current key. Every verdict, whether from the vendor or from disk, is kept only after its
 * signature verifies, and LicenceClock supplies the time with help from its mark file.
 */
package bg.market.launcher.agent;

import bg.market.boot.Versions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence: the vendor's verdict on this installation's key, trusted only when its signature
 * verifies with a licence key and it names this key. The last verified verdict is kept in
 * {@code license.json}; while the vendor cannot be reached it stands, and {@link LicenceEdition}
 * counts down from its last contact. "Now" is {@link LicenceClock}'s, with its mark kept beside
 * the licence.
 */
public final class LicenseAgent {

    /** Where the vendor gives the verdict: {@code {"document": "<signed JSON text>", "signature": "<base64>"}}. */
    static final String PATH = "/v1/license";

    /** The clock's mark, beside license.json. */
    static final String MARK_FILE = "license-clock.txt";

    /**
     * This is also the message when the vendor's answer cannot be parsed, so a parse failure and a
     * bad signature look the same to the user.
     */
    static final String NOT_TRUSTED =
            "Отговорът на сървъра за лиценза не мина проверката (подпис или ключ) - не е приет.";

    /** The licence as the screen, the phones, backups, updates and telemetry see it. */
    public record State(boolean licensed, String validUntil, List<String> features, String message) {
        /**
         * False whenever there is no licence, even if the feature is listed.
         */
        public boolean has(String feature) {
            return licensed && features.contains(feature);
        }
    }

    /** A per-version part of the licence (the chain, WMS). */
    public record Part(String name, boolean allowed) {
        public Map<String, Object> toMap() {
            // Example: Part("chain", true) gives {"chainAllowed": true}.
            return Map.of(name + "Allowed", allowed);
        }
    }

    /** A verdict whose signature verified: the exact text, its signature and its fields. */
    private record Verdict(String document, String signature, JsonNode doc) {
    }

    private final AgentSettings settings;
    private final VendorClient client;
    private final Path file;
    private final LicenceClock clock;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * These four fields are read and written only under this object's lock. loaded makes
     * license.json be read once, on first use.
     */
    private boolean loaded;
    private Verdict verdict;        // the last verified verdict, null = none
    private Instant checkedAt;      // when it was last had from the vendor
    private String message;         // the vendor's refusal or why the last check failed

    public LicenseAgent(AgentSettings settings, VendorClient client, Path licenseJson) {
        this(settings, client, licenseJson, Clock.systemUTC());
    }

    LicenseAgent(AgentSettings settings, VendorClient client, Path licenseJson, Clock machine) {
        this.settings = settings;
        this.client = client;
        this.file = licenseJson;
        Path mark = licenseJson.resolveSibling(MARK_FILE);
        // The mark file sits next to license.json. readMark and writeMark absorb their failures,
        // so the clock sees an unreadable mark as null.
        this.clock = new LicenceClock(machine, () -> readMark(mark), at -> writeMark(mark, at));
    }

    public synchronized State state() {
        Verdict held = held();
        if (held == null) {
            return new State(false, null, List.of(), message);
        }
        // validUntil is passed on even for an unpaid edition, so the screen can still show the
        // date.
        String validUntil = held.doc().path("validUntil").asText(null);
        // A verdict counts as licensed only when LicenceEdition, given the document, the last
        // contact and the current time, reports it as paid.
        if (!edition(held).paid()) {
            return new State(false, validUntil, List.of(), message);
        }
        List<String> features = new ArrayList<>();
        held.doc().path("features").forEach(f -> features.add(f.asText()));
        // The features are copied into an immutable list, so callers cannot change the state they
        // were given.
        return new State(true, validUntil, List.copyOf(features), message);
    }

    public synchronized LicenceEdition edition() {
        Verdict held = held();
        return held == null ? LicenceEdition.free() : edition(held);
    }

    public Part chain(String version) {
        return part("chain", "CHAIN", version);
    }

    public Part wms(String version) {
        return part("wms", "WMS", version);
    }

    /** Asks the vendor for the verdict on the current key; the listeners run afterwards. */
    public void refresh() {
        try {
            String key = settings.licenseKey();
            Verdict fresh = null;
            String error = null;
            boolean refused = false;
            // The vendor is asked outside the lock, so the state stays readable meanwhile.
            try {
                fresh = trusted(client.getJson(PATH), key);
                // A missing field, a hash of another key or a failing signature all give null here
                // and the NOT_TRUSTED message, while the held verdict stays.
                if (fresh == null) error = NOT_TRUSTED;
            } catch (VendorClient.VendorException e) {
                // Any HTTP answer other than 2xx is the vendor's refusal. Status 0 (not reached, or
                // no key) leaves the last verified verdict standing.
                refused = e.status() != 0;
                error = e.getMessage();
            } catch (IOException e) {
                // An unreadable answer, such as a document field that is not JSON, also keeps the
                // held verdict.
                error = NOT_TRUSTED;
            }
            synchronized (this) {
                // Loading first means a refresh that changes nothing saves the verdict already on
                // disk again, instead of overwriting the file with an empty one.
                load();
                if (fresh != null) {
                    Instant issuedAt = issuedAt(fresh);
                    // The clock hears the vendor's issue time before checkedAt is taken from it. A
                    // verdict without a parsable issuedAt skips this step and passes null to now.
                    if (issuedAt != null) clock.heardServer(issuedAt);
                    verdict = fresh;
                    checkedAt = clock.now(issuedAt);
                } else if (refused) {
                    // A refusal means no licence.
                    verdict = null;
                    checkedAt = null;
                }
                // On success the error is null, which clears any earlier message.
                message = error;
                save();
            }
        } finally {
            // This runs in finally, so the listeners run even when the refresh throws, and they
            // run outside the lock.
            listeners.forEach(Runnable::run);
        }
    }

    public void onRefresh(Runnable listener) {
        listeners.add(listener);
    }

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    public static String sha256(String text) {
        // Verdicts name their key by this 64-character lowercase hex hash, so the code here
        // compares hashes and never the key itself.
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The licence module's now. */
    synchronized Instant now() {
        Verdict held = held();
        return clock.now(held == null ? null : issuedAt(held));
    }

    private Part part(String name, String feature, String version) {
        Verdict held;
        synchronized (this) {
            // The held verdict is taken under the lock, and then state() takes the lock again, so
            // these are two separate reads.
            held = held();
        }
        String minVersion = held == null ? "" : held.doc().path("minVersion").asText("");
        // A blank minVersion allows every version. Otherwise the version must compare at or above
        // minVersion, as well as the feature being licensed.
        boolean allowed = state().has(feature)
                && (minVersion.isBlank() || Versions.compare(version, minVersion) >= 0);
        return new Part(name, allowed);
    }

    private LicenceEdition edition(Verdict held) {
        // The edition is judged from the document, the last vendor contact and the clock's current
        // time, anchored at the verdict's issue time.
        return LicenceEdition.of(held.doc(), checkedAt, clock.now(issuedAt(held)));
    }

    /** The verified verdict, while it is for the key now set. */
    private Verdict held() {
        load();
        // Changing the licence key hides the stored verdict without deleting it, and setting the
        // key back makes it held again.
        return verdict != null
                && sha256(settings.licenseKey()).equals(verdict.doc().path("licenseKeySha256").asText())
                ? verdict : null;
    }

    /** The answer's verdict when it is for this key and its signature verifies; null otherwise. */
    private static Verdict trusted(JsonNode answer, String key) throws IOException {
        if (answer == null) return null;
        String document = answer.path("document").asText(null);
        String signature = answer.path("signature").asText(null);
        if (document == null || signature == null) return null;
        JsonNode doc = Json.MAPPER.readTree(document);
        // The key hash is checked before the signature, so an answer for another key is dropped
        // without being verified.
        if (!sha256(key).equals(doc.path("licenseKeySha256").asText())) return null;
        return signed(document, signature, doc);
    }

    private static Verdict signed(String document, String signature, JsonNode doc) {
        return TrustedKeys.verify(TrustedKeys.license(), document, signature)
                ? new Verdict(document, signature, doc) : null;
    }

    private static Instant issuedAt(Verdict held) {
        try {
            // A missing issuedAt reads as an empty string, fails to parse and gives null.
            return Instant.parse(held.doc().path("issuedAt").asText(""));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Reads license.json once; a verdict in it is verified again before it is held. */
    private void load() {
        if (loaded) return;
        loaded = true;
        if (!Files.exists(file)) return;
        try {
            JsonNode saved = Json.MAPPER.readTree(file.toFile());
            // The message is restored even when there is no verdict, so the last refusal survives
            // a restart.
            message = saved.path("message").asText(null);
            String document = saved.path("document").asText(null);
            String signature = saved.path("signature").asText(null);
            if (document == null || signature == null) return;
            // The saved verdict is verified again, so a license.json whose text or signature was
            // changed yields no licence. Its key hash is checked later, in held.
            verdict = signed(document, signature, Json.MAPPER.readTree(document));
            // A missing or unparsable checkedAt throws DateTimeParseException, and the catch then
            // drops the verdict.
            checkedAt = verdict == null ? null : Instant.parse(saved.path("checkedAt").asText());
        } catch (IOException | DateTimeParseException e) {
            // An unreadable file holds no licence.
            verdict = null;
            checkedAt = null;
        }
    }

    /** Rewrites license.json through a temporary sibling; a failure is ignored. */
    private void save() {
        ObjectNode out = Json.MAPPER.createObjectNode();
        if (verdict != null) {
            out.put("document", verdict.document());
            out.put("signature", verdict.signature());
            out.put("checkedAt", checkedAt.toString());
        }
        out.put("message", message);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, Json.MAPPER.writeValueAsString(out), StandardCharsets.UTF_8);
            // The file is written to a .tmp sibling and moved atomically, so license.json always
            // holds either the old or the new content.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // The next refresh writes it again.
        }
    }

    private static Instant readMark(Path mark) {
        try {
            // A missing or malformed mark gives null to the clock.
            return Instant.parse(Files.readString(mark, StandardCharsets.US_ASCII).strip());
        } catch (IOException | DateTimeParseException e) {
            return null;
        }
    }

    private static void writeMark(Path mark, Instant at) {
        try {
            Files.createDirectories(mark.getParent());
            Files.writeString(mark, at.toString(), StandardCharsets.US_ASCII);
        } catch (IOException ignored) {
            // The mark is written again at the next step.
        }
    }
}
