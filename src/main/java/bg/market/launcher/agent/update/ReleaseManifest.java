/*
 * Parses a package's manifest.json into an immutable record and answers two questions about it for
 * the update agent. parse reads the tree once, normalises the file list into one path-keyed map
 * and the migrations field into one string map, and fills absent fields with defaults. mayMigrate
 * and contract then compare the running core version with migrationsSince. PreMigrationCopy.decide
 * skips the pre-update database copy when mayMigrate returns false.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Манифестът ({@code manifest.json}) на един пакет — версия, контролна сума, размер, файлове, миграции
 * и флагове за инсталирането.
 */
public record ReleaseManifest(
        int format,
        String version,
        String sha256,
        long size,
        String notes,
        Boolean zeroDowntime,
        String rollbackFloor,
        boolean security,
        Map<String, String> migrations,
        Map<String, FileEntry> files,
        String minBoot,
        boolean hold,
        String migrationsSince
) {

    public static final String ANY_CORE = "0.0.0";

    public record FileEntry(String sha256, long size) {
    }

    /**
     * Older shape without minBoot, hold or migrationsSince; these become null, false and null.
     */
    public ReleaseManifest(int format, String version, String sha256, long size, String notes, Boolean zeroDowntime,
            String rollbackFloor, boolean security, Map<String, String> migrations, Map<String, FileEntry> files) {
        this(format, version, sha256, size, notes, zeroDowntime, rollbackFloor, security, migrations, files, null,
                false, null);
    }

    public ReleaseManifest(int format, String version, String sha256, long size, String notes, Boolean zeroDowntime,
            String rollbackFloor, boolean security, Map<String, String> migrations, Map<String, FileEntry> files,
            String minBoot, boolean hold) {
        this(format, version, sha256, size, notes, zeroDowntime, rollbackFloor, security, migrations, files, minBoot,
                hold, null);
    }

    /** @return total unpacked bytes of {@link #files} */
    public long unpackedBytes() {
        return files.values().stream().mapToLong(FileEntry::size).sum();
    }

    /** Parses a manifest whose files are given either as an array or as a map. */
    public static ReleaseManifest parse(String json) throws IOException {
        JsonNode root;
        try {
            // Jackson's parse error is rewrapped so callers see one message prefix for malformed
            // input.
            root = Json.MAPPER.readTree(json);
        } catch (IOException malformed) {
            throw new IOException("the manifest is not JSON: " + malformed.getMessage(), malformed);
        }
        // A blank or missing version rejects the whole manifest, so every parsed record has a
        // non-blank version.
        if (root == null || !root.isObject() || root.path("version").asText("").isBlank()) {
            throw new IOException("the manifest names no version");
        }
        Map<String, FileEntry> files = new LinkedHashMap<>();
        JsonNode entries = root.path("files");
        if (entries.isArray()) {
            // An array of {path, sha256, size} entries.
            for (JsonNode entry : entries) {
                // Backslashes become slashes, so "lib\\a.jar" and "lib/a.jar" share one key; a
                // later entry with the same key replaces the earlier one.
                String rel = entry.path("path").asText("").replace('\\', '/');
                if (!rel.isBlank()) {
                    files.put(rel, entry(entry));
                }
            }
        } else {
            // Otherwise a map from relative path -> {sha256, size}.
            entries.fields().forEachRemaining(e -> files.put(e.getKey(), entry(e.getValue())));
        }
        // Absent fields default to format 1, size -1 and security or hold false; zeroDowntime
        // stays null unless it is a real JSON boolean.
        return new ReleaseManifest(
                root.path("format").asInt(1),
                root.path("version").asText().strip(),
                root.path("sha256").asText(null),
                root.path("size").asLong(-1),
                root.path("notes").asText(null),
                root.path("zeroDowntime").isBoolean()
                        ? root.path("zeroDowntime").asBoolean() : null,
                root.hasNonNull("rollbackFloor") ? root.path("rollbackFloor").asText() : null,
                root.path("security").asBoolean(false),
                migrations(root.get("migrations")),
                Collections.unmodifiableMap(files),
                root.hasNonNull("minBoot") && !root.path("minBoot").asText().isBlank()
                        ? root.path("minBoot").asText().strip() : null,
                root.path("hold").asBoolean(false),
                root.hasNonNull("migrationsSince") && !root.path("migrationsSince").asText().isBlank()
                        ? root.path("migrationsSince").asText().strip() : null
        );
    }

    private static FileEntry entry(JsonNode value) {
        // The hash is lowercased so later comparisons with a computed hex digest need not care
        // about case.
        return new FileEntry(
                value.path("sha256").asText("").toLowerCase(Locale.ROOT),
                value.path("size").asLong(-1));
    }

    private static Map<String, String> migrations(JsonNode value) {
        // Null here means the manifest says nothing about migrations, which mayMigrate treats as
        // possibly migrating.
        if (value == null || value.isNull() || value.isMissingNode()) {
            return null;
        }
        Map<String, String> migrations = new LinkedHashMap<>();
        if (value.isObject()) {
            value.fields().forEachRemaining(entry -> {
                // An array of versions is joined with commas, so ["1.2","1.3"] becomes "1.2,1.3";
                // an empty array adds no entry.
                if (entry.getValue().isArray()) {
                    List<String> versions = new ArrayList<>();
                    entry.getValue().forEach(version -> versions.add(version.asText()));
                    if (!versions.isEmpty()) {
                        migrations.put(entry.getKey(), String.join(",", versions));
                    }
                } else {
                    migrations.put(entry.getKey(), entry.getValue().asText());
                }
            });
        } else if (value.isArray()) {
            // An array lists versions whose migration targets are not given, so each maps to "?".
            value.forEach(version -> migrations.put(version.asText(), "?"));
        } else if (value.isBoolean()) {
            if (value.asBoolean()) {
                migrations.put("*", "?");
            }
        } else if (value.isNumber()) {
            // A positive count such as 3 becomes {"*": "3"}; zero or less leaves the map empty.
            if (value.asInt() > 0) {
                migrations.put("*", value.asText());
            }
        } else {
            // Any other value, such as a string, counts as unstated and returns null.
            return null;
        }
        return Collections.unmodifiableMap(migrations);
    }

    /**
     * {@code false} only when the package promises zero downtime and the running version is
     * {@code migrationsSince}.
     */
    public boolean contract(String runningCoreVersion) {
        return !Boolean.TRUE.equals(zeroDowntime) || !since(runningCoreVersion);
    }

    /**
     * {@code false} only when the manifest lists no migrations and the running version is
     * {@code migrationsSince}.
     */
    public boolean mayMigrate(String runningCoreVersion) {
        // With migrationsSince "2.3.0", running " 2.3.0 " and an empty migrations map, since is
        // true and the result is false; a null map keeps it true.
        return migrations == null || !migrations.isEmpty() || !since(runningCoreVersion);
    }

    private boolean since(String runningCoreVersion) {
        // Only the running version is stripped; migrationsSince was already stripped by parse.
        return migrationsSince != null
                && runningCoreVersion != null
                && migrationsSince.equals(runningCoreVersion.strip());
    }
}
