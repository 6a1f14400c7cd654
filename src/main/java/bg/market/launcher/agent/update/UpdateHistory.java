/*
 * Keeps a log of finished updates as JSON lines on disk. append serialises an Entry and writes it
 * under a JVM-wide lock, creating the folder and the file when needed. all reads the whole file
 * under the same lock and parses it outside the lock, and last builds on all. Nothing is cached
 * between calls, so every read sees what any instance has appended.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The finished updates, one JSON object a line in {@code updates/history.jsonl}. The file is read
 * on every call and only ever appended to - never trimmed, as UpdateReporter's cursor counts its
 * entries. Several instances on one file may live in one JVM, so appends are serialised for all.
 */
public final class UpdateHistory {

    public record Entry(Instant at, String from, String to, String strategy, String phase, String result,
                        String error, long durationMs, long downtimeMs) {
    }

    /** One lock for every instance, so two instances on the same file never interleave. */
    private static final Object LOCK = new Object();

    private final Path file;

    public UpdateHistory(Path file) {
        this.file = file;
    }

    public void append(Entry entry) throws IOException {
        // The line is built before the lock is taken, so only the disk work is serialised.
        byte[] line = (Json.MAPPER.writeValueAsString(entry) + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (LOCK) {
            // A bare file name has no parent and needs no folder.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** Every entry, oldest first; empty when there is no history yet. */
    public List<Entry> all() {
        List<String> lines;
        synchronized (LOCK) {
            try {
                // Reading under the lock keeps this JVM from seeing a line that another instance
                // is still appending.
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (NoSuchFileException none) {
                return List.of();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<Entry> entries = new ArrayList<>();
        for (String line : lines) {
            // Blank lines are skipped instead of failing to parse.
            if (line.isBlank()) continue;
            try {
                entries.add(Json.MAPPER.readValue(line, Entry.class));
            } catch (IOException damaged) {
                // A line cut short by a crash is skipped; the entries around it stay.
            }
        }
        return entries;
    }

    /** The newest {@code count} entries, newest first. */
    public List<Entry> last(int count) {
        List<Entry> all = all();
        // With five entries and a count of 3, the view is subList(2, 5), the three newest, copied
        // so that it can be reversed. A negative count gives an empty list, and a count above the
        // size gives every entry.
        List<Entry> newest = new ArrayList<>(all.subList(Math.max(0, all.size() - Math.max(0, count)), all.size()));
        Collections.reverse(newest);
        return newest;
    }
}
