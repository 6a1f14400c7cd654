/*
 * Starts the real launcher as a separate process, with temp data folders of its own and a random
 * port offset. Each test drives it over HTTP, its control port, psql and its log. layOut builds a
 * packaged install and a dev layout once for all tests. Each test calls launch, waits for log
 * lines with awaitLine and ends the process with stop, while endWhatIsLeft stops whatever a failed
 * test left running. Every port is a fixed base plus the test's offset, so starts do not collide
 * with each other or with ports already taken on the machine.
 */
package bg.market.launcher;

import bg.market.launcher.agent.LocalJwt;
import bg.market.launcher.agent.TrustedKeys;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The five starts of the README, each as its users run it: the launcher in its own JVM from an
 * install laid out by stubs/install-layout.sh (the stand-ins of stubs/ built first), through
 * stubs/start-as-user.sh, on a port offset and with data folders of its own.
 */
class LauncherStartsTest {

    /**
     * The working directory, against which the stubs/ scripts and the vendor jar are resolved, so
     * tests must run from the project root.
     */
    private static final Path ROOT = Path.of("").toAbsolutePath();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    private static Path base;
    private static Path app;
    private static Path dev;
    /**
     * The list belongs to the test instance, and JUnit makes a new instance for each test by
     * default, so endWhatIsLeft sees only the current test's processes.
     */
    private final List<Process> started = new ArrayList<>();

    @BeforeAll
    static void layOut() throws Exception {
        base = Files.createTempDirectory("launcher-starts");
        // install must run first: it writes base/launcher-core.jar, which the dev layout below
        // receives as CORE_JAR.
        app = install(base.resolve("app"));
        dev = base.resolve("dev");
        run(Map.of("CORE_JAR", base.resolve("launcher-core.jar").toString(), "JAVA_HOME", System.getProperty("java.home")),
                "bash", "stubs/install-layout.sh", "--dev", dev.toString());
    }

