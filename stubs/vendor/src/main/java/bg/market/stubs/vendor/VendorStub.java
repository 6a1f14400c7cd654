// A stand-in for the vendor's server, not the server itself: a small working replacement that
// answers the launcher's agent from what it is sent, kept in a data directory, for trying the agent
// on one machine. It issues no licence: its licence endpoint always refuses.
package bg.market.stubs.vendor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Started as {@code java -jar vendor-stub.jar [port] [dataDir]} (or {@code -Dvendor.port},
 * {@code -Dvendor.data}; defaults 8990 and {@code vendor-data}); {@code -Dvendor.bind} is the
 * address it listens on (127.0.0.1 unless set), {@code -Dvendor.publicUrl} the base phones are sent
 * to (the address the till dialled unless set). Everything an installation sends is kept under
 * {@code installations/<X-Installation-Id>/}; the admin paths under {@code /admin/} stand in for
 * the vendor's own desk.
 */
public final class VendorStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** Help calls one installation may place in a day, as many as the agent itself lets a till place. */
    static final int HELP_CALLS_PER_DAY = 10;

    /** Server space for one installation's backups. */
    static final long BACKUP_QUOTA_BYTES = Long.getLong("vendor.backupQuotaMb", 1024) << 20;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Pattern SAFE_ID = Pattern.compile("[^A-Za-z0-9._-]");
    private static final Pattern LOG_REQUEST = Pattern.compile("[0-9a-f]{8,64}");
    private static final Pattern BOX = Pattern.compile("[A-Za-z0-9_-]{22}");
    private static final Pattern DAY = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
    private static final Pattern UPDATE_PATH = Pattern.compile("/v1/updates/([^/]+)/(package|files/([0-9A-Fa-f]{64}))");
    private static final Pattern BACKUP_ID = Pattern.compile("[A-Za-z0-9-]{1,64}");
    private static final Pattern REMOTE_PATH = Pattern.compile("/r/([A-Za-z0-9_-]{1,128})(/.*)");
    private static final Pattern HELP_PATH = Pattern.compile("/admin/help/([A-Za-z0-9_-]{1,128})/(open|action)");
    private static final Pattern ADMIN_ISSUE = Pattern.compile("/admin/issues/([0-9]+)");

    /** What the vendor's desk asked of one installation, carried in its next answers. */
    private static final class Asked {
        volatile String logRequest;
        volatile boolean updateCheck;
    }

    private final Path data;
    private final Releases releases;
    private final Relay relay;
    private final Library catalog;
    private final Library articles;
    private final Map<String, Asked> asked = new ConcurrentHashMap<>();
    private volatile String lastInstallation;

    private VendorStub(Path data, Releases releases, Relay relay) {
        this.data = data;
        this.releases = releases;
        this.relay = relay;
        this.catalog = new Library(data.resolve("catalog.json"));
        this.articles = new Library(data.resolve("articles.json"));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("vendor.port", "8990"));
        Path data = Path.of(args.length > 1 ? args[1] : System.getProperty("vendor.data", "vendor-data"))
                .toAbsolutePath();
        Files.createDirectories(data);
        KeyPair release = Keys.load(data.resolve("keys"), "test-release-key");
        Keys.load(data.resolve("keys"), "test-support-key");
        Relay relay = new Relay(System.getProperty("vendor.publicUrl"));
        int webSocketPort = relay.startAndWait();
        VendorStub stub = new VendorStub(data, new Releases(data, release.getPrivate()), relay);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", stub::handle);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.start();
        Front.start(new InetSocketAddress(System.getProperty("vendor.bind", "127.0.0.1"), port),
                http.getAddress().getPort(), webSocketPort);
        System.out.println("Vendor stand-in on port " + port + ", data in " + data
                + "; test keys in " + data.resolve("keys"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // One request per connection: the front passes a connection whole to HTTP or to the
            // tunnel's WebSocket, so a client must not keep it for a later WebSocket handshake.
            ex.getResponseHeaders().set("Connection", "close");
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                refuse(ex, 500, "Грешка на сървъра: " + e.getMessage());
            } catch (IOException | RuntimeException alreadySent) {
                // the answer had started
            }
        }
    }

    private void route(HttpExchange ex, String method, String path) throws Exception {
        Matcher m;
        if ((m = REMOTE_PATH.matcher(path)).matches()) {
            relay.forward(ex, m.group(1), m.group(2));
            return;
        }
        if (path.startsWith("/admin/")) {
            admin(ex, method, path);
            return;
        }
        String installation = installation(ex);
        switch (method + " " + path) {
            case "POST /v1/issues" -> issue(ex, installation);
            case "GET /v1/issues/mine" -> mine(ex, installation);
            case "POST /v1/telemetry" -> {
                keep(installation, "telemetry.jsonl", body(ex));
                json(ex, 200, answer(installation, true));
            }
            case "POST /v1/logs" -> {
                JsonNode body = body(ex);
                for (JsonNode entry : body.path("entries")) keep(installation, "logs.jsonl", entry);
                ObjectNode answer = answer(installation, false);
                answer.put("received", body.path("entries").size());
                json(ex, 200, answer);
            }
            case "POST /v1/installation/contact" -> {
                writeJson(dir(installation).resolve("contact.json"), stamped(body(ex)));
                json(ex, 200, Map.of("ok", true));
            }
            case "POST /v1/uninstall" -> {
                keep(installation, "uninstall.jsonl", body(ex));
                json(ex, 200, Map.of("ok", true));
            }
            case "POST /v1/updates/report" -> {
                keep(installation, "update-reports.jsonl", body(ex));
                json(ex, 200, Map.of("ok", true));
            }
            case "POST /v1/observe/day" -> observeDay(ex, installation);
            case "POST /v1/observe/summary" -> {
                keep(installation, "observe-summary.jsonl", body(ex));
                json(ex, 200, Map.of("ok", true));
            }
            case "GET /v1/updates/latest" -> releases.latest(ex, query(ex).getOrDefault("channel", "stable"));
            case "PUT /v1/backups" -> backupIn(ex, installation);
            case "GET /v1/backups" -> backupList(ex, installation);
            case "GET /v1/license" -> refuse(ex, 403,
                    "Този сървър е заместител за проба и не издава лицензи.");
            case "POST /v1/devices/approvals" -> json(ex, 200, Map.of("approvals", List.of()));
            case "POST /v1/devices/identify" -> identify(ex, installation);
            case "POST /v1/devices/confirmed" -> devices(ex, installation, "installations");
            case "POST /v1/devices/working" -> devices(ex, installation, "working");
            case "POST /v1/devices/library" -> library(ex);
            case "POST /v1/devices/unp" -> unp(ex, installation);
            case "POST /v1/catalog/contribute" -> json(ex, 200, catalog.contribute(installation, body(ex)));
            case "GET /v1/catalog/search" -> json(ex, 200,
                    Map.of("results", catalog.search(query(ex).get("query"), false)));
            case "POST /v1/articles/contribute" -> json(ex, 200, articles.contribute(installation, body(ex)));
            case "GET /v1/articles/lookup" -> {
                Map<String, Object> found = articles.lookup(query(ex).get("barcode"));
                if (found == null) refuse(ex, 404, "Библиотеката не познава този баркод.");
                else json(ex, 200, found);
            }
            case "GET /v1/articles/search" -> json(ex, 200,
                    Map.of("results", articles.search(query(ex).get("query"), false)));
            case "GET /v1/articles/review" -> json(ex, 200,
                    Map.of("results", articles.search(query(ex).get("query"), true)));
            default -> other(ex, method, path, installation);
        }
    }

    /** The paths that carry a name or a number. */
    private void other(HttpExchange ex, String method, String path, String installation) throws Exception {
        Matcher m;
        if ("PUT".equals(method) && path.startsWith("/v1/logs/file/")) {
            logFile(ex, installation, path.substring("/v1/logs/file/".length()));
        } else if ("GET".equals(method) && (m = UPDATE_PATH.matcher(path)).matches()) {
            String version = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            if (m.group(3) == null) releases.packageOf(ex, version);
            else releases.fileOf(ex, version, m.group(3));
        } else if ("GET".equals(method) && path.startsWith("/v1/backups/")) {
            backupOut(ex, installation, path.substring("/v1/backups/".length()));
        } else if (path.startsWith("/v1/restore-handoff/")) {
            handoff(ex, method, path.substring("/v1/restore-handoff/".length()));
        } else {
            refuse(ex, 404, "Няма такъв път: " + method + " " + path);
        }
    }

    // ---------------------------------------------------------------- issues

    private void issue(HttpExchange ex, String installation) throws IOException {
        JsonNode body = body(ex);
        String type = body.path("type").asText("");
        Path dir = dir(installation).resolve("issues");
        synchronized (this) {
            if ("HELP_CALL".equals(type) && helpCallsToday(dir) >= HELP_CALLS_PER_DAY) {
                refuse(ex, 429, "Изчакайте - разработчикът вече е повикан.");
                return;
            }
            Path counter = data.resolve("issues-next.txt");
            long id = Files.exists(counter) ? Long.parseLong(Files.readString(counter).strip()) : 1;
            Files.writeString(counter, String.valueOf(id + 1));
            ObjectNode kept = stamped(body);
            kept.put("id", String.valueOf(id));
            kept.put("installationId", installation);
            kept.put("status", "NEW");
            writeJson(dir.resolve(id + ".json"), kept);
            System.out.println("issue " + id + " from " + installation + ": " + type);
            json(ex, 200, Map.of("id", String.valueOf(id), "status", "NEW"));
        }
    }

    private static long helpCallsToday(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return 0;
        Instant since = Instant.now().minus(Duration.ofDays(1));
        long n = 0;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                JsonNode issue = readObject(file);
                if ("HELP_CALL".equals(issue.path("type").asText())
                        && Instant.parse(issue.path("receivedAt").asText()).isAfter(since)) n++;
            }
        }
        return n;
    }

    private void mine(HttpExchange ex, String installation) throws IOException {
        ArrayNode out = MAPPER.createArrayNode();
        for (String id : query(ex).getOrDefault("ids", "").split(",")) {
            Path file = dir(installation).resolve("issues").resolve(SAFE_ID.matcher(id.strip()).replaceAll("") + ".json");
            if (!id.isBlank() && Files.isRegularFile(file)) {
                JsonNode issue = readObject(file);
                out.addObject().put("id", issue.path("id").asText())
                        .put("type", issue.path("type").asText())
                        .put("status", issue.path("status").asText("NEW"))
                        .put("receivedAt", issue.path("receivedAt").asText());
            }
        }
        json(ex, 200, out);
    }

    // ---------------------------------------------------------------- telemetry and logs

    /** The answer to telemetry and logs: what the desk has asked of this installation. */
    private ObjectNode answer(String installation, boolean telemetry) {
        ObjectNode answer = MAPPER.createObjectNode();
        Asked what = asked.get(installation);
        if (what == null) return answer;
        if (what.logRequest != null) answer.putObject("logFile").put("request", what.logRequest);
        if (telemetry && what.updateCheck) {
            answer.putObject("update").put("check", true);
            what.updateCheck = false;
        }
        return answer;
    }

    private void logFile(HttpExchange ex, String installation, String request) throws IOException {
        if (!LOG_REQUEST.matcher(request).matches()) {
            refuse(ex, 400, "Неверен номер на заявка.");
            return;
        }
        Path target = dir(installation).resolve("log-files").resolve(request + ".zip");
        Asked what = asked.get(installation);
        if (Files.exists(target)) {
            refuse(ex, 409, "Този файл вече е получен.");
            return;
        }
        if (what == null || !request.equals(what.logRequest)) {
            refuse(ex, 409, "Такъв файл не е искан.");
            return;
        }
        Files.createDirectories(target.getParent());
        Path part = target.resolveSibling(request + ".part");
        try (InputStream in = ex.getRequestBody()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        what.logRequest = null;
        System.out.println("log file " + request + " from " + installation + ": " + Files.size(target) + " bytes");
        json(ex, 200, Map.of("received", Files.size(target)));
    }

    private void observeDay(HttpExchange ex, String installation) throws IOException {
        JsonNode body = body(ex);
        String day = body.path("day").asText("");
        if (!DAY.matcher(day).matches()) {
            refuse(ex, 400, "Денят липсва.");
            return;
        }
        writeJson(dir(installation).resolve("observe-days").resolve(day + ".json"), stamped(body));
        json(ex, 200, Map.of("ok", true, "rows", body.path("rows").size()));
    }

    // ---------------------------------------------------------------- backups

    private void backupIn(HttpExchange ex, String installation) throws IOException {
        if (!keyed(ex)) return;
        String sha = ex.getRequestHeaders().getFirst("X-Backup-Sha256");
        String note = ex.getRequestHeaders().getFirst("X-Backup-Note");
        Path dir = dir(installation).resolve("backups");
        Files.createDirectories(dir);
        byte[] random = new byte[4];
        RANDOM.nextBytes(random);
        String id = Instant.now().toString().replaceAll("[^0-9]", "").substring(0, 14) + "-"
                + HexFormat.of().formatHex(random);
        Path part = dir.resolve(id + ".part");
        String got;
        try (DigestInputStream in = new DigestInputStream(ex.getRequestBody(), MessageDigest.getInstance("SHA-256"))) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            got = HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (sha == null || !sha.strip().equalsIgnoreCase(got)) {
            Files.deleteIfExists(part);
            refuse(ex, 400, "Архивът не пристигна цял (контролната сума не съвпада).");
            return;
        }
        long size = Files.size(part);
        if (usedBytes(dir) + size > BACKUP_QUOTA_BYTES) {
            Files.deleteIfExists(part);
            refuse(ex, 413, "Мястото за архиви на сървъра е запълнено.");
            return;
        }
        Files.move(part, dir.resolve(id + ".bin"));
        ObjectNode meta = MAPPER.createObjectNode();
        meta.put("id", id);
        meta.put("createdAt", Instant.now().toString());
        meta.put("size", size);
        meta.put("sha256", got);
        meta.put("note", note == null ? "" : URLDecoder.decode(note, StandardCharsets.UTF_8));
        writeJson(dir.resolve(id + ".json"), meta);
        System.out.println("backup " + id + " from " + installation + ": " + size + " bytes");
        json(ex, 200, meta);
    }

    private void backupList(HttpExchange ex, String installation) throws IOException {
        if (!keyed(ex)) return;
        Path dir = dir(installation).resolve("backups");
        List<JsonNode> list = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) list.add(readObject(file));
            }
        }
        list.sort((a, b) -> b.path("createdAt").asText().compareTo(a.path("createdAt").asText()));
        ObjectNode out = MAPPER.createObjectNode();
        out.put("usedBytes", Files.isDirectory(dir) ? usedBytes(dir) : 0);
        out.put("quotaBytes", BACKUP_QUOTA_BYTES);
        out.putArray("backups").addAll(list);
        json(ex, 200, out);
    }

    private void backupOut(HttpExchange ex, String installation, String id) throws IOException {
        if (!keyed(ex)) return;
        Path file = dir(installation).resolve("backups").resolve(id + ".bin");
        if (!BACKUP_ID.matcher(id).matches() || !Files.isRegularFile(file)) {
            refuse(ex, 404, "Няма такъв архив на сървъра.");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static long usedBytes(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".bin")).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    /** Backups belong to a licence: a call without a key is refused. */
    private static boolean keyed(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-License-Key");
        if (key == null || key.isBlank()) {
            refuse(ex, 401, "Няма въведен лиценз.");
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- fiscal device wizard

    /** The till's report of what it found; the answer names the devices other shops confirmed that it matches. */
    private void identify(HttpExchange ex, String installation) throws IOException {
        JsonNode report = body(ex);
        keep(installation, "device-reports.jsonl", report);
        List<String> seen = new ArrayList<>();
        texts(report, seen);
        String all = String.join("\n", seen).toLowerCase(java.util.Locale.ROOT);
        List<JsonNode> candidates = new ArrayList<>();
        synchronized (this) {
            for (JsonNode device : readObject(data.resolve("devices").resolve("library.json"))) {
                String manufacturer = device.path("device").path("manufacturer").asText("").toLowerCase(java.util.Locale.ROOT);
                String model = device.path("device").path("model").asText("").toLowerCase(java.util.Locale.ROOT);
                if ((!model.isBlank() && all.contains(model)) || (!manufacturer.isBlank() && all.contains(manufacturer))) {
                    candidates.add(summary(device));
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fields", seen.size());
        out.put("candidates", candidates);
        json(ex, 200, out);
    }

    /** A confirmed or a working device, counted once per installation. */
    private synchronized void devices(HttpExchange ex, String installation, String list) throws IOException {
        JsonNode device = body(ex);
        Path file = data.resolve("devices").resolve("library.json");
        ObjectNode library = readObject(file);
        String key = device.path("protocol").asText("") + "|" + device.path("manufacturer").asText("")
                + "|" + device.path("model").asText("");
        if ("||".equals(key)) key = device.toString();
        ObjectNode entry = library.has(key) ? (ObjectNode) library.get(key) : library.putObject(key);
        entry.set("device", device);
        ArrayNode who = entry.has(list) ? (ArrayNode) entry.get(list) : entry.putArray(list);
        boolean known = false;
        for (JsonNode one : who) known |= one.asText().equals(installation);
        if (!known) who.add(installation);
        writeJson(file, library);
        ObjectNode out = summary(entry);
        out.put("accepted", true);
        json(ex, 200, out);
    }

    private synchronized void library(HttpExchange ex) throws IOException {
        List<JsonNode> devices = new ArrayList<>();
        readObject(data.resolve("devices").resolve("library.json")).forEach(d -> devices.add(summary(d)));
        json(ex, 200, Map.of("devices", devices));
    }

    private static ObjectNode summary(JsonNode entry) {
        ObjectNode out = entry.path("device").deepCopy();
        out.put("installations", entry.path("installations").size());
        out.put("working", entry.path("working").size());
        return out;
    }

    /** Unique sale number floors: each number the till sends is kept as the highest seen, and the highest come back. */
    private synchronized void unp(HttpExchange ex, String installation) throws IOException {
        JsonNode floors = body(ex);
        Path file = dir(installation).resolve("unp-floors.json");
        ObjectNode kept = readObject(file);
        floors.properties().forEach(e -> {
            JsonNode before = kept.get(e.getKey());
            if (!e.getValue().isNumber() || before == null || !before.isNumber()
                    || e.getValue().asLong() > before.asLong()) {
                kept.set(e.getKey(), e.getValue());
            }
        });
        writeJson(file, kept);
        json(ex, 200, Map.of("floors", kept));
    }

    private static void texts(JsonNode node, List<String> into) {
        if (node.isValueNode()) into.add(node.asText());
        else node.forEach(child -> texts(child, into));
    }

    // ---------------------------------------------------------------- restore hand-off

    /** A phone leaves an envelope (PUT); the agent takes it (GET), once. */
    private synchronized void handoff(HttpExchange ex, String method, String box) throws IOException {
        if (!BOX.matcher(box).matches()) {
            refuse(ex, 400, "Номерът на кутията не е точно 22 знака.");
            return;
        }
        Path file = data.resolve("restore-handoff").resolve(box);
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] envelope = ex.getRequestBody().readNBytes(4097);
            if (envelope.length > 4096) {
                refuse(ex, 413, "Пликът е над 4096 байта.");
                return;
            }
            Files.createDirectories(file.getParent());
            Files.write(file, envelope);
            json(ex, 200, Map.of("ok", true));
        } else if ("GET".equals(method)) {
            if (!Files.isRegularFile(file)) {
                refuse(ex, 404, "Кутията е празна.");
                return;
            }
            byte[] envelope = Files.readAllBytes(file);
            Files.delete(file);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            bytes(ex, 200, envelope);
        } else {
            refuse(ex, 405, "Само GET и PUT.");
        }
    }

    // ---------------------------------------------------------------- the vendor's desk

    private void admin(HttpExchange ex, String method, String path) throws Exception {
        Map<String, String> q = query(ex);
        String installation = q.getOrDefault("installation", lastInstallation);
        Matcher m;
        if ("POST /admin/log-request".equals(method + " " + path) && installation != null) {
            byte[] id = new byte[8];
            RANDOM.nextBytes(id);
            String request = HexFormat.of().formatHex(id);
            asked.computeIfAbsent(installation, k -> new Asked()).logRequest = request;
            json(ex, 200, Map.of("installation", installation, "request", request));
        } else if ("POST /admin/update-check".equals(method + " " + path) && installation != null) {
            asked.computeIfAbsent(installation, k -> new Asked()).updateCheck = true;
            json(ex, 200, Map.of("installation", installation, "updateCheck", true));
        } else if ("POST /admin/releases/publish".equals(method + " " + path)) {
            json(ex, 200, Map.of("published", releases.publishAll()));
        } else if ("GET /admin/issues".equals(method + " " + path)) {
            List<JsonNode> all = new ArrayList<>();
            try (Stream<Path> files = Files.walk(data.resolve("installations"))) {
                for (Path file : files.filter(p -> p.getParent().getFileName().toString().equals("issues")
                        && p.toString().endsWith(".json")).toList()) all.add(readObject(file));
            }
            all.sort((a, b) -> Long.compare(a.path("id").asLong(), b.path("id").asLong()));
            json(ex, 200, all);
        } else if ("POST".equals(method) && (m = ADMIN_ISSUE.matcher(path)).matches()) {
            issueStatus(ex, m.group(1), q.getOrDefault("status", "RESOLVED"));
        } else if ("GET /admin/tunnels".equals(method + " " + path)) {
            json(ex, 200, relay.list());
        } else if ("POST".equals(method) && (m = HELP_PATH.matcher(path)).matches()) {
            JsonNode body = body(ex);
            if (m.group(2).equals("open")) relay.openHelp(ex, m.group(1), Path.of(body.path("dir").asText(".")));
            else relay.helpAction(ex, m.group(1), body.path("action").asText(""), body.get("params"));
        } else if ("PUT".equals(method) && path.startsWith("/admin/restore-handoff/")) {
            handoff(ex, "PUT", path.substring("/admin/restore-handoff/".length()));
        } else if (installation == null) {
            refuse(ex, 400, "No installation has called yet: give ?installation=<id>.");
        } else {
            refuse(ex, 404, "No such admin path: " + method + " " + path);
        }
    }

    private synchronized void issueStatus(HttpExchange ex, String id, String status) throws IOException {
        Path installations = data.resolve("installations");
        if (Files.isDirectory(installations)) {
            try (Stream<Path> dirs = Files.list(installations)) {
                for (Path dir : dirs.toList()) {
                    Path file = dir.resolve("issues").resolve(id + ".json");
                    if (Files.isRegularFile(file)) {
                        ObjectNode issue = readObject(file);
                        issue.put("status", status);
                        writeJson(file, issue);
                        json(ex, 200, issue);
                        return;
                    }
                }
            }
        }
        refuse(ex, 404, "No issue " + id + ".");
    }

    // ---------------------------------------------------------------- keeping and answering

    private String installation(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Installation-Id");
        String safe = id == null ? "" : SAFE_ID.matcher(id.strip()).replaceAll("");
        if (safe.isEmpty() || safe.startsWith(".")) return "unknown";
        lastInstallation = safe;
        return safe;
    }

    private Path dir(String installation) throws IOException {
        return Files.createDirectories(data.resolve("installations").resolve(installation));
    }

    /** Appends one JSON line, stamped with the time it came. */
    private synchronized void keep(String installation, String file, JsonNode node) throws IOException {
        Files.writeString(dir(installation).resolve(file), stamped(node).toString() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static ObjectNode stamped(JsonNode node) {
        ObjectNode out = MAPPER.createObjectNode();
        out.put("receivedAt", Instant.now().toString());
        if (node instanceof ObjectNode object) out.setAll(object);
        else out.set("body", node);
        return out;
    }

    private static JsonNode body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (bytes.length == 0) return MAPPER.createObjectNode();
        return MAPPER.readTree(bytes);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static ObjectNode readObject(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return MAPPER.createObjectNode();
        JsonNode node = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
        return node instanceof ObjectNode object ? object : MAPPER.createObjectNode();
    }

    static void writeJson(Path file, JsonNode node) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        bytes(ex, status, MAPPER.writeValueAsBytes(body));
    }

    static void refuse(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, Map.of("message", message));
    }

    static void bytes(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void empty(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }
}
