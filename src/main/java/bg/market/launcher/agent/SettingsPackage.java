package bg.market.launcher.agent;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the till settings that travel with a backup: an allowlist filtered zip with a manifest of content hashes,
 * plus the company card and the carried agent settings.
 *
 * <p>On restore only the files the manifest lists and the allowlist allows are kept, their hashes are checked before
 * writing, and the desktop settings are filtered of the keys that belong to the installation.
 */
public final class SettingsPackage {

    /** The package on the disk: the files plus the manifest, in one zip. */
    public static final int MAX_BYTES = 256 * 1024; // 256 KB: settings only

    /** A setting larger than this in a returned package is corrupt, not settings. */
    static final int MAX_ENTRY = 128 * 1024;

    /** A package opening wider than this on unpacking is a zip bomb, not settings. */
    static final int MAX_TOTAL = 1024 * 1024;

    static final String STORED = "settings-package.zip";
    static final String RESTORED = "restored-settings";
    static final String PREFIX = "settings.";
    static final String MANIFEST = "manifest.json";
    static final String COMPANY = "agent/company.json";
    static final String CARRY = "agent/settings-carry.properties";

    /** The till files that travel as they are. */
    private static final Set<String> TILL_FILES =
            Set.of("fiscal.properties", "quick-keys.properties", "pos-buttons.properties", "desktop.properties");

    /** Layout files, optionally per operator by a name suffix. */
    private static final Pattern PER_OPERATOR =
            Pattern.compile("(quick-groups|tile-layout)(-[A-Za-z0-9-]{1,64})?\\.properties");

    /** Desktop setting keys (developer, edition) that do not travel with the settings. */
    private static final List<String> DESKTOP_NOT = List.of("developer.", "edition.");

    private final Path agentDir;
    private final AgentSettings settings;
    private final Supplier<String> version;
    private final Clock clock;

    /** The package's list: versions and the files with hashes. */
    public static final class Manifest {
        public int v = 1;
        public String createdAt;
        public String appVersion;
        public List<Entry> files = new ArrayList<>();
        /**
         * Manifest fields this version does not know are kept here and written back out, so a
         * round trip does not drop them.
         */
        private final Map<String, JsonNode> other = new LinkedHashMap<>();

        @JsonAnySetter
        public void keep(String key, JsonNode value) {
            other.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, JsonNode> other() {
            return other;
        }
    }

    /** A listed file: its location in the package and the hash of the content. */
    public static final class Entry {
        public String path;
        public String sha256;
        private final Map<String, JsonNode> other = new LinkedHashMap<>();

        public Entry() {
        }

        Entry(String path, String sha256) {
            this.path = path;
            this.sha256 = sha256;
        }

        @JsonAnySetter
        public void keep(String key, JsonNode value) {
            other.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, JsonNode> other() {
            return other;
        }
    }

    public SettingsPackage(Path agentDir, AgentSettings settings, Supplier<String> version) {
        this(agentDir, settings, version, Clock.systemUTC());
    }

    SettingsPackage(Path agentDir, AgentSettings settings, Supplier<String> version, Clock clock) {
        this.agentDir = agentDir;
        this.settings = settings;
        this.version = version;
        this.clock = clock;
    }

    /** Whether the path is one of the settings that may travel. */
    static boolean allowed(String path) {
        if (path == null) {
            return false;
        }
        if (COMPANY.equals(path) || CARRY.equals(path)) {
            return true;
        }
        if (!path.startsWith("till/")) {
            return false;
        }
        String name = path.substring("till/".length());
        return TILL_FILES.contains(name) || PER_OPERATOR.matcher(name).matches();
    }

