package bg.market.launcher.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Чете новите записи от файловете .log на услугите.
 */
final class LogTailer {

    /** Колко байта от края се четат от файл без запазено отместване. */
    static final int FIRST_TAIL_BYTES = 64 << 10;

    /** Най-много байта от един файл на едно четене. */
    static final int MAX_READ_BYTES = 256 << 10;

    /** Най-много INFO записи на едно четене. */
    static final int MAX_INFO_PER_POLL = 200;

    /** Най-много записи на едно четене. */
    static final int MAX_ENTRIES_PER_POLL = 1000;

    /** Най-много знаци в съобщение. */
    private static final int MAX_MESSAGE_CHARS = 1500;

    /** Най-много знаци в следата. */
    private static final int MAX_TRACE_CHARS = 4000;

    /** Най-много редове в следата. */
    private static final int MAX_TRACE_LINES = 60;

    /** Файл, променян преди по-малко от толкова, още се пише - последният му запис чака. */
    private static final long STILL_WRITING_MILLIS = 2_000;

    /** Един запис от журнала. */
    record Entry(String service, String ts, String level, String logger, String message, String trace) {
    }

    /**
     * Прочетените записи и новите отмествания - запазват се с {@link #commit}.
     */
    record Batch(List<Entry> entries, Map<String, Long> offsets) {
    }

