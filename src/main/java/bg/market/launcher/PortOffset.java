package bg.market.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves all of the shop's ports by a fixed offset, so that a copy can run beside the shop
 * with a data folder of its own.
 */
final class PortOffset {

    /** No shift: the shop's own ports. */
    static final PortOffset NONE = new PortOffset(0, null, false);
    static final int PG_PORT = 5433;
    static final int DISCOVERY_PORT = 8761;
    static final int GATEWAY_PORT = 8080;
    static final int AGENT_PORT = 8998;
    static final int CONTROL_PORT = 8999;

    /** The shop's own ports; no shifted port may land on any of them. */
    static final Set<Integer> LIVE_PORTS = Set.of(PG_PORT, GATEWAY_PORT,
            DISCOVERY_PORT, 8081, 8082, 8083, 8084, 8085, 8086, 8087, 8088,
            AGENT_PORT, CONTROL_PORT);

    private final int offset;

    /** The copy's own data folder. Null when not shifted. */
    private final Path dataRoot;

    /** Whether the shifted copy binds to 127.0.0.1 only ({@code launcher.loopbackOnly}). */
    private final boolean loopbackOnly;

    /**
     * Private so that every shifted instance goes through the checks in of.
     */
    private PortOffset(int offset, Path dataRoot, boolean loopbackOnly) {
        this.offset = offset;
        this.dataRoot = dataRoot;
        this.loopbackOnly = loopbackOnly;
    }

    /** A shifted copy bound to loopback only. */
    static PortOffset of(int offset, Path dataRoot) {
        return of(offset, dataRoot, true);
    }

    static PortOffset of(int offset, Path dataRoot, boolean loopbackOnly) {
        // Offset 0 is always NONE, even without a data folder.
        if (offset == 0) {
            return NONE;
        }
        for (int port : LIVE_PORTS) {
            int moved = port + offset;
            // Any negative offset fails on the first port. The highest live port is 8999, so the
            // largest accepted offset is 65535 - 8999 = 56536.
            if (offset < 0 || moved > 65535) {
                throw new IllegalArgumentException("launcher.portOffset=" + offset
                        + " puts port " + port + " outside 1-65535"
                        + " - use something like 10000, 20000 or 30000.");
            }
            // For example, offset 1 moves 8081 onto 8082, and offset 919 moves 8080 onto 8999.
            if (LIVE_PORTS.contains(moved)) {
                throw new IllegalArgumentException("launcher.portOffset=" + offset
                        + " moves port " + port + " onto " + moved
                        + ", one of the shop's own ports - use something like 10000, 20000 or 30000.");
            }
        }
        // Port errors are reported before a missing data folder.
        if (dataRoot == null) {
            throw new IllegalArgumentException("A shifted copy needs a data folder of its own.");
        }
        return new PortOffset(offset, dataRoot, loopbackOnly);
    }

    /**
     * From {@code launcher.portOffset} (default 0) and {@code launcher.loopbackOnly} (only
     * {@code false} turns it off).
     */
    static PortOffset fromSystemProperties(Path dataRoot) {
        // Integer.getInteger gives 0 when the property is missing or not a number. Any
        // loopbackOnly value but "false" keeps it on.
        return of(Integer.getInteger("launcher.portOffset", 0), dataRoot,
                !"false".equalsIgnoreCase(System.getProperty("launcher.loopbackOnly", "true")));
    }

    /** Whether this copy is shifted and bound to loopback only. */
    boolean loopbackOnly() {
        // NONE is built with false, so an unshifted copy never counts as loopback-only.
        return shifted() && loopbackOnly;
    }

    /** Whether the ports are shifted at all. */
    boolean shifted() {
        return offset != 0;
    }

    /** The port moved by the offset; {@code port <= 0} stays as it is. */
    int shift(int port) {
        // Zero and negative ports are left as they are.
        return port <= 0 ? port : port + offset;
    }

    /** The copy's own replication state, under its data folder. */
    Path replicationHome() {
        // Null only for NONE. The shifted callers below can rely on it, because of rejects a null
        // data folder.
        return dataRoot == null ? null : dataRoot.resolve("rep");
    }

    /** The copy's own {@code user.home}, under its data folder. */
    Path userHome() {
        return dataRoot == null ? null : dataRoot.resolve("home");
    }

    /** The copy's own handover folder, under its data folder. */
    Path handoverDir() {
        return dataRoot == null ? null : dataRoot.resolve("handover");
    }