    /** The file's bytes as they travel: the desktop settings without what is not meant for a new installation. */
    static byte[] filtered(String path, byte[] content) {
        if (!"till/desktop.properties".equals(path)) {
            return content;
        }
        StringBuilder out = new StringBuilder();
        // ISO-8859-1 maps each byte to one char and back, so any bytes in the file survive
        // unchanged. Every kept line ends in '\n', whatever its ending was.
        for (String line : new String(content, StandardCharsets.ISO_8859_1).split("\\R")) {
            String key = line.strip();
            // Stripped first, so an indented developer. or edition. key is dropped too. Comment
            // lines are kept.
            if (DESKTOP_NOT.stream().anyMatch(key::startsWith)) {
                continue;
            }
            out.append(line).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Accepts a settings package and keeps it for the next backup. Only the manifest and the allowed till files are
     * kept; every other entry is dropped.
     */
    public synchronized void store(byte[] body) throws IOException {
        if (body == null || body.length == 0 || body.length > MAX_BYTES) {
            throw new IllegalArgumentException("Пакетът с настройки е над 256 KB или е празен.");
        }
        Map<String, byte[]> read = readZip(body);
        if (read == null) {
            throw new IllegalArgumentException("Пакетът с настройки не е zip.");
        }
        Map<String, byte[]> kept = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : read.entrySet()) {
            String name = e.getKey();
            if (MANIFEST.equals(name)) {
                kept.put(name, e.getValue());
            } else if (name.startsWith("till/") && allowed(name)) {
                kept.put(name, filtered(name, e.getValue()));
            } else {
                // safe() keeps control characters and long names out of the log.
                System.out.println("[agent] Пакетът с настройки: пропуснат файл, който не е за пренасяне (" + safe(name) + ")");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : kept.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        Files.createDirectories(agentDir);
        // Written beside the target and then moved, so a reader never sees a half-written package.
        Path part = agentDir.resolve(STORED + ".part");
        Files.write(part, bytes.toByteArray());
        Files.move(part, agentDir.resolve(STORED), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The entries of the package within the limits; null when the body is not a readable zip or has no entries. An
     * entry or a total above the limits throws.
     */
    private static Map<String, byte[]> readZip(byte[] body) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
            boolean any = false;
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                any = true;
                if (e.isDirectory()) {
                    continue;
                }
                // One byte past the limit is read, so an entry of exactly MAX_ENTRY passes and a
                // longer one shows up without being read in full. With these limits, eight
                // full-size entries fit (8 × 128 KB = 1 MB); a ninth throws.
                byte[] content = in.readNBytes(MAX_ENTRY + 1);
                total += content.length;
                if (content.length > MAX_ENTRY || total > MAX_TOTAL) {
                    throw new IllegalArgumentException("Пакетът с настройки е твърде голям.");
                }
                entries.put(e.getName(), content);
            }
            // Directory entries count here, so a zip holding only directories gives an empty map,
            // not null.
            return any ? entries : null;
        } catch (ZipException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the stored package, a company card and/or the carried settings in the backup as `settings.*` entries. */
    public void writeInto(ZipOutputStream zip) throws IOException {
        // Sorted by path, so the entry order and the manifest list are the same on every backup.
        Map<String, byte[]> files = new TreeMap<>();
        Manifest manifest = new Manifest();
        Path stored = agentDir.resolve(STORED);
        if (Files.isRegularFile(stored)) {
            Map<String, byte[]> read = readZip(Files.readAllBytes(stored));
            if (read != null) {
                for (Map.Entry<String, byte[]> e : read.entrySet()) {
                    if (MANIFEST.equals(e.getKey())) {
                        // From the stored manifest only v and the unknown fields survive; the file
                        // list is rebuilt below from what is actually written.
                        manifest = parseManifest(e.getValue());
                        continue;
                    }
                    if (allowed(e.getKey())) {
                        files.put(e.getKey(), filtered(e.getKey(), e.getValue()));
                    }
                }
            }
        }
        // The company card goes regardless of the till files, as `agent/company.json`.
        Path company = agentDir.resolve("company.json");
        // The size is checked before reading, and the card goes only if it parses as a JSON
        // object.
        if (Files.isRegularFile(company) && Files.size(company) <= MAX_ENTRY
                && isJsonObject(Files.readAllBytes(company))) {
            files.put(COMPANY, Files.readAllBytes(company));
        }
        Map<String, String> carried = settings.carried();
        if (!carried.isEmpty()) {
            StringBuilder text = new StringBuilder();
            // Line breaks in values become spaces so each setting stays on one line; keys are
            // written as they are.
            carried.forEach((k, v) -> text.append(k).append('=').append(v.replace("\n", " ").replace("\r", " ")).append('\n'));
            files.put(CARRY, text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Nothing to carry means no manifest either, and a restore of this backup then clears the
        // restored folder.
        if (files.isEmpty()) {
            return;
        }
        manifest.v = 1;
        manifest.createdAt = clock.instant().toString();
        manifest.appVersion = version.get();
        List<Entry> listed = new ArrayList<>();
        files.forEach((path, content) -> listed.add(new Entry(path, sha256(content))));
        manifest.files = listed;
        put(zip, PREFIX + MANIFEST, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest));
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            put(zip, flat(e.getKey()), e.getValue());
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /** The path as a flat `settings.*` entry name in the backup. */
    private static String flat(String path) {
        // Example: "till/desktop.properties" becomes "settings.till.desktop.properties", and the
        // manifest becomes "settings.manifest.json".
        return PREFIX + path.replace('/', '.');
    }

    /**
     * Takes the settings from a backup being restored into the restored-settings folder: only listed, allowed files
     * whose hashes match are kept. A backup without settings, or without a usable file, clears the folder.
     */
    public synchronized void keepRestored(Path work) throws IOException {
        Path restored = agentDir.resolve(RESTORED);
        Path manifestFile = work.resolve(flat(MANIFEST));
        if (!Files.isRegularFile(manifestFile)) {
            BackupAgent.deleteTree(restored);
            return;
        }
        byte[] manifestBytes = Files.readAllBytes(manifestFile);
        Manifest manifest;
        try {
            manifest = Json.MAPPER.readValue(manifestBytes, Manifest.class);
        } catch (IOException | RuntimeException e) {
            System.out.println("[agent] Настройките в архива: описът не се чете - пропуснати");
            BackupAgent.deleteTree(restored);
            return;
        }
        Path tmp = agentDir.resolve(RESTORED + ".tmp");
        BackupAgent.deleteTree(tmp);
        Set<String> referenced = new java.util.HashSet<>();
        int count = 0;
        for (Entry entry : manifest.files) {
            if (entry == null || entry.path == null) {
                continue;
            }
            // Recorded before the allowlist check, so a listed but disallowed file is not also
            // reported as outside the manifest.
            referenced.add(flat(entry.path));
            if (!allowed(entry.path)) {
                System.out.println("[agent] Настройките в архива: пропуснат файл от по-нова версия (" + safe(entry.path) + ")");
                continue;
            }
            // The normalized path must stay inside the work folder.
            Path source = work.resolve(flat(entry.path)).normalize();
            if (!source.startsWith(work) || !Files.isRegularFile(source) || Files.size(source) > MAX_ENTRY) {
                System.out.println("[agent] Настройките в архива: липсва файл (" + safe(entry.path) + ")");
                continue;
            }
            byte[] content = Files.readAllBytes(source);
            // An entry without a hash never matches and is skipped.
            if (!sha256(content).equalsIgnoreCase(entry.sha256)) {
                System.out.println("[agent] Настройките в архива: файлът не съвпада с описа - пропуснат (" + safe(entry.path) + ")");
                continue;
            }
            // entry.path has passed allowed(), so the target is a till/ or agent/ file under the
            // temporary folder.
            Path target = tmp.resolve(entry.path).normalize();
            Files.createDirectories(target.getParent());
            // Filtered again, so desktop keys are also removed from backups made before the
            // filter.
            Files.write(target, filtered(entry.path, content));
            count++;
        }
        // Settings entries that the manifest does not list are only reported, never restored.
        try (Stream<Path> names = Files.list(work)) {
            names.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(PREFIX) && !n.equals(flat(MANIFEST)) && !referenced.contains(n))
                    .forEach(n -> System.out.println("[agent] Настройките в архива: пропуснат файл извън описа (" + safe(n) + ")"));
        }
        // Nothing usable: both folders go, so settings from an earlier restore do not linger.
        if (count == 0) {
            BackupAgent.deleteTree(tmp);
            BackupAgent.deleteTree(restored);
            return;
        }
        // The manifest is kept byte for byte, including any entries that were skipped.
        Files.write(tmp.resolve(MANIFEST), manifestBytes);
        // The old folder is removed first because a directory move does not replace an existing
        // one. Between the two steps no restored folder exists.
        BackupAgent.deleteTree(restored);
        Files.move(tmp, restored, StandardCopyOption.ATOMIC_MOVE);
        applyAgentPart(restored);
    }

    /** The company card is copied only when the agent has none; the carried settings go into the agent's settings. */
    private void applyAgentPart(Path restored) throws IOException {
        Path company = restored.resolve(COMPANY);
        Path own = agentDir.resolve("company.json");
        // An existing company card is never overwritten.
        if (Files.isRegularFile(company) && !Files.exists(own)) {
            Files.copy(company, own);
        }
        Path carry = restored.resolve(CARRY);
        if (Files.isRegularFile(carry)) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String line : Files.readAllLines(carry, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                // Lines without '=' or with an empty key are skipped. Keys are trimmed; values are
                // kept as written.
                if (eq > 0) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                }
            }
            settings.carry(values);
        }
    }

    /**
     * What restored settings are waiting, with their content: only the files the allowlist allows, base64 encoded,
     * together with the manifest.
     */
    public synchronized ObjectNode restored() throws IOException {
        ObjectNode answer = Json.MAPPER.createObjectNode();
        Path dir = agentDir.resolve(RESTORED);
        if (!Files.isDirectory(dir)) {
            return answer.put("present", false);
        }
        ArrayNode files = Json.MAPPER.createArrayNode();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                // Windows separators are turned into '/' so the path matches the allowlist.
                String path = dir.relativize(file).toString().replace('\\', '/');
                if (MANIFEST.equals(path) || !allowed(path)) {
                    continue;
                }
                files.addObject()
                        .put("path", path)
                        .put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
            }
        }
        // A folder without any allowed file is reported as nothing waiting.
        if (files.isEmpty()) {
            return answer.put("present", false);
        }
        answer.put("present", true);
        Path manifest = dir.resolve(MANIFEST);
        answer.set("manifest", Files.isRegularFile(manifest) ? Json.MAPPER.readTree(Files.readAllBytes(manifest))
                : Json.MAPPER.createObjectNode());
        answer.set("files", files);
        return answer;
    }

    /** The restored settings have been applied: they are deleted. */
    public synchronized void applied() {
        BackupAgent.deleteTree(agentDir.resolve(RESTORED));
    }

    private static Manifest parseManifest(byte[] bytes) {
        try {
            Manifest m = Json.MAPPER.readValue(bytes, Manifest.class);
            return m == null ? new Manifest() : m;
        } catch (IOException | RuntimeException e) {
            return new Manifest();
        }
    }

    private static boolean isJsonObject(byte[] bytes) {
        try {
            return Json.MAPPER.readTree(bytes).isObject();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    private static String safe(String name) {
        // Control characters become '?' and the name is cut to 80 characters, so one log line
        // stays one line.
        String one = name == null ? "" : name.replaceAll("[\\r\\n\\p{Cntrl}]", "?");
        return one.length() > 80 ? one.substring(0, 80) : one;
    }
}