    /** A packaged install of the core as it is compiled, its dependencies where its manifest looks for them. */
    private static Path install(Path target) throws Exception {
        // The jar's Class-Path names its dependencies under lib/, relative to wherever the jar is
        // placed.
        Path core = coreJar(base.resolve("launcher-core.jar"), "lib/");
        run(Map.of("CORE_JAR", core.toString(), "JAVA_HOME", System.getProperty("java.home")),
                "bash", "stubs/install-layout.sh", target.toString());
        Files.createDirectories(target.resolve("lib"));
        // This uses the same fasterxml and jna filter as coreJar, so the copied file names match
        // what the manifest's Class-Path expects; the two filters must stay in step.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (entry.endsWith(".jar") && (entry.contains("fasterxml") || entry.contains("jna"))) {
                Files.copy(Path.of(entry), target.resolve("lib").resolve(Path.of(entry).getFileName()));
            }
        }
        return target;
    }

    @AfterAll
    static void remove() throws IOException {
        try (Stream<Path> files = Files.walk(base)) {
            // Reverse order deletes each folder's contents before the folder itself; a file that
            // cannot be deleted is silently left in place.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    void fullPackagedStartComesUpAndStopsInOrderThroughTheControlPort() throws Exception {
        int offset = freeOffset();
        Path data = base.resolve("full");
        Path log = data.resolve("out.log");
        // The control port is shifted too: it is reached below at 8999 plus the offset.
        Process launcher = launch(data, log, List.of("-Dlauncher.jarLayout=packaged", "-Dlauncher.appRoot=" + app,
                "-Dlauncher.portOffset=" + offset, "-Dlauncher.controlPort=8999"), List.of());
        awaitLine(log, "All services are up (version 1.0.0).", launcher);
        assertTrue(get("http://127.0.0.1:" + (8085 + offset) + "/actuator/health", null).body().contains("\"status\":\"UP\""));
        // The count comes back from psql as bare text and is compared as a string.
        assertEquals("8", psql(5433 + offset, "select count(*) from pg_database where datname like 'market%'"));
        awaitLine(log, "Agent is running", launcher);
        HttpResponse<String> restore = post("http://127.0.0.1:" + (8998 + offset) + "/agent/phoneRestore/start",
                "{\"force\":false}");
        assertEquals(200, restore.statusCode(), restore.body());
        // The agent accepts the start of a phone restore and reports it as waiting.
        assertTrue(restore.body().contains("\"state\":\"WAITING\""), restore.body());

        // A client that resets its connection leaves the control port listening.
        try (Socket reset = new Socket(InetAddress.getLoopbackAddress(), 8999 + offset)) {
            // Linger on with a zero timeout makes the close send a reset instead of an orderly
            // close.
            reset.setSoLinger(true, 0);
        }
        assertEquals("OK", ask(8999 + offset, "STOP"));
        assertTrue(launcher.waitFor(120, java.util.concurrent.TimeUnit.SECONDS));
        String out = Files.readString(log);
        // Services must be stopped before postgres, and the whole log serves as the failure
        // message.
        assertTrue(out.indexOf("Stopping services ...") < out.indexOf("Stopping postgres ..."), out);
        // Once the process has exited, neither the service port nor the postgres port may still
        // answer.
        assertFalse(HostAdoption.answers(8080 + offset));
        assertFalse(HostAdoption.answers(5433 + offset));
    }

    @Test
    void fullDevStartSignsWithTheConfigReposSecret() throws Exception {
        int offset = freeOffset();
        Path log = base.resolve("dev.log");
        Process launcher = launch(dev, log, List.of("-Dlauncher.appRoot=" + dev,
                "-Dlauncher.pgHome=" + dev.resolve("pgsql"), "-Dlauncher.portOffset=" + offset), List.of());
        awaitLine(log, "All services are up (version 0.1.0-dev).", launcher);
        // The bearer token is signed with the secret read from the dev layout's config-repo, so a
        // 200 shows the services accept that same secret.
        String token = new LocalJwt(LocalJwt.secretFrom(dev.resolve("config-repo"))).mint("test");
        assertEquals(200, get("http://127.0.0.1:" + (8080 + offset) + "/api/users", token).statusCode());
        stop(launcher);
    }

    @Test
    void secondStartTakesTheRunningServiceHostOver() throws Exception {
        int offset = freeOffset();
        Path data = base.resolve("second");
        List<String> options = List.of("-Dlauncher.jarLayout=packaged", "-Dlauncher.appRoot=" + app,
                "-Dlauncher.portOffset=" + offset);
        Process first = launch(data, data.resolve("first.log"), options, List.of());
        awaitLine(data.resolve("first.log"), "All services are up", first);
        // The service host's pid is read from the host record in the first start's launcher-logs
        // folder.
        long host = HostRecord.read(HostRecord.fileIn(data.resolve("ProgramData").resolve(DataRoots.NEW)
                .resolve("launcher-logs"))).orElseThrow().pid();

        // The second start uses the same data folders and ports as the first, so it finds the host
        // already running.
        Process second = launch(data, data.resolve("second.log"), options, List.of());
        // Its log must name the exact pid recorded for the first start.
        awaitLine(data.resolve("second.log"), "Took over the running services (service host " + host + ")", second);
        awaitLine(data.resolve("second.log"), "All services are up", second);
        // The first launcher's children are killed outright, then the launcher itself; the check
        // below shows the host is gone once the second start is stopped.
        first.children().forEach(ProcessHandle::destroyForcibly);
        first.destroyForcibly().waitFor();
        stop(second);
        // An absent process handle counts as ended.
        assertFalse(ProcessHandle.of(host).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void aChangedCoreIsHandedTheRunningServicesThroughTheBootShim() throws Exception {
        int offset = freeOffset();
        int vendorPort = offset + 8990;
        Path vendorData = base.resolve("vendor");
        // A separate install, so copying keys and a marker into it leaves app untouched for the
        // other tests.
        Path sandbox = install(base.resolve("sandbox"));
        // release 1.1.0 of the vendor stand-in: a core that differs from the installed one
        Path release = Files.createDirectories(vendorData.resolve("releases/1.1.0/files"));
        Files.writeString(release.resolve("version.txt"), "1.1.0");
        // Each Class-Path entry gets the sandbox lib folder's file URI as a prefix, so the release
        // core finds its dependencies there wherever the jar lies.
        coreJar(release.resolve("launcher-core.jar"), sandbox.resolve("lib").toUri().toString());
        // The vendor jar is started with its port and data folder, and its output goes to
        // vendor.log.
        Process vendor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                ROOT.resolve("stubs/vendor/target/vendor-stub.jar").toString(), String.valueOf(vendorPort), vendorData.toString())
                .redirectErrorStream(true).redirectOutput(base.resolve("vendor.log").toFile()).start();
        try {
            Path key = vendorData.resolve("keys").resolve(TrustedKeys.RELEASE_TEST_KEY);
            Instant until = Instant.now().plusSeconds(30);
            // Waits up to 30 s until the vendor's release test key file exists and its port
            // answers, failing at once if the vendor process exits.
            while (!Files.isRegularFile(key) || !HostAdoption.answers(vendorPort)) {
                assertTrue(vendor.isAlive() && Instant.now().isBefore(until), "the vendor stand-in did not come up");
                Thread.sleep(100);
            }
            // The marker file and the vendor's key go into the sandbox install before its launcher
            // starts.
            Files.writeString(sandbox.resolve(TrustedKeys.SANDBOX_MARKER), "");
            Files.copy(key, sandbox.resolve(TrustedKeys.RELEASE_TEST_KEY));
            Path data = base.resolve("swap");
            Path agentDir = Files.createDirectories(data.resolve("ProgramData").resolve(DataRoots.NEW).resolve("agent"));
            // The agent settings point its server at the vendor on loopback.
            Files.writeString(agentDir.resolve("settings.properties"), "server=http://127.0.0.1:" + vendorPort + "\n");
            Path log = data.resolve("out.log");
            Process launcher = launch(data, log, List.of("-Dlauncher.jarLayout=packaged", "-Dlauncher.appRoot=" + sandbox,
                    "-Dlauncher.portOffset=" + offset, "-Dlauncher.controlPort=8999"), List.of());
            awaitLine(log, "Agent is running", launcher);
            String agent = "http://127.0.0.1:" + (8998 + offset) + "/agent/";
            post(agent + "checkUpdates", "");
            awaitLine(log, "Version 1.1.0 is prepared.", launcher);
            // Installation is requested only after the log says 1.1.0 is prepared, with
            // confirmOffline sent as true.
            post(agent + "installUpdate", "{\"confirmOffline\":true}");

            // Then waits in turn for the old core ending with exit 75, the new core starting and
            // the services being taken over, all in the same log file.
            awaitLine(log, "ending this one (exit 75)", launcher);
            awaitLine(log, "Launcher core 1.1.0 (from an update)", launcher);
            awaitLine(log, "Took over the running services", launcher);
            String history = "";
            until = Instant.now().plusSeconds(60);
            // Polls the agent's update history every half second, for up to 60 s, until an S4
            // entry with phase COMMITTED appears; the last body read becomes the failure message.
            while (!history.contains("\"strategy\":\"S4\",\"phase\":\"COMMITTED\"") && Instant.now().isBefore(until)) {
                Thread.sleep(500);
                history = get(agent + "updateHistory", null).body();
            }
            assertTrue(history.contains("\"strategy\":\"S4\",\"phase\":\"COMMITTED\""), history);
            stop(launcher);
        } finally {
            // The vendor process is killed even when an assertion fails.
            vendor.destroyForcibly().waitFor();
        }
    }

    @Test
    void agentOnlyAnswersOnItsApiWithNoPostgresAndNoServices() throws Exception {
        int offset = freeOffset();
        Path data = base.resolve("agent");
        Path log = data.resolve("out.log");
        Process launcher = launch(data, log, List.of("-Dlauncher.jarLayout=packaged", "-Dlauncher.appRoot=" + app,
                "-Dlauncher.portOffset=" + offset, "-Dlauncher.mode=agent-only"), List.of());
        awaitLine(log, "Agent only (no services started)", launcher);
        assertEquals(200, get("http://127.0.0.1:" + (8998 + offset) + "/agent/status", null).statusCode());
        // Nothing may listen on the postgres port or the service port in this mode.
        assertFalse(HostAdoption.answers(5433 + offset));
        assertFalse(HostAdoption.answers(8080 + offset));
        stop(launcher);
    }

    @Test
    void desktopTillCrashIsReportedAndTheTillStartedAgain() throws Exception {
        int offset = freeOffset();
        Path data = base.resolve("desktop");
        Map<String, String> issues = new ConcurrentHashMap<>();
        List<Long> beating = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A local HTTP server takes the agent's port and collects what desktop mode sends. Bodies
        // sent to /agent/issue are kept by their type field, and any other post is read as a
        // heartbeat carrying a pid.
        HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8998 + offset), 8);
        agent.createContext("/agent/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/agent/issue")) {
                issues.put(bg.market.launcher.agent.Json.MAPPER.readTree(body).path("type").asText(), body);
            } else {
                beating.add(bg.market.launcher.agent.Json.MAPPER.readTree(body).path("pid").asLong());
            }
            // Every request gets a 200 with no body, which is what the -1 length means.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
        try {
            // The word crash is passed to the launcher as a program argument after the jar.
            Process launcher = launch(data, data.resolve("out.log"), List.of("-Dlauncher.jarLayout=packaged",
                    "-Dlauncher.appRoot=" + app, "-Dlauncher.portOffset=" + offset, "-Dlauncher.mode=desktop"),
                    List.of("crash"));
            Instant until = Instant.now().plusSeconds(90);
            // Waits up to 90 s until heartbeats have come from two distinct pids.
            while (beating.stream().distinct().count() < 2 && Instant.now().isBefore(until)) {
                Thread.sleep(200);
            }
            assertTrue(issues.containsKey(TillWatch.ISSUE_TYPE), "reported: " + issues.keySet());
            // The report must mention the JVM crash log named after the first heartbeat's pid,
            // that is hs_err_pid followed by the pid.
            assertTrue(issues.get(TillWatch.ISSUE_TYPE).contains("hs_err_pid" + beating.get(0)));
            // The first and last heartbeat pids differ only once a new till process has reported.
            assertNotEquals(beating.get(0), beating.get(beating.size() - 1), "the till was not started again");
            // The launcher itself must end within 10 s.
            assertTrue(launcher.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            agent.stop(0);
            // Every process that sent a heartbeat is asked to end, so none outlives the test.
            beating.forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy));
        }
    }

    @org.junit.jupiter.api.AfterEach
    void endWhatIsLeft() throws InterruptedException {
        // Stops whatever the test left running, for example after a failed assertion, with the
        // same SIGTERM-then-force sequence.
        for (Process process : started) {
            if (process.isAlive()) {
                stop(process);
            }
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The launcher as the README starts it: through the wrapper, with this start's own data folders. */
    private Process launch(Path data, Path log, List<String> options, List<String> args) throws IOException {
        Files.createDirectories(data);
        // start-as-user.sh receives the install's own runtime java and a user.home inside this
        // start's data folder.
        List<String> command = new ArrayList<>(List.of("bash", ROOT.resolve("stubs/start-as-user.sh").toString(),
                app.resolve("runtime/bin/java.exe").toString(), "-Duser.home=" + data.resolve("home")));
        command.addAll(options);
        // A packaged start goes through the boot shim, as an installed copy starts.
        Path root = options.stream().filter(o -> o.startsWith("-Dlauncher.appRoot="))
                .map(o -> Path.of(o.substring("-Dlauncher.appRoot=".length()))).findFirst().orElse(app);
        // Packaged starts run launcher.jar from that root; any other start runs app's
        // launcher-core.jar directly.
        command.addAll(List.of("-jar", options.contains("-Dlauncher.jarLayout=packaged")
                ? root.resolve("launcher.jar").toString() : app.resolve("launcher-core.jar").toString()));
        command.addAll(args);
        // Output and errors are appended to one log, so a restarted core keeps adding to the same
        // file that awaitLine reads.
        ProcessBuilder builder = new ProcessBuilder(command).directory(app.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
        // ProgramData and LOCALAPPDATA point into this start's data folder, so no two starts share
        // state.
        builder.environment().put("ProgramData", data.resolve("ProgramData").toString());
        builder.environment().put("LOCALAPPDATA", data.resolve("LocalAppData").toString());
        // Started as root, the launcher runs as postgres: it needs to reach the install and write its data.
        builder.environment().put("LAUNCHER_DATA", base + " " + data);
        Process process = builder.start();
        started.add(process);
        return process;
    }

    /** SIGTERM - the launcher's shutdown hook stops what it started, in order. */
    private static void stop(Process launcher) throws InterruptedException {
        launcher.destroy();
        // Allows up to 150 s for an orderly stop, then kills the process by force.
        if (!launcher.waitFor(150, java.util.concurrent.TimeUnit.SECONDS)) {
            launcher.destroyForcibly();
        }
    }

    private static void awaitLine(Path log, String line, Process process) throws Exception {
        // The whole log is reread every 250 ms until the line appears, for up to 150 s.
        Instant until = Instant.now().plusSeconds(150);
        while (Instant.now().isBefore(until)) {
            String text = Files.exists(log) ? Files.readString(log) : "";
            if (text.contains(line)) {
                return;
            }
            // A launcher that has exited can no longer write the line, so the wait ends at once
            // and reports the log so far.
            if (!process.isAlive()) {
                throw new AssertionError("the launcher ended before \"" + line + "\":\n" + text);
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no \"" + line + "\" within 150 s:\n" + Files.readString(log));
    }

    /** An offset whose shifted ports are all free now. */
    private static int freeOffset() {
        while (true) {
            // A random offset from 10000 to 49999 is kept only if every port in
            // PortOffset.LIVE_PORTS, shifted by it, can be bound right now.
            int offset = ThreadLocalRandom.current().nextInt(10_000, 50_000);
            if (PortOffset.LIVE_PORTS.stream().allMatch(port -> free(port + offset))) {
                return offset;
            }
        }
    }

    private static boolean free(int port) {
        // The port is bound and closed at once; true means nothing held it at that moment.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpResponse<String> get(String url, String token) throws Exception {
        // Uses a five-second request timeout, and a token, when given, is sent as a Bearer
        // authorization header.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String url, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends one ASCII line and returns the first line of the reply, or null if the port closes
     * without one; reads give up after 30 s.
     */
    private static String ask(int port, String line) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(30_000);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    private static String psql(int port, String sql) throws Exception {
        // -A gives unaligned output, -t prints tuples only and -w never prompts for a password, so
        // the trimmed output is the bare value.
        Process psql = new ProcessBuilder(app.resolve("pgsql/bin/psql.exe").toString(), "-h", "127.0.0.1",
                "-p", String.valueOf(port), "-U", "postgres", "-d", "postgres", "-Atw", "-c", sql)
                .redirectErrorStream(true).start();
        String out = new String(psql.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The output is read to its end before waiting, so a full pipe cannot block the process.
        psql.waitFor();
        return out;
    }

    private static void run(Map<String, String> env, String... command) throws Exception {
        // Runs from the project root with the test's own stdin, stdout and stderr; a nonzero exit
        // fails with the command as the message.
        ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile()).inheritIO();
        builder.environment().putAll(env);
        assertEquals(0, builder.start().waitFor(), String.join(" ", command));
    }

    /**
     * The core as a jar of the compiled classes (the test phase comes before the package phase):
     * its dependencies stand in lib/ beside it, named by its manifest.
     */
    private static Path coreJar(Path jar, String libs) throws IOException {
        // The folder of compiled main classes, taken from the place Launcher was loaded from.
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            // Only fasterxml and jna jars are listed, each as libs plus the file name, separated
            // by spaces.
            if (entry.endsWith(".jar") && (entry.contains("fasterxml") || entry.contains("jna"))) {
                classPath.append(libs).append(Path.of(entry).getFileName()).append(' ');
            }
        }
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names always use forward slashes, even where the platform separator is a
                // backslash.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return jar;
    }
}
