package bg.market.stubs.host;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the shop's service host (the real one runs the Spring services in one JVM; it is
 * not in this repository). It does what the launcher drives and what the agent calls:
 * <ul>
 *   <li>program argument = the plan file the launcher writes ({@code wave.N=name=port=jar|...});
 *       {@code --prepare <plan>} checks a plan, lays out {@code -Dhost.cacheDir} and exits 0;</li>
 *   <li>writes {@code -Dhost.pidFile} (pid, started, controlPort, token = env HOST_CONTROL_TOKEN,
 *       version = {@code -Dhost.version}, plan, planSha) and answers {@code HELLO <token>} /
 *       {@code STOP <token>} on its control port on 127.0.0.1;</li>
 *   <li>makes, if absent, the tables the launcher reads, as the services' own migrations do:
 *       {@code sales} in market_sales_db and {@code articles} in market_product_db, with no rows
 *       (a new shop is empty), over JDBC as market_user on 127.0.0.1:{@code MARKET_PG_PORT} (5433);</li>
 *   <li>opens every port of the plan, wave by wave, with {@code GET /actuator/health}; the gateway,
 *       discovery and service calls are those of {@link ShopRoutes}, served from {@code shop.json}.</li>
 * </ul>
 */
public final class ServiceHost {

    private final List<List<Service>> waves;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
        Thread t = new Thread(r, "service-host-http");
        t.setDaemon(true);
        return t;
    });

    /** One service of the plan. */
    record Service(String name, int port, String jar) {
    }

    ServiceHost(List<List<Service>> waves) {
        this.waves = waves;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && "--prepare".equals(args[0])) {
            System.exit(prepare(Path.of(args[1])));
        }
        if (args.length != 1) {
            System.err.println("usage: service-host <plan file> | --prepare <plan file>");
            System.exit(2);
        }
        Path planFile = Path.of(args[0]);
        Properties plan = readPlan(planFile);
        List<List<Service>> waves = waves(plan);
        String token = System.getenv("HOST_CONTROL_TOKEN");
        if (token == null || token.isBlank()) {
            System.err.println("HOST_CONTROL_TOKEN is not set - the launcher starts this host with one.");
            System.exit(2);
        }
        Path configRepo = plan.getProperty("configRepo") == null ? null : Path.of(plan.getProperty("configRepo"));
        Jwt jwt = new Jwt(Jwt.secret(System.getenv(), configRepo));
        ShopRoutes shop = new ShopRoutes(ShopRoutes.load(), jwt, waves);

        ServiceHost host = new ServiceHost(waves);
        ServerSocket control = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Path pidFile = Path.of(System.getProperty("host.pidFile", "host.pid"));
        writePidFile(pidFile, control.getLocalPort(), token, planFile);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.stopInOrder();
            deleteQuietly(pidFile);
        }, "service-host-stop"));

        Thread controlThread = new Thread(() -> host.answerControl(control, token), "service-host-control");
        controlThread.setDaemon(true);
        controlThread.start();

        makeTables();
        host.startInOrder(shop);
        log("all " + waves.stream().mapToInt(List::size).sum() + " services are up (version "
                + System.getProperty("host.version", "") + ")");
        Thread.currentThread().join();
    }

    /** The tables the launcher reads (RestoreProbes, PgWrites), made as the services' migrations make them. */
    static void makeTables() throws SQLException {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("MARKET_PG_PORT", "5433") + "/";
        Map<String, String> tables = Map.of(
                "market_sales_db", "CREATE TABLE IF NOT EXISTS sales (id bigserial PRIMARY KEY,"
                        + " completed_at timestamptz, last_activity_at timestamptz, fiscal_receipt_number text)",
                "market_product_db", "CREATE TABLE IF NOT EXISTS articles (id bigserial PRIMARY KEY)");
        for (Map.Entry<String, String> table : tables.entrySet()) {
            try (Connection db = DriverManager.getConnection(url + table.getKey(), "market_user", "market_pass");
                 Statement sql = db.createStatement()) {
                sql.execute(table.getValue());
            }
        }
        log("tables sales and articles are in place");
    }

    /** Opens the ports wave by wave, in the plan's order. */
    void startInOrder(ShopRoutes shop) throws IOException {
        String address = System.getProperty("server.address");
        for (List<Service> wave : waves) {
            for (Service service : wave) {
                InetSocketAddress bind = address == null || address.isBlank()
                        ? new InetSocketAddress(service.port())
                        : new InetSocketAddress(address, service.port());
                HttpServer server = HttpServer.create(bind, 50);
                server.setExecutor(pool);
                server.createContext("/", exchange -> shop.handle(service, exchange));
                server.start();
                synchronized (servers) {
                    servers.add(server);
                }
                log(service.name() + " is up on port " + service.port());
            }
        }
    }

    /** Closes the ports in reverse order of their start. */
    void stopInOrder() {
        List<HttpServer> reversed;
        synchronized (servers) {
            reversed = new ArrayList<>(servers);
            servers.clear();
        }
        java.util.Collections.reverse(reversed);
        for (HttpServer server : reversed) {
            server.stop(1);
        }
        if (!reversed.isEmpty()) {
            log("stopped " + reversed.size() + " services in order");
        }
    }

    /** One ASCII line in, one line out: {@code HELLO <token>} and {@code STOP <token>}. */
    void answerControl(ServerSocket control, String token) {
        while (true) {
            try (Socket socket = control.accept()) {
                socket.setSoTimeout(5_000);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.US_ASCII));
                String line = in.readLine();
                String[] parts = line == null ? new String[0] : line.trim().split("\\s+", 2);
                boolean known = parts.length == 2 && MessageDigest.isEqual(
                        parts[1].getBytes(StandardCharsets.US_ASCII), token.getBytes(StandardCharsets.US_ASCII));
                String answer;
                boolean stop = false;
                if (known && "HELLO".equals(parts[0])) {
                    answer = "OK " + ProcessHandle.current().pid();
                } else if (known && "STOP".equals(parts[0])) {
                    answer = "OK";
                    stop = true;
                } else {
                    answer = "NO";
                }
                OutputStream out = socket.getOutputStream();
                out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (stop) {
                    log("STOP from the launcher - stopping in order");
                    // The shutdown hook stops the services and removes the pid file.
                    new Thread(() -> System.exit(0), "service-host-exit").start();
                }
            } catch (IOException e) {
                if (control.isClosed()) {
                    return;
                }
            }
        }
    }

    /** The record the launcher reads back (HostRecord). */
    static void writePidFile(Path pidFile, int controlPort, String token, Path planFile) throws IOException {
        ProcessHandle self = ProcessHandle.current();
        Properties values = new Properties();
        values.setProperty("pid", String.valueOf(self.pid()));
        values.setProperty("started", String.valueOf(self.info().startInstant().orElse(Instant.now()).toEpochMilli()));
        values.setProperty("controlPort", String.valueOf(controlPort));
        values.setProperty("token", token);
        values.setProperty("version", System.getProperty("host.version", ""));
        values.setProperty("plan", planFile.toAbsolutePath().toString());
        values.setProperty("planSha", sha256(Files.readAllBytes(planFile)));
        Path absolute = pidFile.toAbsolutePath();
        Files.createDirectories(absolute.getParent());
        Path temp = absolute.resolveSibling(absolute.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            values.store(out, "service host - read by the launcher to take it over");
        }
        Files.move(temp, absolute, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** {@code --prepare}: the plan must read; the cache folder is laid out for its services. */
    static int prepare(Path planFile) {
        try {
            List<List<Service>> waves = waves(readPlan(planFile));
            String cacheDir = System.getProperty("host.cacheDir");
            if (cacheDir != null && !cacheDir.isBlank()) {
                Path cache = Path.of(cacheDir);
                Files.createDirectories(cache);
                StringBuilder text = new StringBuilder("planSha=" + sha256(Files.readAllBytes(planFile)) + "\n");
                waves.stream().flatMap(List::stream)
                        .forEach(s -> text.append(s.name()).append('=').append(s.jar()).append('\n'));
                Files.writeString(cache.resolve("prepared.properties"), text.toString());
            }
            log("prepared " + waves.stream().mapToInt(List::size).sum() + " services from " + planFile);
            return 0;
        } catch (IOException | RuntimeException e) {
            System.err.println("cannot prepare " + planFile + ": " + e.getMessage());
            return 1;
        }
    }

    static Properties readPlan(Path planFile) throws IOException {
        Properties plan = new Properties();
        try (Reader in = Files.newBufferedReader(planFile, StandardCharsets.UTF_8)) {
            plan.load(in);
        }
        return plan;
    }

    /** {@code wave.0}, {@code wave.1} ... until the first gap; each {@code name=port=jar}, '|' between. */
    static List<List<Service>> waves(Properties plan) {
        List<List<Service>> waves = new ArrayList<>();
        for (int n = 0; plan.getProperty("wave." + n) != null; n++) {
            List<Service> wave = new ArrayList<>();
            for (String entry : plan.getProperty("wave." + n).split("\\|")) {
                String[] parts = entry.trim().split("=", 3);
                if (parts.length != 3) {
                    throw new IllegalArgumentException("wave." + n + ": not name=port=jar: " + entry);
                }
                wave.add(new Service(parts[0], Integer.parseInt(parts[1]), parts[2]));
            }
            waves.add(List.copyOf(wave));
        }
        if (waves.isEmpty()) {
            throw new IllegalArgumentException("the plan names no wave.0");
        }
        return List.copyOf(waves);
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // best effort
        }
    }

    static void log(String message) {
        System.out.println(Instant.now() + " [service-host] " + message);
    }
}
