/*
 * start() finds the newest server programs, reserves a free port and builds a temp tree, then runs
 * initdb, pg_ctl start and psql in that order to create the app role and every PgTools database.
 * The returned instance then serves tools(), sql() and pgHome() until close() stops the server and
 * deletes the tree. Every program goes through run(), which merges stderr into stdout and turns a
 * timeout or nonzero exit into an IOException carrying the output.
 */
package bg.market.launcher.agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a private PostgreSQL cluster from Debian's package
 * (/usr/lib/postgresql/N/bin) on a free port in a temp folder, with the role and the
 * databases the launcher makes (market_user / market_pass, the PgTools databases).
 * As root the server programs run as the postgres user. {@link #pgHome()} is a folder
 * whose bin/ links to Debian's programs, for PgTools.
 */
final class TestPostgres implements AutoCloseable {

    /**
     * The role and password the app user logs in with; sql() and tools() both use them.
     */
    static final String USER = "market_user";
    static final String PASSWORD = "market_pass";

    private final Path root;
    private final Path bin;
    private final Path data;
    private final int port;
    /**
     * Decided from the JVM's user name; as root the server programs are wrapped in runuser and the
     * tree is handed to postgres.
     */
    private final boolean asPostgres = "root".equals(System.getProperty("user.name"));

    private TestPostgres(Path root, Path bin, int port) {
        this.root = root;
        this.bin = bin;
        this.data = root.resolve("data");
        this.port = port;
    }

    /** Starts a fresh cluster with the role and all of {@link PgTools#DATABASES}. */
    static TestPostgres start() throws IOException {
        Path bin = debianBin();
        Path root = Files.createTempDirectory("test-pg");
        int port;
        // Binding port 0 reveals a free port, which is released again for the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TestPostgres pg = new TestPostgres(root, bin, port);
        Files.createDirectories(root.resolve("home"));
        // home/bin links to the real programs, giving PgTools the home layout it expects.
        Files.createSymbolicLink(root.resolve("home").resolve("bin"), bin);
        if (pg.asPostgres) {
            // The tree must belong to postgres so initdb and pg_ctl, running as that user, can
            // create the data folder and the log in it.
            run(List.of("chown", "-R", "postgres:postgres", root.toString()));
        }
        // Trust auth lets every local connection in without a password; the superuser is postgres,
        // with UTF8 and the C locale.
        pg.server("initdb", "-D", pg.data.toString(), "-U", "postgres", "-A", "trust", "-E", "UTF8",
                "--locale=C");
        // -w waits until the server accepts connections; the options set the port, put the Unix
        // socket in the temp root and listen only on 127.0.0.1.
        pg.server("pg_ctl", "start", "-w", "-D", pg.data.toString(), "-l", root.resolve("log").toString(),
                "-o", "-p " + port + " -k " + root + " -c listen_addresses=127.0.0.1");
        // The password goes in as a psql variable, which psql reads only from a script, not from -c.
        Path role = Files.writeString(root.resolve("role.sql"), "CREATE ROLE " + USER + " LOGIN PASSWORD :'password'");
        // Run as superuser postgres; the script takes the password from the password variable.
        pg.psql("postgres", "postgres", "-v", "password=" + PASSWORD, "-f", role.toString());
        // Every launcher database is owned by the app role, so sql() can work in each of them.
        for (String db : PgTools.DATABASES) {
            pg.psql("postgres", "postgres", "-c", "CREATE DATABASE " + db + " OWNER " + USER);
        }
        return pg;
    }

    /** A PostgreSQL home whose bin/ holds Debian's programs. */
    Path pgHome() {
        return root.resolve("home");
    }

    /** The launcher's tools on this cluster, as the app user. */
    PgTools tools() {
        return new PgTools(pgHome(), port, USER, PASSWORD);
    }

    /** Runs SQL in one database as the app user and returns psql's unaligned output. */
    String sql(String database, String sql) throws IOException {
        return psql(USER, database, "-c", sql);
    }

    @Override
    public void close() throws IOException {
        try {
            // Fast stop, waiting until the server is down; the finally deletes the tree even when
            // stopping throws.
            server("pg_ctl", "stop", "-D", data.toString(), "-m", "fast", "-w");
        } finally {
            try (var walk = Files.walk(root)) {
                // Reverse order deletes files before their folders; a failed delete is ignored.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** psql as {@code user} on {@code database} with the given arguments (-c, -f, -v); its unaligned output. */
    private String psql(String user, String database, String... args) throws IOException {
        // -X skips any psqlrc, -q and -tA give bare unaligned rows, and ON_ERROR_STOP makes a
        // failing statement exit nonzero, which run() turns into an IOException.
        List<String> cmd = new ArrayList<>(List.of(bin.resolve("psql").toString(), "-h", "127.0.0.1",
                "-p", String.valueOf(port), "-U", user, "-d", database, "-X", "-q", "-tA", "-v", "ON_ERROR_STOP=1"));
        cmd.addAll(List.of(args));
        return run(cmd).strip();
    }

    /** A server program, which refuses to run as root. */
    private void server(String program, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        if (asPostgres) {
            // runuser switches to postgres only when the JVM runs as root.
            cmd.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        cmd.add(bin.resolve(program).toString());
        cmd.addAll(List.of(args));
        run(cmd);
    }

    private static String run(List<String> cmd) throws IOException {
        // stderr is merged into stdout so one read captures all output for the error message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads to end of stream before waiting, so the program cannot stall on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // A run past two minutes or a nonzero exit kills the process and throws with the
            // command and its output.
            if (!p.waitFor(2, TimeUnit.MINUTES) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException(String.join(" ", cmd) + " failed: " + out);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }

    /** The newest /usr/lib/postgresql/N/bin that holds a server. */
    private static Path debianBin() throws IOException {
        List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> versions = Files.newDirectoryStream(Path.of("/usr/lib/postgresql"))) {
            for (Path v : versions) {
                // Only version folders whose bin holds an executable postgres are counted.
                if (Files.isExecutable(v.resolve("bin").resolve("postgres"))) {
                    found.add(v.resolve("bin"));
                }
            }
        }
        // The folder name, with non-digits turned into 0, is the number compared: folders 15 and
        // 16 give 16. With none found, the error names the package to install.
        return found.stream().max(Comparator.comparing(p -> Integer.parseInt(p.getParent().getFileName()
                .toString().replaceAll("\\D", "0")))).orElseThrow(() -> new IOException(
                "No PostgreSQL under /usr/lib/postgresql - install Debian's postgresql package."));
    }
}
