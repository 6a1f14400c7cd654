/*
 * Gathers machine facts into a map for the caller: the Windows hiberboot flag and the sleep
 * timeout (read by running reg and powercfg), the kind of last boot (worked out from times in a
 * properties file), uptime through kernel32 via JNA, and total physical memory. facts() calls
 * refreshIfDue first, which reruns the two commands only once EVERY has passed since the last
 * attempt. Between refreshes it reuses the cached volatile values. Boot type, uptime and memory
 * are read anew on each call. Off Windows, hiberboot, sleep timeout and uptime stay null.
 */
package bg.market.launcher.agent.update;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Факти за машината: hiberboot, вида на последния пуск, времето от пуска, таймаута за сън и паметта.
 */
public final class MachineFacts {

    /** Колко често се четат настройките на Windows. */
    static final Duration EVERY = Duration.ofHours(6);

    /**
     * Exactly eight hex digits after 0x; sleepMinutes takes the values from these matches.
     */
    private static final Pattern HEX = Pattern.compile("0x([0-9a-fA-F]{8})");
    private static final Pattern HIBERBOOT =
            Pattern.compile("HiberbootEnabled\\s+REG_DWORD\\s+0x([0-9a-fA-F]+)");

    private final Path powerFile;
    private final Clock clock;

    /** {@code null} = непрочетено. */
    private volatile Boolean hiberboot;
    /**
     * Null while unread, off Windows, or when the powercfg output has fewer than two matches.
     */
    private volatile Long sleepTimeoutMinutes;
    /**
     * Time of the last refresh attempt, successful or not.
     */
    private volatile Instant readAt;

    public MachineFacts(Path powerFile, Clock clock) {
        this.powerFile = powerFile;
        this.clock = clock;
    }

    /**
     * The LinkedHashMap keeps the keys in insertion order; any value may be null.
     */
    public Map<String, Object> facts() {
        refreshIfDue();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("hiberboot", hiberboot);
        out.put("lastBootType", lastBootType(readPower()));
        out.put("uptimeMinutes", uptimeMinutes());
        out.put("sleepTimeoutMinutes", sleepTimeoutMinutes);
        out.put("ramMb", ramMb());
        return out;
    }

    /** Цялата физическа памет в MB; null, ако не може да се прочете. */
    public static Long ramMb() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean os)) {
                return null;
            }
            // Integer division, so a remainder under one MB is dropped.
            return os.getTotalMemorySize() / DiskGuard.MB;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** "wake" след събуждане, "after-shutdown" след изключване, иначе "start"; null без запис за пуск. */
    static String lastBootType(Properties power) {
        Instant start = instant(power.getProperty("lastStart"));
        if (start == null) {
            return null;
        }
        Instant wake = instant(power.getProperty("lastWake"));
        // A wake later than the last start wins over any shutdown record.
        if (wake != null && wake.isAfter(start)) {
            return "wake";
        }
        Instant shutdown = instant(power.getProperty("lastShutdown"));
        // A shutdown recorded before the start means the machine was started from off; otherwise,
        // including when there is no shutdown record, it counts as a plain start.
        return shutdown != null && shutdown.isBefore(start) ? "after-shutdown" : "start";
    }

    /**
     * Таймаутът за сън в минути: предпоследното осемцифрено шестнадесетично число в изхода на powercfg,
     * прието за стойността при захранване ({@code AC}), в секунди.
     */
    static Long sleepMinutes(String powercfg) {
        Matcher m = HEX.matcher(powercfg == null ? "" : powercfg);
        Long last = null;
        Long previous = null;
        // Keeps the last two matches. For example, with 0x00000708 then 0x00000384, previous is
        // 0x708 = 1800 seconds, giving 30 minutes. With a single match, previous stays null.
        while (m.find()) {
            previous = last;
            last = Long.parseLong(m.group(1), 16);
        }
        return previous == null ? null : previous / 60;
    }

    /** {@code HiberbootEnabled} от изхода на reg query; null, ако липсва. */
    static Boolean hiberboot(String reg) {
        Matcher m = HIBERBOOT.matcher(reg == null ? "" : reg);
        // Any nonzero value counts as enabled.
        return m.find() ? Long.parseLong(m.group(1), 16) != 0 : null;
    }

    private void refreshIfDue() {
        Instant now = clock.instant();
        if (readAt != null && now.isBefore(readAt.plus(EVERY))) {
            return;
        }
        // Set before the OS check and before the commands run, so a failed read or a non-Windows
        // system also waits EVERY before trying again.
        readAt = now;
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return;
        }
        hiberboot = hiberboot(run(
                "reg", "query",
                "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Power",
                "/v", "HiberbootEnabled"));
        sleepTimeoutMinutes = sleepMinutes(run(
                "powercfg", "/query", "SCHEME_CURRENT", "SUB_SLEEP", "STANDBYIDLE"));
    }

    private static Long uptimeMinutes() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return null;
        }
        try {
            // GetTickCount64 counts milliseconds since boot; dividing by 60 000 gives whole
            // minutes. Catching Throwable also covers a failure to load the native library.
            return Native.load("kernel32", Kernel32.class).GetTickCount64() / 60_000L;
        } catch (Throwable noCall) {
            return null;
        }
    }

    private Properties readPower() {
        Properties out = new Properties();
        // Without a file the properties are empty, so lastBootType returns null.
        if (powerFile == null || !Files.isRegularFile(powerFile)) {
            return out;
        }
        try (BufferedReader in = Files.newBufferedReader(
                powerFile, StandardCharsets.ISO_8859_1)) {
            // Read with ISO-8859-1, so each byte becomes one character, as Properties expects.
            out.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
            // нечетим файл — без записи
        }
        return out;
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true).start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                // Output is drained before waitFor so a full pipe cannot stall the child; anything
                // past 64 KiB is ignored.
                out = in.readNBytes(64 * 1024);
            }
            // A command still running after five seconds is killed and yields null.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            return new String(out, StandardCharsets.ISO_8859_1);
        } catch (IOException couldNotRun) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static Instant instant(String text) {
        try {
            // Expects ISO-8601 instants; surrounding whitespace is stripped first.
            return text == null || text.isBlank() ? null : Instant.parse(text.strip());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * JNA binds this method to the kernel32 function of the same name.
     */
    interface Kernel32 extends Library {
        long GetTickCount64();
    }
}