    /** Ред във формата на Spring Boot. */
    private static final Pattern SPRING = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:[+-]\\d{2}:\\d{2}|Z)?)"
                    + "\\s+(TRACE|DEBUG|INFO|WARN|ERROR)\\s+\\d+\\s+---\\s+\\[[^\\]]*\\]"
                    + "\\s+\\[[^\\]]*\\]\\s+(\\S+)\\s*:\\s?(.*)$");

    private static final Pattern ERROR_WORDS = Pattern.compile(
            "(?i)\\b(error|exception|failed|fatal|panic)\\b");

    private static final Pattern WARN_WORDS = Pattern.compile(
            "(?i)\\b(warn|warning|timed out|timeout|refused|denied)\\b");

    private final Path logDir;
    private final Path offsetsFile;
    private final Map<String, Long> offsets = new LinkedHashMap<>();

    LogTailer(Path logDir, Path offsetsFile) {
        this.logDir = logDir;
        this.offsetsFile = offsetsFile;
        if (Files.exists(offsetsFile)) {
            Properties saved = new Properties();
            try (InputStream in = Files.newInputStream(offsetsFile)) {
                saved.load(in);
                for (String name : saved.stringPropertyNames()) {
                    // A bad number or read error drops every offset, so each file restarts from
                    // its last 64 KiB rather than from a wrong place.
                    offsets.put(name, Long.parseLong(saved.getProperty(name).trim()));
                }
            } catch (IOException | NumberFormatException e) {
                // Повредените отмествания се пренебрегват.
                offsets.clear();
            }
        }
    }

    /** Чете новото в журналите от последното запазено отместване. */
    Batch poll() {
        // These offsets reach the saved map only through commit, so a batch that is never
        // committed is read again next time.
        Map<String, Long> next = new LinkedHashMap<>();
        List<Entry> all = new ArrayList<>();

        File[] files = logDir.toFile().listFiles((dir, name) -> name.endsWith(".log"));
        if (files != null) {
            // Entries are grouped by file in name order. The caps below drop from the front of
            // this order.
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                try {
                    // An unreadable file gets no entry in next, so its saved offset stays.
                    readFile(file, all, next);
                } catch (IOException | RuntimeException e) {
                    // Файл, който не се чете, се пропуска.
                }
            }
        }

        // Излишните INFO записи отпадат първи, от най-старите.
        int infos = (int) all.stream().filter(e -> "INFO".equals(e.level())).count();
        // Example: 250 INFO and 900 other entries lose the first 50 INFO, leaving 1100, and then
        // the last 1000 are kept. Dropped entries are not read again, since the offsets still move
        // past them.
        if (infos > MAX_INFO_PER_POLL) {
            int drop = infos - MAX_INFO_PER_POLL;
            List<Entry> kept = new ArrayList<>();
            for (Entry e : all) {
                if ("INFO".equals(e.level()) && drop > 0) {
                    drop--;
                    continue;
                }
                kept.add(e);
            }
            all = kept;
        }
        if (all.size() > MAX_ENTRIES_PER_POLL) {
            all = new ArrayList<>(all.subList(all.size() - MAX_ENTRIES_PER_POLL, all.size()));
        }
        return new Batch(all, next);
    }

    /** Запазва отместванията на прочетеното. */
    void commit(Batch batch) {
        offsets.putAll(batch.offsets());
        Properties out = new Properties();
        offsets.forEach((k, v) -> out.setProperty(k, Long.toString(v)));
        try {
            Files.createDirectories(offsetsFile.getParent());
            try (OutputStream stream = Files.newOutputStream(offsetsFile)) {
                // A failed write still leaves the new offsets in memory. Only after a restart are
                // files read from the older saved values.
                out.store(stream, "log offsets");
            }
        } catch (IOException e) {
            // Неуспешният запис се пренебрегва.
        }
    }

    private void readFile(File file, List<Entry> out, Map<String, Long> next) throws IOException {
        String name = file.getName();
        String service = name.substring(0, name.length() - ".log".length());
        long size = file.length();

        Long saved = offsets.get(name);
        // A saved offset is always a line start, because readFile stores only a point after a
        // '\n', a record's first line or the file size.
        boolean aligned = saved != null;
        long start;
        if (saved == null) {
            // Example: a new 1 MiB file is read from 1 MiB − 64 KiB. Its likely partial first line
            // is skipped below.
            start = Math.max(0, size - FIRST_TAIL_BYTES);
        } else if (saved > size) {
            // Файлът е съкратен - чете се отначало.
            start = 0;
        } else {
            start = saved;
        }
        // Чете се най-много MAX_READ_BYTES от края.
        if (size - start > MAX_READ_BYTES) {
            // Example: saved offset 0 on a 1 MiB file gives start 768 KiB. The older part is never
            // read.
            start = size - MAX_READ_BYTES;
            aligned = false;
        }
        if (start >= size) {
            next.put(name, size);
            return;
        }

        byte[] data = new byte[(int) (size - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(data);
        }

        int from = 0;
        if (!aligned && start > 0) {
            // Първият ред може да е непълен - започва се от следващия.
            int nl = indexOf(data, 0);
            // With no line end, nothing is stored for this file, so the next poll starts from the
            // same saved place.
            if (nl < 0) {
                return;
            }
            from = nl + 1;
        }
        // Чете се до последния завършен ред.
        int end = lastNewline(data) + 1;
        // A last line without '\n' waits for the next poll. With no '\n' at all, end is 0 and
        // nothing is read.
        if (end <= from) {
            return;
        }

        boolean stillWriting = System.currentTimeMillis()
                - file.lastModified() < STILL_WRITING_MILLIS;

        List<Entry> parsed = new ArrayList<>();
        LogSanitizer.Lines plainLines = new LogSanitizer.Lines();
        Builder current = null;
        int currentStart = from;
        int pos = from;
        while (pos < end) {
            int nl = indexOf(data, pos);
            int lineEnd = nl >= 0 && nl < end ? nl : end;
            String line = new String(data, pos, lineEnd - pos, StandardCharsets.UTF_8);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int lineStart = pos;
            pos = lineEnd + 1;

            Matcher m = SPRING.matcher(line);
            boolean springLine = m.matches();
            if (!springLine && isBanner(line)) {
                continue;
            }
            if (springLine) {
                if (current != null) {
                    current.finish(service, parsed, plainLines);
                }
                current = new Builder(m.group(1), m.group(2), m.group(3), m.group(4), true);
                currentStart = lineStart;
            } else if (current != null && (current.spring || continuation(line))) {
                // A Spring record takes every line up to the next Spring line. A plain record
                // takes only continuation lines.
                current.addTrace(line);
            } else {
                // Noise is dropped only where it would start a new plain record. Inside a record
                // it goes to the trace.
                if (isNoise(line)) {
                    continue;
                }
                if (current != null) {
                    current.finish(service, parsed, plainLines);
                }
                // Ред извън формата на Spring - нивото се познава по думите.
                current = new Builder(null, guessLevel(line), null, line, false);
                currentStart = lineStart;
            }
        }

        long consumedTo = start + end;
        if (current != null) {
            // The unfinished record is not emitted, and the offset goes back to its first line, so
            // it is parsed whole once the file settles. Earlier records are still returned.
            if (stillWriting) {
                // Последният запис може още да се пише - чете се отново следващия път.
                consumedTo = start + currentStart;
            } else {
                current.finish(service, parsed, plainLines);
            }
        }
        out.addAll(parsed);
        next.put(name, consumedTo);
    }

    /** Продължение на предишния запис - отстъп, Caused by, at или "...". */
    private static boolean continuation(String line) {
        return line.startsWith(" ") || line.startsWith("\t")
                || line.startsWith("Caused by") || line.startsWith("at ")
                || line.startsWith("...");
    }

    /** Банер на Spring Boot или рисунка от ASCII. */
    private static boolean isBanner(String line) {
        return line.contains("____") || line.contains("___)") || line.contains("=====")
                || line.contains("Spring Boot ::") || line.startsWith("( ( )")
                || line.stripLeading().startsWith("/\\\\");
    }

    /** Празен ред или ред, започващ с отстъп или символ. */
    private static boolean isNoise(String line) {
        return line.isBlank() || " \t/\\('=:".indexOf(line.charAt(0)) >= 0;
    }

    /**
     * Познава нивото на ред по думите в него.
     */
    static String guessLevel(String line) {
        // ERROR_WORDS is checked first, so a line with both kinds of words counts as ERROR.
        if (ERROR_WORDS.matcher(line).find()) {
            return "ERROR";
        }
        return WARN_WORDS.matcher(line).find() ? "WARN" : "INFO";
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static int lastNewline(byte[] data) {
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String cap(String text, int max) {
        return text.length() > max ? text.substring(0, max) + " …" : text;
    }

    /** Запис, който може да е многоредов. */
    private static final class Builder {
        final String ts;
        final String level;
        final String logger;
        final String message;
        final boolean spring;
        final StringBuilder trace = new StringBuilder();
        int lines;

        Builder(String ts, String level, String logger, String message, boolean spring) {
            this.ts = ts;
            this.level = level;
            this.logger = logger;
            this.message = message;
            this.spring = spring;
        }

        void addTrace(String line) {
            // lines counts every line, kept or not. The "…" marker is added once, on the 61st
            // line, even when the character limit stopped the trace earlier.
            if (lines < MAX_TRACE_LINES && trace.length() < MAX_TRACE_CHARS) {
                trace.append(line).append('\n');
            } else if (lines == MAX_TRACE_LINES) {
                // Следата е отрязана.
                trace.append("…\n");
            }
            lines++;
        }

        /**
         * Добавя обезличения запис, освен ако е DEBUG или TRACE.
         */
        void finish(String service, List<Entry> into, LogSanitizer.Lines plainLines) {
            // Dropped here, after parsing, so their bytes still count as consumed.
            if ("TRACE".equals(level) || "DEBUG".equals(level)) {
                return;
            }
            // Записите от Spring се чистят поотделно, а другите делят общо състояние.
            LogSanitizer.Lines lines = spring ? new LogSanitizer.Lines() : plainLines;
            // The message is capped after cleaning. The trace is capped before, so its cleaned
            // length can differ from MAX_TRACE_CHARS.
            String cleanMessage = cap(lines.line(message), MAX_MESSAGE_CHARS);
            String traceText = trace.length() == 0 ? null
                    : lines.text(cap(trace.toString().stripTrailing(), MAX_TRACE_CHARS));
            into.add(new Entry(service, ts, level, logger, cleanMessage, traceText));
        }
    }
}