    /** The JVM arguments that put a service on the shifted ports and the copy's own folders. */
    List<String> serviceJvmArgs() {
        int gateway = shift(GATEWAY_PORT);
        if (!shifted()) {
            return List.of();
        }
        List<String> args = new ArrayList<>();
        args.add("-Dcluster.gateway-port=" + gateway);
        args.add("-Dreplication.local-gateway=http://127.0.0.1:" + gateway);
        args.add("-Dcluster.beacon.enabled=false");
        args.add("-Dcluster.relay.url=");
        // Services register with the copy's own discovery port, not the shop's 8761.
        args.add("-Deureka.client.service-url.defaultZone=" + discoveryUrl());
        args.add("-Dreplication.home=" + replicationHome().toAbsolutePath());
        args.add("-Duser.home=" + userHome().toAbsolutePath());
        if (loopbackOnly) {
            args.add("-Dserver.address=127.0.0.1");
            args.add("-Deureka.instance.ip-address=127.0.0.1");
            args.add("-Deureka.instance.hostname=127.0.0.1");
        }
        return List.copyOf(args);
    }

    /** The environment for the services: the shifted PostgreSQL port and discovery URL. */
    Map<String, String> serviceEnv() {
        if (!shifted()) {
            return Map.of();
        }
        Map<String, String> env = new LinkedHashMap<>();
        env.put("MARKET_PG_PORT", String.valueOf(shift(PG_PORT)));
        env.put("MARKET_DISCOVERY_URL", discoveryUrl());
        return env;
    }

    /** The JVM arguments for the copy's desktop client. */
    List<String> desktopJvmArgs() {
        if (!shifted()) {
            return List.of();
        }
        return List.of("-Dmarket.gateway=http://localhost:" + shift(GATEWAY_PORT),
                "-Dmarket.agentPort=" + shift(AGENT_PORT),
                "-Dmarket.handoverDir=" + handoverDir().toAbsolutePath(),
                "-Duser.home=" + userHome().toAbsolutePath());
    }

    String discoveryUrl() {
        return "http://localhost:" + shift(DISCOVERY_PORT) + "/eureka/";
    }

    /**
     * For a shifted copy, checks that the config-repo is there, that none of its
     * {@code *.yml} files names PostgreSQL's port itself and that {@code application.yml}
     * reads {@code MARKET_DISCOVERY_URL}.
     */
    void verifyConfigRepo(Path repo) {
        if (!shifted()) {
            return;
        }
        if (repo == null || !Files.isDirectory(repo)) {
            throw new IllegalStateException("A copy on launcher.portOffset=" + offset
                    + " needs its config-repo - there is none.");
        }
        List<String> problems = new ArrayList<>();
        // Only *.yml files directly in the repo are looked at.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(repo, "*.yml")) {
            for (Path file : files) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // Only these two spellings, with the port followed by "/", count as naming the
                // port.
                if (!(text.contains("localhost:" + PG_PORT + "/") || text.contains("127.0.0.1:" + PG_PORT + "/"))) {
                    continue;
                }
                problems.add(file.getFileName() + " names port " + PG_PORT + " itself");
            }
            // A missing application.yml is an IOException and is reported as "cannot be read".
            String shared = Files.readString(repo.resolve("application.yml"), StandardCharsets.UTF_8);
            if (!shared.contains("MARKET_DISCOVERY_URL")) {
                problems.add("application.yml does not read MARKET_DISCOVERY_URL");
            }
        } catch (IOException e) {
            problems.add("cannot be read: " + e.getMessage());
        }
        // All problems are reported together in one exception.
        if (!problems.isEmpty()) {
            throw new IllegalStateException("The configuration in " + repo
                    + " is not safe for a copy beside the shop: "
                    + String.join("; ", problems) + ".");
        }
    }

    @Override
    public String toString() {
        // For offset 10000: postgres 15433, discovery 18761, services 18081-18088, gateway 18080,
        // agent 18998.
        return shifted()
                ? "port offset " + offset + ": postgres " + shift(PG_PORT) + ", discovery " + shift(DISCOVERY_PORT)
                        + ", services " + shift(8081) + "-" + shift(8088)
                        + ", gateway " + shift(GATEWAY_PORT) + ", agent " + shift(AGENT_PORT)
                : "the shop's own ports";
    }
}
