package bg.market.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the till in the Windows Firewall for other tills on the shop network: a TCP rule for the
 * gateway port and a UDP rule for the discovery port, both limited to {@code LocalSubnet} and bound
 * to the given java.exe. The rules are checked and applied through the helper program
 * {@code MarketFirewall.exe}; applying them asks Windows for permission once.
 */
public final class WindowsFirewall {

    /** Default gateway port. */
    static final int DEFAULT_GATEWAY_PORT = 8080;

    /** Default UDP discovery port. */
    static final int DEFAULT_DISCOVERY_PORT = 47_801;

    /** Remote addresses the rules allow. */
    static final String REMOTE = "LocalSubnet";

    /** File name of the helper program. */
    static final String HELPER = "MarketFirewall.exe";

    /**
     * IP protocol numbers; compared with field 1 of the helper's OURS lines.
     */
    private static final int TCP = 6;
    private static final int UDP = 17;

    /** Exit code when the permission prompt was declined. */
    private static final int CANCELLED = 1223;

    private WindowsFirewall() {}

    /** One firewall rule the till needs. */
    record Rule(String protocolName, int protocol, int port) {
        String label() {
            return protocolName + " " + port;
        }
    }

    /** Result of a check: whether the till is open, and what is wrong otherwise. */
    record Status(boolean open, List<String> problems) {}

    /** Exit code and output lines of the helper. */
    record HelperResult(int exitCode, List<String> lines) {}

    /** The rules the till needs: TCP for the gateway, UDP for discovery. */
    static List<Rule> rules(int gatewayPort, int discoveryPort) {
        return List.of(
                new Rule("TCP", TCP, gatewayPort),
                new Rule("UDP", UDP, discoveryPort));
    }

    /**
     * Where the helper lives: the {@code launcher.firewallHelper} property if set, next to the app in
     * the {@code packaged} layout, otherwise under {@code launcher/firewall-helper}.
     */
    static Path helperPath(Path appRoot, String jarLayout) {
        String configured = System.getProperty("launcher.firewallHelper");
        // A blank property is ignored, as if unset.
        if (configured != null && !configured.isBlank()) return Path.of(configured);
        // Any other layout, including null, uses the launcher/firewall-helper folder.
        return "packaged".equals(jarLayout)
                ? appRoot.resolve(HELPER)
                : appRoot.resolve("launcher").resolve("firewall-helper").resolve(HELPER);
    }

