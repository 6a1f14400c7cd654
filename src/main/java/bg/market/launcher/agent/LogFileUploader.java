/*
 * Collects the tails of the .log and .err files into a zip and uploads it when a server answer
 * asks for one. onAnswer checks the request id and lets only one upload run at a time, on a daemon
 * thread. upload builds the zip with write, which passes each tail through clean, then sends the
 * zip and deletes it. The busy flag and the volatile done and lastError fields are shared between
 * the caller's thread and the upload thread.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Изпраща журналите като .zip на сървъра, когато той ги поиска. Всеки ред минава през
 * {@link LogSanitizer}.
 */
final class LogFileUploader {

    /** Най-много байта от края на един файл. */
    static final long MAX_TAIL_BYTES = 16L << 20;

    /** Най-много байта общо от всички файлове. */
    static final long MAX_TOTAL_BYTES = 64L << 20;

    /**
     * A request id must be 8 to 64 lowercase hex characters, or the answer is ignored.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("[0-9a-f]{8,64}");

    private final VendorClient client;
    private final Path logDir;
    private final Path workDir;
    /**
     * Set by compareAndSet in onAnswer and cleared in the thread's finally, so a second request is
     * dropped while an upload runs.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * The id of the last request that was uploaded or answered with 409, so it is not sent again.
     */
    private volatile String done;
    private volatile String lastError;

    LogFileUploader(VendorClient client, Path logDir, Path workDir) {
        this.client = client;
        this.logDir = logDir;
        this.workDir = workDir;
    }

    /** Последната грешка при изпращане. */
    String lastError() {
        return lastError;
    }

    /** Обработва отговора на сървъра - при поискан файл го праща на заден план, само веднъж. */
    void onAnswer(JsonNode answer) {
        String request = answer == null ? null : answer.path("logFile").path("request").asText(null);
        // The busy check comes last, so the flag is taken only after every other condition has
        // passed.
        if (request == null || !REQUEST_ID.matcher(request).matches()
                || request.equals(done) || !busy.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                upload(request);
            } finally {
                busy.set(false);
            }
        }, "agent-log-file");
        thread.setDaemon(true);
        thread.start();
    }

    /** Праща журналите. */
    void upload(String request) {
        // The finally block deletes this file whether the upload succeeds or fails.
        Path zip = workDir.resolve("log-file-" + request + ".zip");
        try {
            Files.createDirectories(workDir);
            write(logDir, zip);
            client.putFileAnonymous("/v1/logs/file/" + request, zip);
            done = request;
            lastError = null;
        } catch (VendorClient.VendorException e) {
            // A 409 status still marks the request as done, so onAnswer will not retry it, but
            // lastError keeps the message.
            if (e.status() == 409) {
                done = request;
            }
            lastError = e.getMessage();
        } catch (IOException | RuntimeException e) {
            lastError = e.getMessage();
        } finally {
            try {
                Files.deleteIfExists(zip);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Пише в {@code zip} краищата на файловете .log и .err от {@code logDir}, най-новите първи,
     * до {@link #MAX_TOTAL_BYTES} общо, и info.txt с описание на събраното.
     */
    static void write(Path logDir, Path zip) throws IOException {
        // listFiles returns null if the folder is missing or unreadable, and then the zip holds
        // only info.txt.
        File[] files = logDir.toFile().listFiles(f -> f.isFile()
                && (f.getName().endsWith(".log") || f.getName().endsWith(".err")));
        if (files == null) {
            files = new File[0];
        }

        // Newest first, so the shared byte budget goes to the most recently modified files.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        StringBuilder info = new StringBuilder();
        info.append("Събрано: ").append(Instant.now()).append('\n');
        String host = System.getenv("COMPUTERNAME");
        if (host != null && !host.isBlank()) {
            info.append("Компютър: ").append(host).append('\n');
        }
        info.append("Папка: ").append(logDir.toAbsolutePath()).append("\n\n");
        long total = 0;

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (File file : files) {
                long size = file.length();
                // For example, with 60 MiB already taken, a 20 MiB file gets min(20, min(16, 4)) =
                // 4 MiB. Once the total reaches 64 MiB, part is 0 and later files are skipped.
                long part = Math.min(size, Math.min(MAX_TAIL_BYTES, MAX_TOTAL_BYTES - total));
                if (size == 0) {
                    info.append(file.getName()).append(": празен\n");
                    continue;
                }
                if (part <= 0) {
                    info.append(file.getName()).append(": ").append(size)
                            .append(" байта - пропуснат (над общата граница)\n");
                    continue;
                }
                byte[] data;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    // part is never more than MAX_TAIL_BYTES, so it fits in an int.
                    data = new byte[(int) part];
                    raf.seek(size - part);
                    raf.readFully(data);
                } catch (IOException e) {
                    info.append(file.getName()).append(": не се чете - ").append(e.getMessage()).append('\n');
                    continue;
                }
                total += part;

                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                // If only the tail was read, clean drops its first line, which may be cut off.
                clean(data, part < size, out);
                out.closeEntry();

                info.append(file.getName()).append(": ").append(size).append(" байта")
                        .append(part < size ? " - само последните " + part : "")
                        .append('\n');
            }
            // info.txt is written last so it can list every file, including skipped, empty and
            // unreadable ones.
            out.putNextEntry(new ZipEntry("info.txt"));
            out.write(info.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /**
     * Пише обезличеното съдържание на {@code data} ред по ред. Непроменените редове се пишат
     * с оригиналните им байтове.
     *
     * @param cut {@code true}, ако {@code data} е изрязан отпред - тогава първият, непълен ред се пропуска
     */
    static void clean(byte[] data, boolean cut, OutputStream out) throws IOException {
        int pos = 0;
        if (cut) {
            // If a cut tail has no newline at all, pos ends past the data and nothing is written
            // for that file.
            while (pos < data.length && data[pos] != '\n') {
                pos++;
            }
            pos++;
        }

        // One Lines per file, so text hidden over several lines stays hidden across that file's
        // lines but not into the next file.
        LogSanitizer.Lines lines = new LogSanitizer.Lines();

        ByteArrayOutputStream line = new ByteArrayOutputStream(512);
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }

            // ISO_8859_1 maps each byte to one char from 0 to 255. Chars up to 0xFF are written
            // back as single bytes, and others, such as the Cyrillic in "[скрито]", are written as
            // UTF-8.
            String text = new String(data, pos, end - pos, StandardCharsets.ISO_8859_1);
            String cleaned = lines.line(text);
            if (cleaned.equals(text)) {
                // Редът не е променен - пишат се оригиналните байтове.
                out.write(data, pos, end - pos);
            } else {
                line.reset();
                for (int i = 0; i < cleaned.length(); i++) {
                    char c = cleaned.charAt(i);
                    if (c <= 0xFF) {
                        line.write(c);
                    } else {
                        line.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
                    }
                }
                line.writeTo(out);
            }
            // A newline is added only where one stood in the data, so a tail without a final
            // newline stays without one.
            if (end < data.length) {
                out.write('\n');
            }
            pos = end + 1;
        }
    }
}
