/*
 * Builds a JSON snapshot of the machine and its local services and posts it anonymously to
 * /v1/telemetry, and separately ships new log lines to /v1/logs in chunks. snapshot() first
 * records machine facts. It then probes service health on a six-thread daemon pool, checks the
 * Postgres port over a plain socket, and reads replication status from replicated services that
 * probed UP. Last it adds the license, backup and update suppliers and the optional till, device
 * and fingerprint sources installed through setters. Each vendor answer goes to the log file
 * uploader, the snapshot answer also to onAnswer, and a lic_ key to onLicense. Both send methods
 * clear lastError on success and store the exception message on failure, so it reflects whichever
 * ran last.
 */
package bg.market.launcher.agent;

import bg.market.launcher.agent.update.HardwareFingerprint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Собирает снимок состояния машины и шлёт его вендору.
///
/// Проверяет каждый сервис, Postgres и репликацию, добавляет лицензию,
/// резервную копию, обновление, данные кассы, устройства и отпечаток железа.
/// Последнюю ошибку запоминает для показа в статусе.
public final class TelemetryAgent {

    /// Внутренний порт сервиса по имени.
    public record Service(String name, int port) {
    }

    /// Сервисы, у которых есть статус репликации.
    private static final Set<String> REPLICATED = Set.of(
            "product-service", "inventory-service", "partner-service",
            "purchase-service", "user-service", "sales-service",
            "notification-service");

    /// `"status"` в ответе `/actuator/health`, первое вхождение.
    private static final Pattern STATUS = Pattern.compile(
            "\"status\"\\s*:\\s*\"([A-Za-z_]+)\"");

    /// Сколько записей лога уходит одним запросом.
    private static final int LOGS_PER_POST = 400;

    private final VendorClient client;
    private final Path agentDir;
    private final List<Service> services;
    private final int pgPort;
    /**
     * license, backup and update are converted by tree() on every snapshot; a null result or a
     * RuntimeException becomes a JSON null, so these three fields are always present.
     */
    private final Supplier<Object> license;
    private final Supplier<Object> backup;
    private final Supplier<Object> update;
    /**
     * Receives only license keys that start with lic_, never the whole answer.
     */
    private final Consumer<String> onLicense;
    /// Получает полный ответ вендора на снимок.
    private final Consumer<JsonNode> onAnswer;

