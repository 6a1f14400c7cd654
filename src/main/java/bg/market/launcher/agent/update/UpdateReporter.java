package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.Json;
import bg.market.launcher.agent.LogSanitizer;
import bg.market.launcher.agent.VendorClient;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Updated launcher reports back, linking the result to the installation.
 *
 * Reporting is important but never essential for the update itself: the PC can be
 * offline, the API temporarily absent, or some error may have happened on the report
 * path itself. Therefore the reports wait in an outbox and are sent again later,
 * up to the confirmation from the API.
 */
public final class UpdateReporter {

    /**
     * Reports are posted to this path without a signature (see Post.over).
     */
    public static final String PATH = "/v1/updates/report";
    public static final String OUTBOX = "report-outbox.jsonl";
    public static final String CURSOR = "report-cursor.txt";

    /** Waiting reports are bounded, so that never-ending offline phase does not overload the disk. */
    private static final int MAX_OUTBOX = 200;

    /** The error text in a report is cut to this length. */
    private static final int MAX_ERROR = 500;

    /** The sending channel. In the software it is {@code VendorClient.postAnonymous}. */
    @FunctionalInterface
    public interface Post {
        void post(Map<String, Object> body) throws IOException;

        /** Reports are sent anonymously (unsigned). */
        static Post over(VendorClient client) {
            return body -> client.postAnonymous(PATH, body);
        }
    }

    /** Machine characteristics for the report. */
    public record Machine(String installationId, Long ramMb, Long freeDiskMb) {}

    private final Path dir;
    private final UpdateHistory history;
    private final Post post;
    private final Supplier<Machine> machine;
    private final Clock clock;
    /**
     * Volatile so lastError() can be read without waiting for the monitor that the synchronized
     * methods hold.
     */
    private volatile String lastError;

    public UpdateReporter(Path updatesDir, UpdateHistory history, Post post,
                          Supplier<Machine> machine, Clock clock) {
        this.dir = updatesDir;
        this.history = history;
        this.post = post;
        this.machine = machine;
        this.clock = clock;
    }

    /** The last error. */
    public String lastError() {
        return lastError;
    }

    // ---------------------------------------------------------------- queue

    /** Queues a report directly. */
    public synchronized void add(String fromVersion, String toVersion, String strategy,
                                 String phase, String result, String errorMessage) {
        // Failures end up in lastError and are never thrown, so a broken outbox cannot fail the
        // caller's update.
        try {
            List<Map<String, Object>> outbox = outbox();
            outbox.add(body(fromVersion, toVersion, strategy, phase, result,
                    errorMessage, null, null, clock.instant().toString()));
            write(outbox);
        } catch (IOException | RuntimeException failed) {
            lastError = "докладът не може да се запише: " + failed.getMessage();
        }
    }

    /**
     * Prepares waiting reports from the update history.
     * The cursor persists how many history entries have already turned into reports,
     * so that an entry is not reported twice nor is not dropped before sending.
     */
    public synchronized void sync() {
        try {
            List<UpdateHistory.Entry> entries = history.all();
            // A missing, non-numeric or negative cursor counts as 0, so the whole history is
            // queued again.
            int reported = cursor();
            if (reported > entries.size()) {
                // The history shrank: nothing in it is treated as new, and the stored cursor is
                // lowered to match so that later entries are queued.
                reported = entries.size();
                AppLayout.writeAtomically(dir.resolve(CURSOR), String.valueOf(reported));
            }
            if (reported == entries.size()) {
                return;
            }
            List<Map<String, Object>> outbox = outbox();
            // Only entries past the cursor are new. With cursor 3 and 5 entries, entries 3 and 4
            // are queued.
            for (UpdateHistory.Entry entry : entries.subList(reported, entries.size())) {
                outbox.add(body(entry.from(), entry.to(), entry.strategy(), entry.phase(),
                        entry.result(), entry.error(), entry.durationMs(), entry.downtimeMs(),
                        entry.at() == null ? null : entry.at().toString()));
            }
            // The outbox is written before the cursor. If the process stops between the two
            // writes, the same entries are queued again on the next sync, which gives duplicates
            // rather than lost reports.
            write(outbox);
            AppLayout.writeAtomically(dir.resolve(CURSOR), String.valueOf(entries.size()));
        } catch (IOException | RuntimeException failed) {
            lastError = "историята не може да се прочете за доклад: " + failed.getMessage();
        }
    }

