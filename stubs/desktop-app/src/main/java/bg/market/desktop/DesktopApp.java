package bg.market.desktop;

import bg.market.desktop.update.DesktopOk;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * STAND-IN for the desktop till (the real one is not in this repository), as far as the
 * launcher's desktop mode and its guards need one: once up it writes the {@link DesktopOk}
 * marker into the handover folder, beats the agent's heartbeat every 10 s (a goodbye on exit),
 * and with the program argument {@code crash} it then ends in a real JVM crash (a write to
 * address 0), so the JVM leaves its {@code hs_err_pid<pid>.log} where {@code -XX:ErrorFile} says.
 *
 * <p>The handover folder is {@code -Dmarket.handoverDir} (a shifted copy), else the folder that
 * holds the crash folder the launcher gives in {@code -XX:ErrorFile}. The agent's port is
 * {@code -Dmarket.agentPort}, else 8998. The version is {@code version.txt} beside this jar.
 */
public final class DesktopApp {

    static final Duration BEAT = Duration.ofSeconds(10);

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    private DesktopApp() {
    }

    public static void main(String[] args) throws Exception {
        Instant started = Instant.now();
        String version = version();
        int agentPort = Integer.getInteger("market.agentPort", 8998);
        Path handover = handoverDir(ManagementFactory.getRuntimeMXBean().getInputArguments());
        long pid = ProcessHandle.current().pid();
        log("till " + pid + " (version " + version + ") is up");
        if (handover != null) {
            log("wrote " + DesktopOk.write(handover, version));
        } else {
            log("no handover folder given (-Dmarket.handoverDir or -XX:ErrorFile) - no desktop-ok marker");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> beat(agentPort, "{\"goodbye\":true,\"pid\":" + pid + "}"), "till-goodbye"));
        boolean crash = List.of(args).contains("crash");
        while (true) {
            long idle = Duration.between(started, Instant.now()).toSeconds();
            beat(agentPort, "{\"screen\":\"login\",\"openBill\":false,\"paymentInProgress\":false,"
                    + "\"printing\":false,\"modal\":false,\"idleSeconds\":" + idle + ",\"dayClosed\":false,"
                    + "\"desktopVersion\":\"" + version.replace("\"", "") + "\",\"pid\":" + pid + "}");
            if (crash) {
                log("crashing the JVM as asked (program argument crash)");
                crashJvm();
            }
            Thread.sleep(BEAT.toMillis());
        }
    }

    /** POST /agent/tillHeartbeat as the till's own request; a missing agent is only logged once a minute. */
    static void beat(int agentPort, String body) {
        try {
            HttpResponse<Void> response = HTTP.send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + agentPort + "/agent/tillHeartbeat"))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json")
                    .header("X-Market-Till", "1")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() / 100 != 2) {
                log("heartbeat answered " + response.statusCode());
            }
        } catch (IOException e) {
            if (Instant.now().getEpochSecond() % 60 < BEAT.toSeconds()) {
                log("the agent on port " + agentPort + " does not answer: " + e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Path handoverDir(List<String> jvmArgs) {
        String given = System.getProperty("market.handoverDir");
        if (given != null && !given.isBlank()) {
            return Path.of(given.trim());
        }
        for (String arg : jvmArgs) {
            if (arg.startsWith("-XX:ErrorFile=")) {
                // <handover>/crash/hs_err_pid%p.log
                Path crashDir = Path.of(arg.substring("-XX:ErrorFile=".length())).getParent();
                return crashDir == null ? null : crashDir.getParent();
            }
        }
        return null;
    }

    static String version() {
        try {
            Path jar = Path.of(DesktopApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path file = jar.resolveSibling("version.txt");
            if (Files.isRegularFile(file)) {
                return Files.readString(file, StandardCharsets.UTF_8).replace("\uFEFF", "").strip();
            }
        } catch (Exception ignored) {
            // no version beside the jar
        }
        return "dev";
    }

    /** A write to address 0: the JVM dies with SIGSEGV and writes its crash file. */
    @SuppressWarnings("removal")
    static void crashJvm() throws ReflectiveOperationException {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        ((sun.misc.Unsafe) field.get(null)).putAddress(0L, 0L);
    }

    static void log(String message) {
        System.out.println(Instant.now() + " [till] " + message);
    }
}
