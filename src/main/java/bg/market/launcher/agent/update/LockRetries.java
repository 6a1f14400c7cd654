package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Properties;

/**
 * Брояч на неуспешните опити заради заключване — по версия и по нощ, пазен във файл.
 */
final class LockRetries {

    static final String FILE = "lock-retries.properties";

    /** Опити за една нощ. */
    static final int PER_NIGHT = 3;

    static final int TELL_AFTER_NIGHTS = 3;

    private final Path file;
    private final Clock clock;

    LockRetries(Path file, Clock clock) {
        this.file = file;
        this.clock = clock;
    }

    /** Нощта започва по обед — времето преди 12:00 се брои към предната дата. */
    static LocalDate night(Instant at, ZoneId zone) {
        // Shifting back 12 hours makes 09:30 count toward the previous date and 13:00 toward the
        // same date, so one overnight window keeps one date.
        return LocalDateTime.ofInstant(at, zone).minusHours(12).toLocalDate();
    }

    /** Дали за тази версия опитите за текущата нощ са изчерпани. */
    synchronized boolean exhausted(String version) {
        var s = read();
        // Any other version or night in the file means attempts remain.
        return version.equals(s.getProperty("version"))
                && night(clock.instant(), clock.getZone()).toString().equals(s.getProperty("night"))
                && count(s, "count") >= PER_NIGHT;
    }

    /**
     * Отбелязва неуспешен опит.
     *
     * @return броят изчерпани нощи, ако с този опит нощта се изчерпва; иначе 0
     */
    synchronized int failed(String version) {
        var s = read();
        var night = night(clock.instant(), clock.getZone()).toString();

        // Switching version clears nights too, so the night total restarts.
        if (!version.equals(s.getProperty("version"))) {
            s.clear();  // нова версия — броенето започва отначало
            s.setProperty("version", version);
        }
        // A new night resets only count, and nights carries over.
        if (!night.equals(s.getProperty("night"))) {
            s.setProperty("night", night);
            s.setProperty("count", "0");
        }

        var count = count(s, "count") + 1;
        s.setProperty("count", String.valueOf(count));
        var nights = count(s, "nights");
        // nights grows only on reaching exactly PER_NIGHT, so further failures in the same night
        // return 0 and are not counted twice.
        if (count == PER_NIGHT) {
            nights++;
            s.setProperty("nights", String.valueOf(nights));
        }
        write(s);
        return count == PER_NIGHT ? nights : 0;
    }

    private static int count(Properties s, String key) {
        try {
            // A missing or non-numeric value counts as 0.
            return Integer.parseInt(s.getProperty(key, "0").strip());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    private Properties read() {
        var s = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                s.load(in);
            } catch (IOException | IllegalArgumentException unreadable) {
                // нечетим файл се брои за празен
            }
        }
        return s;
    }

    private void write(Properties s) {
        var text = new StringBuilder();
        // Keys are sorted so the same state always writes the same file text.
        s.stringPropertyNames().stream()
                .sorted()
                .forEach(k -> text.append(k).append('=').append(s.getProperty(k)).append('\n'));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            AppLayout.writeAtomically(file, text.toString());
        } catch (IOException cantPersist) {
            // броят просто не се запазва
        }
    }
}
