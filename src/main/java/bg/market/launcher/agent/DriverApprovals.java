/*
 * Fetches signed driver-approval documents from a vendor, saves the raw list to a file, and
 * returns only the entries that pass every content and signature rule. approvals() asks the vendor
 * first. A reply with an "approvals" array, even an empty one, replaces the saved file and is what
 * gets checked. An IOException, or a reply without that array, falls back to the saved file
 * instead. Saved documents are stored unchecked and go through check() on every call, so they are
 * judged against the current keys, installation id and clock each time.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public final class DriverApprovals {

    /**
     * Required value of a document's "kind" field, compared exactly.
     */
    public static final String KIND = "driver-approval";

    // A document carrying any of these licence fields is refused as a driver approval.
    static final Set<String> LICENCE_FIELDS = Set.of(
            "trustUntil", "edition", "active", "validUntil", "paidUntil", "licenseKeySha256", "minVersion");

    // How far past the local clock an approval's issuedAt may lie.
    static final Duration FUTURE = Duration.ofHours(24);

    /**
     * An IOException from approvals() means the vendor could not be reached and makes the caller
     * use the saved list.
     */
    public interface Vendor {
        JsonNode approvals() throws IOException;
    }

    public record Approved(String protocol, String manufacturer, String model, String issuedAt) {
    }

    private final Vendor vendor;
    private final Supplier<String> installationId;
    private final Supplier<List<String>> keys;
    private final Path file;
    private final Clock clock;

    public DriverApprovals(Vendor vendor, Supplier<String> installationId, Path file) {
        // Uses the licence keys and the UTC system clock; the package-private constructor lets
        // both be supplied instead.
        this(vendor, installationId, TrustedKeys::license, file, Clock.systemUTC());
    }

    DriverApprovals(Vendor vendor, Supplier<String> installationId, Supplier<List<String>> keys,
                    Path file, Clock clock) {
        this.vendor = vendor;
        this.installationId = installationId;
        this.keys = keys;
        this.file = file;
        this.clock = clock;
    }

    /**
     * Synchronized so two callers cannot interleave their reads and writes of the saved file.
     */
    public synchronized List<Approved> approvals() {
        JsonNode answer;
        try {
            answer = vendor.approvals();
        } catch (IOException noVendor) {
            return checked(kept());
        }


        // A reply such as {"approvals": []} counts as an answer and wipes the saved list, while {}
        // or null counts as no answer and keeps it.
        ArrayNode documents = answer != null && answer.path("approvals").isArray()
                ? (ArrayNode) answer.path("approvals") : JsonNodeFactory.instance.arrayNode();
        if (answer != null && answer.path("approvals").isArray()) {
            ArrayNode before = kept();
            if (documents.isEmpty() && !before.isEmpty()) {
                System.out.println("[agent] доставчикът не върна нито едно разрешение за драйвер (досега: "
                        + before.size() + ") - апаратите с нов драйвер остават чакащи");
            }
            // The raw signed documents are saved before filtering, so an entry refused today can
            // still be accepted later if the keys, installation id or clock change.
            keep(documents);
            return checked(documents);
        }
        return checked(kept());
    }

    /**
     * Returns null at the first failed rule. The signature is verified over the raw text before it
     * is parsed, so unsigned bytes never reach the JSON reader.
     */
    Approved check(String document, String signature) {
        if (document == null || signature == null
                || !TrustedKeys.verify(keys.get(), document, signature)) {
            return null;
        }
        JsonNode doc;
        try {
            doc = Json.MAPPER.readTree(document);
        } catch (IOException e) {
            return null;
        }
        if (doc == null || !doc.isObject() || !KIND.equals(doc.path("kind").asText(null))) {
            return null;
        }


        // Refuses any signed document that carries a licence field, even one otherwise shaped like
        // an approval.
        for (String field : LICENCE_FIELDS) {
            if (doc.has(field)) {
                return null;
            }
        }
        String mine = installationId.get();
        // A missing or blank local installation id refuses every document, including one whose
        // installationId is also empty.
        if (mine == null || mine.isBlank() || !mine.equals(doc.path("installationId").asText(""))) {
            return null;
        }
        String protocol = doc.path("protocol").asText("").strip();
        String manufacturer = doc.path("manufacturer").asText("").strip();
        String model = doc.path("model").asText("").strip();
        // Values are stripped first, so a field holding only spaces counts as missing.
        if (protocol.isEmpty() || manufacturer.isEmpty() || model.isEmpty()) {
            return null;
        }
        Instant issuedAt;
        try {
            issuedAt = Instant.parse(doc.path("issuedAt").asText(""));
        } catch (DateTimeParseException e) {
            return null;
        }
        // With FUTURE at 24 hours, an issuedAt 23 hours ahead of the clock passes and one 25 hours
        // ahead is refused; past times have no lower bound.
        if (issuedAt.isAfter(clock.instant().plus(FUTURE))) {
            return null;
        }
        // issuedAt is returned in Instant's canonical text form rather than as written in the
        // document.
        return new Approved(protocol, manufacturer, model, issuedAt.toString());
    }

    /**
     * An entry without a textual document or signature gives null to check() and is skipped, as is
     * any refused entry.
     */
    private List<Approved> checked(ArrayNode documents) {
        List<Approved> out = new ArrayList<>();
        for (JsonNode d : documents) {
            Approved one = check(d.path("document").asText(null), d.path("signature").asText(null));
            if (one != null) {
                out.add(one);
            }
        }
        return out;
    }

    /**
     * A missing file, unreadable text or a file without an "approvals" array all yield an empty
     * array, so the fallback path never throws.
     */
    private ArrayNode kept() {
        try {
            if (Files.isRegularFile(file)) {
                JsonNode saved = Json.MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
                if (saved != null && saved.path("approvals").isArray()) {
                    return (ArrayNode) saved.path("approvals");
                }
            }
        } catch (IOException | RuntimeException ignore) {
        }
        return JsonNodeFactory.instance.arrayNode();
    }

    /**
     * The JSON is written to a ".tmp" sibling and then moved over the file atomically, so a reader
     * never sees a half-written file. A failed write is only printed, and the fetched list is
     * still returned.
     */
    private void keep(ArrayNode documents) {
        try {
            ObjectNode saved = JsonNodeFactory.instance.objectNode();
            saved.put("checkedAt", clock.instant().toString());
            saved.set("approvals", documents);
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, Json.MAPPER.writeValueAsString(saved), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.out.println("[agent] разрешенията за драйвери не се записаха: " + e.getMessage());
        }
    }
}