    /**
     * Keeps its read offsets in log-offsets.properties under agentDir; shipLogs commits them only
     * after every chunk of a batch was posted.
     */
    private final LogTailer tailer;
    private final LogFileUploader logFiles;
    /**
     * Used only for loopback calls; the 1.5 s connect timeout sits under the per-request timeouts
     * of 2 s (health) and 3 s (replication).
     */
    private final HttpClient local = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(1500)).build();
    /**
     * Shared by health and replication checks; daemon threads do not keep the JVM alive, and with
     * more than six services the extra probes queue for a free thread.
     */
    private final ExecutorService probes = Executors.newFixedThreadPool(6, r -> {
        Thread t = new Thread(r, "telemetry-probe");
        t.setDaemon(true);
        return t;
    });
    /**
     * Written by the send methods and read through lastError(), possibly from another thread,
     * hence volatile.
     */
    private volatile String lastError;

    /// Данные кассы для снимка. Если источник отдаёт null, шлём без них.
    private volatile Supplier<? extends JsonNode> tillDisplay = () -> null;

    public TelemetryAgent(VendorClient client, Path agentDir, Path logDir,
                          List<Service> services, int pgPort,
                          Supplier<Object> license,
                          Supplier<Object> backup,
                          Supplier<Object> update,
                          Consumer<String> onLicense) {
        // Same wiring with a handler that ignores the full vendor answer.
        this(client, agentDir, logDir, services, pgPort, license, backup,
                update, onLicense, answer -> { });
    }

    /// То же, но с обработчиком полного ответа вендора.
    public TelemetryAgent(VendorClient client, Path agentDir, Path logDir,
                          List<Service> services, int pgPort,
                          Supplier<Object> license,
                          Supplier<Object> backup,
                          Supplier<Object> update,
                          Consumer<String> onLicense,
                          Consumer<JsonNode> onAnswer) {
        this.client = client;
        this.agentDir = agentDir;
        // The service list is copied once, so later changes to the caller's list are not probed.
        this.services = List.copyOf(services);
        this.pgPort = pgPort;
        this.license = license;
        this.backup = backup;
        this.update = update;
        this.onLicense = onLicense;
        this.onAnswer = onAnswer;
        this.tailer = new LogTailer(logDir, agentDir.resolve("log-offsets.properties"));
        this.logFiles = new LogFileUploader(client, logDir, agentDir);
    }

    /**
     * Null after the last send succeeded, otherwise that failure's message, which itself can be
     * null when the exception carried none.
     */
    public String lastError() {
        return lastError;
    }

    /// Задаёт источник данных кассы для снимка.
    public void tillDisplay(Supplier<? extends JsonNode> source) {
        // Each snapshot calls whatever supplier is installed at that moment; a supplier returning
        // null or throwing just leaves out the display field.
        this.tillDisplay = source;
    }

    /// Источник списка устройств для снимка.
    private volatile Supplier<? extends Collection<DeviceTokens.Device>> phones =
            () -> null;

    /**
     * A null collection leaves the devices field out of the snapshot instead of reporting zero
     * devices.
     */
    public void phones(Supplier<? extends Collection<DeviceTokens.Device>> source) {
        this.phones = source;
    }

    /// Отпечаток железа для снимка.
    private volatile Supplier<HardwareFingerprint.Fingerprint> fingerprint = () -> null;

    public void fingerprint(Supplier<HardwareFingerprint.Fingerprint> source) {
        this.fingerprint = source;
    }

    /// Сколько активных устройств с подписью и без неё.
    ///
    /// Нет списка, нет поля: null вместо нулей.
    ///
    /// Остановленные, отклонённые и неиспользованные устройства не считаются.
    static ObjectNode deviceCounts(Collection<DeviceTokens.Device> all) {
        // Null here, not an empty count, is what tells snapshot() to omit the devices field.
        if (all == null) {
            return null;
        }
        int signed = 0;
        int unsigned = 0;
        for (DeviceTokens.Device d : all) {
            // Example: one stopped, one signed active and one unsigned active device give
            // {"signed":1,"unsigned":1}.
            if (d.stoppedAt() != null || d.refusedAt() != null
                    || RemoteDevices.unused(d)) {
                continue;
            }
            if (d.signed()) {
                signed++;
            } else {
                unsigned++;
            }
        }
        ObjectNode counts = Json.MAPPER.createObjectNode();
        counts.put("signed", signed);
        counts.put("unsigned", unsigned);
        return counts;
    }

    /// Снимок → вендор. Ключ лицензии из ответа передаётся в `onLicense`.
    public void sendSnapshot() {
        try {
            // snapshot() runs on the calling thread and blocks until every probe finishes or its
            // join times out.
            JsonNode answer = client.postAnonymous("/v1/telemetry", snapshot());
            lastError = null;
            // A missing answer, license node or key yields null, so nothing reaches onLicense.
            String key = answer == null ? null : answer.path("license").path("key").asText(null);
            if (key != null && key.startsWith("lic_")) {
                onLicense.accept(key);
            }
            // lastError is already cleared above, so an exception thrown by these handlers
            // replaces it with that handler's message.
            if (answer != null) {
                logFiles.onAnswer(answer);
                onAnswer.accept(answer);
            }
        } catch (Exception e) {
            lastError = e.getMessage();
        }
    }

    /// Отправляет новые строки логов частями; хотя бы один запрос уходит всегда.
    public void shipLogs() {
        try {
            LogTailer.Batch batch = tailer.poll();
            List<LogTailer.Entry> entries = batch.entries();
            int i = 0;
            // do-while posts even an empty batch: 0 entries give one post with an empty list; 900
            // entries give chunks 0–400, 400–800 and 800–900, three posts.
            do {
                List<LogTailer.Entry> chunk =
                        entries.subList(i, Math.min(entries.size(), i + LOGS_PER_POST));
                JsonNode answer = client.postAnonymous("/v1/logs", Map.of("entries", chunk));
                // Every chunk's answer, not only the last, reaches the log file uploader.
                logFiles.onAnswer(answer);
                i += LOGS_PER_POST;
            } while (i < entries.size());
            // двигаем границу только после всего: упало посередине, пачка
            // уйдёт заново целиком
            tailer.commit(batch);
            lastError = null;
        } catch (Exception e) {
            lastError = e.getMessage();
        }
    }

    // ---- снимок ----

    ObjectNode snapshot() {
        ObjectNode root = Json.MAPPER.createObjectNode();
        // Instant.toString is ISO-8601 in UTC.
        root.put("collectedAt", Instant.now().toString());
        root.set("machine", machine());

        // сервисы проверяем параллельно, каждая проверка ждёт до 2 секунд
        List<CompletableFuture<ObjectNode>> checks = new ArrayList<>();
        // All probes are started before the first join so they run concurrently on the pool.
        for (Service s : services) {
            checks.add(CompletableFuture.supplyAsync(() -> probe(s), probes));
        }
        ArrayNode serviceNodes = root.putArray("services");
        List<ObjectNode> up = new ArrayList<>();
        for (CompletableFuture<ObjectNode> check : checks) {
            // A probe that times out or fails to complete is dropped from services entirely rather
            // than listed as down.
            ObjectNode node = join(check);
            if (node != null) {
                serviceNodes.add(node);
                // Only nodes with up=true feed the replication step below.
                if (node.path("up").asBoolean(false)) {
                    up.add(node);
                }
            }
        }

        ObjectNode postgres = root.putObject("postgres");
        postgres.put("port", pgPort);
        // Only a TCP connect within 1 s; no database query is made.
        postgres.put("up", reachable(pgPort));

        ArrayNode replication = root.putArray("replication");
        List<CompletableFuture<ObjectNode>> reps = new ArrayList<>();
        for (ObjectNode node : up) {
            String name = node.path("name").asText();
            // Example: if user-service probed down it gets no replication entry, even though it is
            // in REPLICATED.
            if (REPLICATED.contains(name)) {
                reps.add(CompletableFuture.supplyAsync(
                        () -> replication(name, node.path("port").asInt()), probes));
            }
        }
        for (CompletableFuture<ObjectNode> f : reps) {
            ObjectNode node = join(f);
            if (node != null) {
                replication.add(node);
            }
        }

        root.set("license", tree(license));
        root.set("backup", tree(backup));
        root.set("update", tree(update));
        try {
            // Ordered before devices and fingerprint, but a failure here does not stop those,
            // since each source has its own catch.
            JsonNode display = tillDisplay.get();
            if (display != null) {
                root.set("display", display);
            }
        } catch (RuntimeException ignored) {
            // данные кассы не должны ронять снимок
        }
        try {
            ObjectNode devices = deviceCounts(phones.get());
            if (devices != null) {
                root.set("devices", devices);
            }
        } catch (RuntimeException ignored) {
            // то же: устройства не повод потерять снимок
        }
        try {
            HardwareFingerprint.Fingerprint fp = fingerprint.get();
            // An empty fingerprint is omitted, the same as a missing one.
            if (fp != null && !fp.isEmpty()) {
                ObjectNode fpNode = root.putObject("fingerprint");
                fpNode.put("disk", fp.disk());
                fpNode.put("board", fp.board());
                fpNode.put("mac", fp.mac());
            }
        } catch (RuntimeException ignored) {
            // никому не мешает отправке
        }
        return root;
    }

    private ObjectNode machine() {
        ObjectNode m = Json.MAPPER.createObjectNode();
        m.put("os", System.getProperty("os.name"));
        m.put("osVersion", System.getProperty("os.version"));
        m.put("arch", System.getProperty("os.arch"));
        m.put("java", System.getProperty("java.version"));
        m.put("cpus", Runtime.getRuntime().availableProcessors());
        // COMPUTERNAME is a Windows environment variable; where absent or blank the field is
        // omitted.
        String computer = System.getenv("COMPUTERNAME");
        if (computer != null && !computer.isBlank()) {
            m.put("computer", computer);
        }
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // Only the com.sun.management subtype exposes memory sizes; integer division
            // truncates, e.g. 17179869184 bytes gives 16384 MB.
            if (os instanceof com.sun.management.OperatingSystemMXBean big) {
                m.put("memTotalMb", big.getTotalMemorySize() / (1024 * 1024));
                m.put("memFreeMb", big.getFreeMemorySize() / (1024 * 1024));
            }
            // JVM uptime in whole minutes, truncated: 125000 ms gives 2.
            m.put("launcherUptimeMin",
                    ManagementFactory.getRuntimeMXBean().getUptime() / 60000);
        } catch (RuntimeException | LinkageError ignored) {
            // на чужом JDK класса нет, и бог с ним
        }
        // диск мерим по ближайшему существующему каталогу агента,
        // заводить его сами не будем
        File disk = agentDir.toFile();
        // Climbs parents until one exists, so space is measured on the volume the agent directory
        // would live on.
        while (disk != null && !disk.exists()) {
            disk = disk.getParentFile();
        }
        // If no ancestor exists at all, both disk fields are left out.
        if (disk != null) {
            m.put("diskTotalMb", disk.getTotalSpace() / (1024 * 1024));
            m.put("diskFreeMb", disk.getUsableSpace() / (1024 * 1024));
        }
        return m;
    }

    private ObjectNode probe(Service s) {
        ObjectNode n = Json.MAPPER.createObjectNode();
        n.put("name", s.name());
        n.put("port", s.port());
        long started = System.nanoTime();
        try {
            HttpResponse<String> r = local.send(
                    HttpRequest.newBuilder(URI.create(
                                    "http://127.0.0.1:" + s.port() + "/actuator/health"))
                            .timeout(Duration.ofSeconds(2)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Takes the first "status" match; a null body or no match yields "?".
            Matcher m = STATUS.matcher(r.body() == null ? "" : r.body());
            String status = m.find() ? m.group(1) : "?";
            // Up needs both HTTP 200 and status UP: 503 with DOWN, or 200 with "?", both give
            // up=false.
            n.put("up", r.statusCode() == 200 && "UP".equals(status));
            n.put("status", status);
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the pool
            // thread still sees it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            n.put("up", false);
            n.put("status", "DOWN");
        }
        // Measured on failures too, so a timed-out probe reports roughly its timeout.
        n.put("ms", (System.nanoTime() - started) / 1_000_000);
        return n;
    }

    /// То же, что клиенту показывает окно репликации, решать не тут.
    private ObjectNode replication(String service, int port) {
        try {
            HttpResponse<String> r = local.send(
                    HttpRequest.newBuilder(URI.create(
                                    "http://127.0.0.1:" + port + "/api/replication/status"))
                            .timeout(Duration.ofSeconds(3)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any non-200 reply means no replication entry for this service.
            if (r.statusCode() != 200) {
                return null;
            }
            JsonNode src = Json.MAPPER.readTree(r.body());
            // переносим только известные поля
            ObjectNode out = Json.MAPPER.createObjectNode();
            out.put("service", service);
            copy(src, out, "nodeId", "clusterRole", "changeCount", "waiting",
                    "conflicts", "pendingBinaries", "lastCycleAt", "lastCycleError");
            // Sanitizing happens after copying, on the outgoing node, so the parsed reply itself
            // is untouched.
            sanitize(out, "lastCycleError");
            ArrayNode peers = out.putArray("peers");
            int count = 0;
            for (JsonNode p : src.path("peers")) {
                // count++ >= 10 lets counts 0–9 through, so at most ten peers are kept; the same
                // cap applies to problems.
                if (count++ >= 10) {
                    break;
                }
                ObjectNode peer = peers.addObject();
                copy(p, peer, "nodeId", "lastSuccessAt", "lastAttemptAt",
                        "lastError", "consecutiveFailures", "clockSkewMillis", "transport");
                sanitize(peer, "lastError");
            }
            ArrayNode problems = out.putArray("problems");
            count = 0;
            for (JsonNode p : src.path("problems")) {
                if (count++ >= 10) {
                    break;
                }
                ObjectNode keep = problems.addObject();
                copy(p, keep, "entityType", "entityId", "reason", "conflict",
                        "attempts", "lastFailedAt");
                sanitize(keep, "reason");
                // Trimmed after sanitizing: a 450-character reason becomes its first 300
                // characters plus " …", 302 in all.
                if (keep.path("reason").asText("").length() > 300) {
                    keep.put("reason", keep.path("reason").asText().substring(0, 300) + " …");
                }
            }
            return out;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null; // без ответа это просто нет репликации
        }
    }

    /**
     * Only textual values are replaced; numbers, objects or absent fields stay as copied.
     */
    private static void sanitize(ObjectNode node, String field) {
        if (node.path(field).isTextual()) {
            node.put(field, LogSanitizer.clean(node.path(field).asText()));
        }
    }

    /**
     * Absent fields and explicit JSON nulls are both skipped, so the output never carries a null
     * field.
     */
    private static void copy(JsonNode from, ObjectNode to, String... fields) {
        for (String f : fields) {
            if (from.has(f) && !from.get(f).isNull()) {
                to.set(f, from.get(f));
            }
        }
    }

    private boolean reachable(int port) {
        // try-with-resources closes the socket on both success and failure.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonNode tree(Supplier<Object> source) {
        try {
            Object value = source.get();
            // A null value becomes a JSON null; anything else goes through the shared mapper's
            // valueToTree.
            return value == null ? Json.MAPPER.nullNode() : Json.MAPPER.valueToTree(value);
        } catch (RuntimeException e) {
            return Json.MAPPER.nullNode(); // не вышло посчитать, минус одно поле
        }
    }

    private static ObjectNode join(CompletableFuture<ObjectNode> future) {
        try {
            // The 8 s limit starts when join is called; because the futures already run in
            // parallel, later joins usually wait less.
            return future.get(8, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Timeouts, interrupts and failures inside the task all end as null, which the callers
            // treat as "leave this entry out".
            return null;
        }
    }
}
