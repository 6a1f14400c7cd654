/*
 * Loads a folder's manifest only after its detached signature verifies, then checks single files
 * in that folder against it. read loads both texts and verifies the signature over the exact
 * manifest text before any parsing. It then requires a non-blank version and takes the file list
 * either as an array of entries or as an object keyed by path. Backslashes are turned into forward
 * slashes in both forms. check compares one file's presence and SHA-256 with its entry. Like
 * readText's UnreadableException, Problem.unreadable marks failures that a later retry may not
 * hit.
 */
package bg.market.boot;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A folder's {@code manifest.json}, read only when {@code manifest.sig} beside it verifies it with a
 * trusted key: the version and the file list (relative path with "/" -> sha256 and size).
 */
public final class SignedManifest {

    /**
     * sha256 is lowercased hex, empty when the manifest gives none; size is -1 when the entry has
     * no size.
     */
    public record Entry(String sha256, long size) {
    }

    /** What is wrong with one file; {@code unreadable} when it could not be read just now. */
    public record Problem(String text, boolean unreadable) {
    }

    /** The manifest files are there but cannot be read now - worth another try later. */
    public static final class UnreadableException extends IOException {
        public UnreadableException(String message) {
            super(message);
        }
    }

    /**
     * One shared mapper; Jackson mappers can be used from many threads for reading once set up.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String version;
    /**
     * Keyed by the "/"-separated relative path, in manifest order, and unmodifiable after read.
     */
    private final Map<String, Entry> files;

    private SignedManifest(String version, Map<String, Entry> files) {
        this.version = version;
        this.files = files;
    }

    /**
     * Reads and verifies {@code dir/manifest.json} with {@code dir/manifest.sig}. A missing manifest,
     * a bad signature or text that is not a manifest is an IOException; files that are there but
     * cannot be read now are an {@link UnreadableException}.
     */
    public static SignedManifest read(Path dir, List<String> keys) throws IOException {
        // Both files are read before anything is checked, so a missing signature file is reported
        // as missing, not as a bad signature.
        String text = readText(dir.resolve("manifest.json"));
        String signature = readText(dir.resolve("manifest.sig"));
        // The raw text is verified before it is parsed, so JSON is only interpreted once it is
        // signed; any edit, even to whitespace, makes this fail.
        if (!Signatures.verify(keys, text, signature)) {
            throw new IOException("the manifest in " + dir + " is not signed by a trusted key");
        }
        JsonNode root;
        try {
            root = JSON.readTree(text);
        } catch (JsonProcessingException malformed) {
            throw new IOException("the manifest is not JSON: " + malformed.getOriginalMessage(), malformed);
        }
        // Parsed like update/ReleaseManifest: no version rejects the whole manifest.
        if (root == null || !root.isObject() || root.path("version").asText("").isBlank()) {
            throw new IOException("the manifest names no version");
        }
        Map<String, Entry> files = new LinkedHashMap<>();
        JsonNode entries = root.path("files");
        if (entries.isArray()) {
            // An array of {path, sha256, size} entries; entries without a path are dropped.
            for (JsonNode entry : entries) {
                // An entry without a path gives "" and is dropped; a later entry with the same
                // normalised path replaces an earlier one.
                String rel = entry.path("path").asText("").replace('\\', '/');
                if (!rel.isBlank()) {
                    files.put(rel, entry(entry));
                }
            }
        } else {
            // Otherwise a map from relative path -> {sha256, size}.
            entries.fields().forEachRemaining(e -> files.put(e.getKey().replace('\\', '/'), entry(e.getValue())));
        }
        return new SignedManifest(root.path("version").asText().strip(), Collections.unmodifiableMap(files));
    }

    private static Entry entry(JsonNode value) {
        // Lowercased so hex written in either case matches the lowercase hex that
        // Signatures.sha256 returns.
        return new Entry(value.path("sha256").asText("").toLowerCase(Locale.ROOT), value.path("size").asLong(-1));
    }

    private static String readText(Path file) throws IOException {
        // The narrower exceptions must be caught first because both extend IOException. A missing
        // file and bad UTF-8 (readString throws a CharacterCodingException) are final errors. Any
        // other read failure, such as a locked file or denied access, becomes the retryable
        // UnreadableException.
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            throw new IOException(file.getFileName() + " is missing in " + file.getParent(), missing);
        } catch (CharacterCodingException damaged) {
            throw new IOException(file.getFileName() + " is not UTF-8 text", damaged);
        } catch (IOException unreadable) {
            throw new UnreadableException(file + " cannot be read now: " + unreadable);
        }
    }

    public String version() {
        return version;
    }

    public Map<String, Entry> files() {
        return files;
    }

    /** Null when {@code dir/relative} is the file the manifest lists under that path, else the problem. */
    public Problem check(Path dir, String relative) {
        // The lookup uses the exact key, so the caller must pass a "/"-separated path as stored,
        // e.g. "lib/a.jar", not "lib\a.jar".
        Entry entry = files.get(relative);
        if (entry == null) {
            return new Problem(relative + " is not in the manifest", false);
        }
        Path file = dir.resolve(relative);
        // A directory of that name counts as missing, as does a missing file.
        if (!Files.isRegularFile(file)) {
            return new Problem(relative + " is missing", false);
        }
        try {
            // An entry with no sha256 holds "", which never equals a digest, so its file is always
            // reported as differing.
            if (!Signatures.sha256(file).equals(entry.sha256())) {
                return new Problem(relative + " differs from the manifest (sha256)", false);
            }
        } catch (IOException unreadable) {
            // Marked unreadable so the caller can tell a passing read failure from a real mismatch
            // and try again later.
            return new Problem(relative + " cannot be read now: " + unreadable, true);
        }
        return null;
    }

    /** Null when the file matches its entry, else the reason. */
    public String problemWith(Path dir, String relative) {
        // The unreadable flag is dropped here; only the text survives.
        Problem problem = check(dir, relative);
        return problem == null ? null : problem.text();
    }
}
