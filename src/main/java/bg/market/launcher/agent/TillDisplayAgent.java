package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/// Данные кассы, сохранённые в `till-display.json`.
///
/// Сохраняет присланное кассой в файл агента и отдаёт его в снимок
/// телеметрии вместе со списком сетевых адаптеров машины.
public final class TillDisplayAgent {

    /// Имя файла с данными кассы в каталоге агента.
    public static final String FILE = "till-display.json";

    /// Предел длины каждого сохраняемого текста.
    public static final int MAX_CHARS = 120;

    /**
     * Only these text fields survive a save. Anything else in the body is dropped.
     */
    private static final String[] TEXTS = {"pipeline", "sessionName", "tillVersion"};

    /// Ключ реестра класса сетевых адаптеров Windows; имена берутся из `DriverDesc`.
    private static final String ADAPTERS_KEY =
            "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Class"
                    + "\\{4d36e968-e325-11ce-bfc1-08002be10318}";

    private final Path file;
    private final Clock clock;
    private final Supplier<List<String>> adapterSource;

    /// Список адаптеров читается один раз за жизнь процесса.
    private volatile List<String> adapters;

    public TillDisplayAgent(Path agentDir) {
        this(agentDir, Clock.systemUTC(),
                TillDisplayAgent::windowsAdapters);
    }

    TillDisplayAgent(Path agentDir, Clock clock,
                     Supplier<List<String>> adapters) {
        this.file = agentDir.resolve(FILE);
        this.clock = clock;
        this.adapterSource = adapters;
    }

    /// Сохраняет снимок. Из того, что пришло, оставляет только известные
    /// поля и только их текст, обрезанный.
    public synchronized ObjectNode save(JsonNode body) throws IOException {
        // Synchronized because every save writes the same .part file, and two concurrent saves
        // would interleave in it.
        ObjectNode kept = Json.MAPPER.createObjectNode();
        for (String field : TEXTS) {
            JsonNode value = body == null ? null : body.get(field);
            // Objects and arrays are skipped. Numbers and booleans are kept as their text.
            if (value == null || !value.isValueNode() || value.isNull()) {
                continue;
            }
            String text = value.asText("").strip();
            // Stripped first, then cut, so a 150-character value keeps its first 120 characters.
            kept.put(field, text.length() > MAX_CHARS
                    ? text.substring(0, MAX_CHARS) : text);
        }
        JsonNode remote = body == null ? null : body.get("remoteSession");
        // Kept only when it is a real JSON boolean; the string "true" is dropped.
        if (remote != null && remote.isBoolean()) {
            kept.put("remoteSession", remote.asBoolean());
        }
        kept.put("receivedAt", clock.instant().toString());

        Files.createDirectories(file.getParent());
        // The content goes to .part and is then moved over the file in one step, so part() reads
        // either the old or the new whole file. A file system without atomic move makes save throw
        // IOException.
        Path part = file.resolveSibling(FILE + ".part");
        Files.writeString(part, Json.MAPPER.writeValueAsString(kept),
                StandardCharsets.UTF_8);
        Files.move(part, file, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        return kept;
    }

    /// Что уезжает в снимке, или null, если файла нет или он не читается.
    ///
    /// К сохранённым полям добавляется список сетевых адаптеров машины.
    public ObjectNode part() {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            JsonNode kept = Json.MAPPER.readTree(
                    Files.readString(file, StandardCharsets.UTF_8));
            if (!(kept instanceof ObjectNode object)) {
                return null;
            }
            // Adapters are added on every read and are never written to the file.
            ArrayNode list = object.putArray("adapters");
            adapters().forEach(list::add);
            return object;
        } catch (IOException | RuntimeException unreadable) {
            // снимку это не мешает, просто поля не будет
            return null;
        }
    }

    private List<String> adapters() {
        List<String> known = adapters;
        if (known != null) {
            return known;
        }
        try {
            // A null list from the source throws here and ends up as an empty list. The empty list
            // is cached too, so a failed query is not retried.
            known = List.copyOf(adapterSource.get());
        } catch (RuntimeException e) {
            // реестр не отдал, это ровно как его и не было
            known = List.of();
        }
        // Two callers racing here may both query the source; the later write wins.
        adapters = known;
        return known;
    }

    // ---- адаптеры Windows ----

    static List<String> windowsAdapters() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return List.of();
        }
        try {
            Process reg = new ProcessBuilder(
                    "reg", "query", ADAPTERS_KEY, "/s", "/v", "DriverDesc")
                    .redirectErrorStream(true)
                    .start();
            // Output is read before waiting so reg does not block on a full pipe. At most 65536
            // bytes are parsed.
            byte[] out = reg.getInputStream().readNBytes(65536);
            if (!reg.waitFor(5, TimeUnit.SECONDS)) {
                reg.destroyForcibly();
                return List.of();
            }
            // вывод reg в кодировке системы, а не в UTF-8
            return adaptersFrom(new String(out, Charset.defaultCharset()));
        } catch (IOException | RuntimeException e) {
            return List.of(); // нет reg или не запустился
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }

    /// Имена из вывода `reg query`: уникальные, обрезанные, не больше шести.
    static List<String> adaptersFrom(String regOutput) {
        // Keeps first-seen order and drops duplicates, which are compared after the cut to 120
        // characters. Only the first six names are returned.
        Set<String> names = new LinkedHashSet<>();
        for (String line : regOutput.split("\\R")) {
            String trimmed = line.strip();
            int type = trimmed.indexOf("REG_SZ");
            if (!trimmed.startsWith("DriverDesc") || type <= 0) {
                continue;
            }
            // For example, "DriverDesc    REG_SZ    Example Adapter" gives "Example Adapter".
            String name = trimmed.substring(type + "REG_SZ".length()).strip();
            if (!name.isEmpty()) {
                names.add(name.length() > MAX_CHARS
                        ? name.substring(0, MAX_CHARS) : name);
            }
        }
        return new ArrayList<>(names).subList(0, Math.min(6, names.size()));
    }
}