    /**
     * Checks, and if allowed opens, the firewall on a daemon thread. Does nothing outside Windows or
     * when {@code mode} is {@code off}.
     */
    static void ensureInBackground(Path helper, Path gatewayJava, int gatewayPort, int discoveryPort, String mode,
                                   boolean serviceMode, Path logDir) {
        // "off" matches in any letter case; any other mode, including null, goes on to check.
        if (!isWindows() || "off".equalsIgnoreCase(mode)) return;
        Thread worker = new Thread(() -> ensure(helper, gatewayJava, gatewayPort, discoveryPort, mode,
                        serviceMode, logDir),
                "launcher-firewall");
        // Daemon, so a pending prompt or helper run never keeps the launcher's JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private static void ensure(Path helper, Path gatewayJava, int gatewayPort, int discoveryPort, String mode,
                               boolean serviceMode, Path logDir) {
        List<Rule> rules = rules(gatewayPort, discoveryPort);
        try {
            if (!Files.isRegularFile(helper)) {
                log(helper + " is missing - the firewall cannot be checked.");
                return;
            }
            Status status = check(helper, gatewayJava, gatewayPort, discoveryPort);
            if (status.open()) {
                log("open for the other tills (" + labels(rules) + ", shop network only).");
                return;
            }
            log("not open for the other tills: " + String.join("; ", status.problems()));
            // Checked before the mode, so a service only reports, even when applying is allowed.
            if (serviceMode) {
                // A Windows service cannot show the permission prompt.
                log("running as the Windows service, which cannot ask for permission - the installer adds"
                        + " these rules. Reinstall, or run as administrator: MarketFirewall.exe apply \""
                        + gatewayJava + "\" " + gatewayPort + " " + discoveryPort);
                return;
            }
            if ("check".equalsIgnoreCase(mode)) {
                log("launcher.firewall=check - not changing anything.");
                return;
            }
            log("asking Windows for permission to open " + labels(rules) + " (one time) ...");
            Path resultFile = logDir.resolve("firewall-apply.log");
            // The old result is deleted first, so the lines logged below come from this run only.
            Files.deleteIfExists(resultFile);
            // The elevated helper writes its output to the result file, which is logged afterwards.
            int exit = run(helper, List.of("elevate", gatewayJava.toString(), String.valueOf(gatewayPort),
                    String.valueOf(discoveryPort), resultFile.toString()), 900).exitCode();
            if (Files.exists(resultFile)) {
                for (String line : Files.readAllLines(resultFile, StandardCharsets.UTF_8)) {
                    log("  " + line.replace('\t', ' '));
                }
            }
            // A declined prompt returns without checking again; the next start asks again.
            if (exit == CANCELLED) {
                log("permission was not given - other tills cannot reach this one. It is asked again"
                        + " at the next start.");
                return;
            }
            // Checked again rather than trusting the exit code, since the helper may exit normally
            // without the rules being right.
            Status after = check(helper, gatewayJava, gatewayPort, discoveryPort);
            log(after.open() ? "opened for the other tills."
                    : "still not open (exit " + exit + "): " + String.join("; ", after.problems()));
        } catch (IOException | RuntimeException e) {
            // Nothing is thrown out of the worker; a failure only ends the check for this start.
            log("could not check the Windows firewall: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the helper's check and evaluates its output. */
    static Status check(Path helper, Path gw, int gatewayPort, int discoveryPort)
            throws IOException, InterruptedException {
        // Check runs get 120 s before the helper is killed.
        HelperResult result = run(helper,
                List.of("check", gw.toString(), String.valueOf(gatewayPort), String.valueOf(discoveryPort)),
                120);
        return evaluate(result.lines(), gw, rules(gatewayPort, discoveryPort));
    }

    /**
     * Evaluates the helper's check output: every wanted rule needs a matching {@code OURS} line, other
     * {@code OURS} lines are outdated, and any {@code FOREIGN} line is a conflicting rule.
     * Fails when the output has no {@code DONE} line.
     */
    static Status evaluate(List<String> lines, Path wantedJava, List<Rule> wanted) throws IOException {
        // DONE must be a whole line; run strips trailing whitespace, so a trailing CR still
        // matches.
        if (!lines.contains("DONE")) {
            throw new IOException("the firewall check did not finish: " + String.join(" | ", lines));
        }
        String wantedKey = key(wantedJava.toString());
        List<String[]> ours = new ArrayList<>();
        List<String> foreign = new ArrayList<>();
        for (String line : lines) {
            // The -1 keeps trailing empty fields. Lines with too few fields for their type are
            // ignored.
            String[] f = line.split("\t", -1);
            if ("OURS".equals(f[0]) && f.length >= 8) {
                ours.add(f);
            } else if ("FOREIGN".equals(f[0]) && f.length >= 5) {
                // Field 1 "0" is shown as block and anything else as allow; a blank field 3 is
                // shown as "*".
                foreign.add("'" + f[4] + "' (" + ("0".equals(f[1].trim()) ? "block" : "allow")
                        + ", ports " + (f[3].isBlank() ? "*" : f[3]) + ")");
            }
        }
        List<String> problems = new ArrayList<>();
        List<String[]> matched = new ArrayList<>();
        for (Rule rule : wanted) {
            Optional<String[]> hit = ours.stream().filter(f -> matches(f, rule, wantedKey)).findFirst();
            if (hit.isPresent()) matched.add(hit.get());
            else problems.add("no rule for " + rule.label());
        }
        for (String[] f : ours) {
            // Arrays compare by identity here, which works because matched holds the same array
            // objects. A duplicate line for a wanted rule is reported outdated, since only the
            // first match is kept.
            if (!matched.contains(f)) problems.add("outdated rule for port " + f[2]);
        }
        if (!foreign.isEmpty()) {
            // Any FOREIGN line makes the status not open, even when all wanted rules match.
            problems.add("other rules for the same java.exe override these: " + String.join(", ", foreign));
        }
        return new Status(problems.isEmpty(), problems);
    }

    /**
     * Whether an {@code OURS} line matches the rule: same protocol and port, remote {@code LocalSubnet},
     * the same program, enabled, allowing, and with all three profile bits set.
     */
    private static boolean matches(String[] f, Rule rule, String wantedKey) {
        try {
            // An unparseable protocol or profile field means no match rather than an exception.
            // The caller guarantees at least eight fields.
            return Integer.parseInt(f[1].trim()) == rule.protocol()
                    && f[2].trim().equals(String.valueOf(rule.port()))
                    && f[3].toLowerCase(Locale.ROOT).contains(REMOTE.toLowerCase(Locale.ROOT))
                    && key(f[4]).equals(wantedKey)
                    && "true".equalsIgnoreCase(f[5].trim())
                    && "1".equals(f[6].trim())
                    && (Long.parseLong(f[7].trim()) & 7L) == 7L;
        } catch (NumberFormatException unreadable) {
            return false;
        }
    }

    /**
     * A program path in comparable form: {@code %VARIABLES%} expanded, quotes removed, backslashes
     * and lower case.
     */
    static String key(String path) {
        if (path == null) return "";
        Matcher variable = Pattern.compile("%([^%]+)%").matcher(path.trim());
        StringBuilder expanded = new StringBuilder();
        while (variable.find()) {
            // An unknown variable stays as literal %NAME%, so it matches only the same unexpanded
            // text.
            String value = System.getenv(variable.group(1));
            variable.appendReplacement(expanded,
                    java.util.regex.Matcher.quoteReplacement(value == null ? variable.group() : value));
        }
        variable.appendTail(expanded);
        // For example "C:/Java/bin/java.exe" with its quotes becomes c:\java\bin\java.exe.
        return expanded.toString().replace("\"", "").replace('/', '\\').toLowerCase(Locale.ROOT);
    }

    /**
     * Runs the helper with stderr merged into stdout, reading its output on a separate thread; the
     * helper is killed if it does not finish in time.
     */
    private static HelperResult run(Path helper, List<String> arguments, long timeoutSeconds)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(helper.toString());
        command.addAll(arguments);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The helper gets no input.
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Draining on a separate thread keeps a full pipe from blocking the helper while waitFor
        // waits.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (IOException ignored) {
                // Whatever was read so far is kept.
            }
        }, "launcher-firewall-output");
        reader.setDaemon(true);
        reader.start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            // On timeout the helper is killed and any output read so far is dropped.
            process.destroyForcibly();
            throw new IOException("MarketFirewall.exe did not finish within " + timeoutSeconds + "s");
        }
        // Waits at most 5 s for the reader, so output can be cut short if the pipe stays open.
        reader.join(5000);
        List<String> lines = output.toString(StandardCharsets.UTF_8).lines().map(String::stripTrailing).toList();
        // exitValue is safe here because waitFor returned true.
        return new HelperResult(process.exitValue(), lines);
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    private static String labels(List<Rule> rules) {
        return String.join(", ", rules.stream().map(Rule::label).toList());
    }

    private static void log(String message) {
        System.out.println("[launcher] firewall: " + message);
    }
}