    /**
     * Sends all waiting reports. Success is removed only the acknowledged reports;
     * on the first network error the remainder waits for the next cycle.
     *
     * @return the number of acknowledged reports
     */
    public synchronized int flush() {
        // History entries not yet queued join the outbox before anything is sent.
        sync();
        List<Map<String, Object>> outbox;
        try {
            outbox = outbox();
        } catch (IOException failed) {
            lastError = failed.getMessage();
            return 0;
        }
        int acknowledged = 0;
        int index = 0;
        // Removing the current report moves the next one to the same index.
        while (index < outbox.size()) {
            try {
                post.post(outbox.get(index));
                acknowledged++;
                outbox.remove(index);
                // Any acknowledged report clears an earlier error.
                lastError = null;
            } catch (VendorClient.VendorException refused) {
                int status = refused.status();
                // Other 4xx statuses are dropped. 401, 403, 429, 5xx and every other status keep
                // this report and all later ones for the next flush.
                if (status / 100 == 4 && status != 429 && status != 401 && status != 403) {
                    // The API itself has refused the report: there is no point in retrying — we drop it.
                    outbox.remove(index);
                } else {
                    lastError = refused.getMessage();
                    break;
                }
            } catch (IOException | RuntimeException offline) {
                lastError = offline.getMessage();
                break;
            }
        }
        try {
            // The outbox is written even after a break, so reports already acknowledged or dropped
            // are not sent again.
            write(outbox);
        } catch (IOException failed) {
            lastError = "докладите не можаха да се запишат: " + failed.getMessage();
        }
        return acknowledged;
    }

    /** Waiting reports. */
    public synchronized List<Map<String, Object>> waiting() {
        try {
            return outbox();
        } catch (IOException failed) {
            // A read error looks the same as an empty outbox.
            return List.of();
        }
    }

    // ------------------------------------------------------------- internals

    private Map<String, Object> body(String from, String to, String strategy, String phase,
                                     String result, String error, Long durationMs, Long downtimeMs,
                                     String at) {
        Machine current = machineNow();
        // Keys keep this insertion order in the serialized line.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("installationId", current.installationId());
        body.put("from", from);
        body.put("to", to);
        body.put("strategy", strategy);
        body.put("phase", phase);
        body.put("result", result);
        body.put("error", clean(error));
        body.put("durationMs", durationMs);
        body.put("downtimeMs", downtimeMs);
        body.put("at", at);
        body.put("ram", current.ramMb());
        body.put("freeDiskMb", current.freeDiskMb());
        return body;
    }

    private Machine machineNow() {
        try {
            Machine value = machine.get();
            // A null or failing supplier still yields a report, with installationId, ram and
            // freeDiskMb left null.
            return value == null ? new Machine(null, null, null) : value;
        } catch (RuntimeException failed) {
            // The report is more important than if one field in it is missing.
            return new Machine(null, null, null);
        }
    }

    /** Sanitizes the message, flattens line breaks and tabs, limits the length. */
    static String clean(String message) {
        // Null and blank messages both become null.
        if (message == null || message.isBlank()) {
            return null;
        }
        String value = LogSanitizer.clean(message)
                .replaceAll("[\\r\\n\\t]+", " ")
                .strip();
        // Runs of line breaks and tabs become one space ("a\r\n\tb" gives "a b"). The result is
        // then cut to MAX_ERROR characters.
        return value.length() > MAX_ERROR ? value.substring(0, MAX_ERROR) : value;
    }

    private int cursor() throws IOException {
        Path file = dir.resolve(CURSOR);
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(Files.readString(file, StandardCharsets.US_ASCII).strip()));
        } catch (NumberFormatException spoiled) {
            return 0;
        }
    }

    private List<Map<String, Object>> outbox() throws IOException {
        Path file = dir.resolve(OUTBOX);
        List<Map<String, Object>> outbox = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return outbox;
        }
        // The file holds one JSON object per line. Blank lines are skipped.
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            // An unparsable line is skipped here, so it is gone after the next write.
            try {
                outbox.add(Json.MAPPER.readValue(line,
                        new TypeReference<LinkedHashMap<String, Object>>() {}));
            } catch (IOException spoiled) {
                // A single broken line does not poison the whole outbox.
            }
        }
        return outbox;
    }

    private void write(List<Map<String, Object>> outbox) throws IOException {
        // No more than MAX_OUTBOX lines are ever written. With 230 queued, the 30 oldest are left
        // out.
        Files.createDirectories(dir);
        // The oldest waiting reports are dropped first.
        List<Map<String, Object>> kept = outbox.size() > MAX_OUTBOX
                ? outbox.subList(outbox.size() - MAX_OUTBOX, outbox.size())
                : outbox;
        StringBuilder content = new StringBuilder();
        for (Map<String, Object> body : kept) {
            content.append(Json.MAPPER.writeValueAsString(body)).append('\n');
        }
        AppLayout.writeAtomically(dir.resolve(OUTBOX), content.toString());
    }
}
