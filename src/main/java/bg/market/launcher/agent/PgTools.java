package bg.market.launcher.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * pg_dump / pg_restore / psql спрямо локалния Postgres.
 *
 * Паролата не се подава с -W: psql ще я поиска и ще виси. psql чете PGPASSWORD от
 * средата - подава се тя.
 */
public final class PgTools {

    /**
     * Sent to psql by restore() ahead of pg_restore's script. It opens the transaction
     * the whole restore runs in, so a failed restore leaves the database unchanged.
     */
    static final String EXACT_PRELUDE =
            "BEGIN;\n"
                    + "SET client_min_messages = warning;\n"
                    + "SET lock_timeout = '2min';\n"
                    // 1. end the current user's other sessions in this database.
                    + "SELECT count(pg_terminate_backend(pid)) FROM pg_stat_activity\n"
                    + " WHERE datname = current_database() AND pid <> pg_backend_pid() AND usename = current_user;\n"
                    // 2. drop every schema except the system ones.
                    + "DO $$\n"
                    + "DECLARE s name;\n"
                    + "BEGIN\n"
                    + "  FOR s IN SELECT nspname FROM pg_namespace "
                    + "WHERE nspname NOT LIKE 'pg\\_%' AND nspname <> 'information_schema' LOOP\n"
                    + "    EXECUTE format('DROP SCHEMA %I CASCADE', s);\n"
                    + "  END LOOP;\n"
                    + "END $$;\n"
                    // 2b. remove all large objects.
                    + "SELECT count(lo_unlink(oid)) FROM pg_largeobject_metadata;\n"
                    // 3. recreate public, owned by pg_database_owner where that role exists.
                    //    Dynamic SQL so the script still runs on versions without the role.
                    + "DO $$\n"
                    + "BEGIN\n"
                    + "  IF EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'pg_database_owner') THEN\n"
                    + "    EXECUTE 'CREATE SCHEMA public AUTHORIZATION pg_database_owner';\n"
                    + "  ELSE\n"
                    + "    EXECUTE 'CREATE SCHEMA public';  -- PostgreSQL before 14 has no such role\n"
                    + "  END IF;\n"
                    + "END $$;\n"
                    // 4. the usual privileges and comment of the public schema
                    + "GRANT USAGE ON SCHEMA public TO PUBLIC;\n"
                    + "COMMENT ON SCHEMA public IS 'standard public schema';\n";

    /** The databases that are backed up and restored. */
    public static final List<String> DATABASES = List.of(
            "market_product_db",
            "market_inventory_db",
            "market_partner_db",
            "market_purchase_db",
            "market_user_db",
            "market_sales_db",
            "market_notification_db",
            "market_statistics_db");

    private final Path pgBin;
    private final int port;
    private final String user;
    private final String password;

    /**
     * Used for two separate waits in restore(): one for pg_restore and one for psql. A stuck
     * restore can therefore take up to about 120 minutes before it fails.
     */
    static final int RESTORE_MINUTES = 60;

    public PgTools(Path pgHome, int port, String user, String password) {
        this.pgBin = pgHome.resolve("bin");
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Writes one database as a compressed custom-format archive. */
    public void dump(String database, Path target) throws IOException {
        run(List.of(exe("pg_dump"),
                        "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", user,
                        // custom format, compressed
                        "-Fc", "-Z", "6",
                        "-f", target.toAbsolutePath().toString(),
                        database),
                "архив на " + database, 30);
    }

    /**
     * Reads the whole archive with pg_restore and throws unless that worked.
     * Writing the output to the null device makes it a pure read.
     */
    public void check(String database, Path dump) throws IOException {
        // Uses the same --no-owner/--no-privileges flags as restore(), so the check reads the
        // archive the same way a restore would.
        run(List.of(exe("pg_restore"), "--no-owner", "--no-privileges",
                        "-f", nullDevice(),
                        dump.toAbsolutePath().toString()),
                "проверка на архива на " + database, 30);
    }

    /**
     * Replaces one database's contents with the dump's. pg_restore's script is piped
     * into psql after {@link #EXACT_PRELUDE} and committed only if pg_restore finished
     * cleanly; otherwise the transaction is rolled back and the database is unchanged.
     */
    public void restore(String database, Path dump) throws IOException {
        String what = "възстановяване на " + database;

        // ON_ERROR_STOP=1 makes psql stop at the first failing statement and exit non-zero. -X
        // skips the user's psqlrc, and "-f -" reads the script from stdin. stderr is merged into
        // stdout, so psql's errors end up in the "out" buffer.
        ProcessBuilder apply = new ProcessBuilder(exe("psql"), "-h", "127.0.0.1",
                "-p", String.valueOf(port), "-U", user, "-d", database,
                "-X", "-q", "-v", "ON_ERROR_STOP=1", "-f", "-").redirectErrorStream(true);
        // Only psql gets the password and connect timeout. pg_restore with -f writes a script and
        // does not connect to the server.
        connecting(apply, 15);

        ProcessBuilder restore = new ProcessBuilder(exe("pg_restore"), "--no-owner", "--no-privileges", "-f", "-", dump.toAbsolutePath().toString());

        // psql is started first. If pg_restore then fails to start, psql is killed before COMMIT
        // is ever sent, so nothing is committed.
        Process psql = apply.start();
        Process pgRestore;
        try {
            pgRestore = restore.start();
        } catch (IOException e) {
            psql.destroyForcibly();
            throw e;
        }
        // Both outputs are read on their own threads so neither process blocks on a full pipe.
        Drain out = Drain.of(psql.getInputStream());
        // pg_restore's stdout is piped into psql below, so only its stderr needs a drain.
        Drain errors = Drain.of(pgRestore.getErrorStream());

        boolean restored = false;
        String fell = null;
        // Closing psql's stdin ends its input. Without a COMMIT, the session ends with the
        // transaction still open and the server rolls it back.
        try (OutputStream into = psql.getOutputStream()) {
            into.write(EXACT_PRELUDE.getBytes(StandardCharsets.UTF_8));
            // Blocks until pg_restore closes its stdout, normally when it exits. The wait below
            // then mostly collects the exit code.
            pgRestore.getInputStream().transferTo(into);
            // A timeout or a non-zero exit means no COMMIT is written, so the prelude's drops are
            // undone along with everything else.
            if (pgRestore.waitFor(RESTORE_MINUTES, TimeUnit.MINUTES) && pgRestore.exitValue() == 0) {
                // only a complete script gets committed
                into.write("COMMIT;\n".getBytes(StandardCharsets.UTF_8));
                restored = true;
            }
        } catch (IOException e) {
            fell = e.getMessage();
            restored = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            restored = false;
            fell = "прекъснато";
        } finally {
            // This is a no-op once pg_restore has exited. It only matters after a timeout or an
            // error.
            pgRestore.destroyForcibly();
        }
        try {
            if (!psql.waitFor(RESTORE_MINUTES, TimeUnit.MINUTES)) {
                psql.destroyForcibly();
                throw new IOException(what + ": не приключи за " + RESTORE_MINUTES + " минути - базата е непроменена.");
            }
        } catch (InterruptedException e) {
            psql.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(what + ": прекъснато - базата е непроменена.");
        }
        // psql can exit 0 even after a rollback at end of input, so success also needs the COMMIT
        // to have been written.
        if (psql.exitValue() == 0 && restored) return;

        // psql's output when psql failed, otherwise pg_restore's errors.
        String said = psql.exitValue() != 0 ? out.text() : errors.text();
        throw new IOException(what + " не успя - базата е непроменена"
                + (fell == null ? "" : " (" + fell + ")") + ": "
                + (said.length() > 400 ? said.substring(said.length() - 400) : said));
    }

    static String nullDevice() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? "NUL" : "/dev/null";
    }

    /** Collects a process stream into a buffer on a daemon thread. */
    private static final class Drain {
        /**
         * ByteArrayOutputStream locks itself on write, so text() reading under the same lock sees
         * a consistent buffer.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final Thread thread;

        private Drain(InputStream in) {
            this.thread = new Thread(() -> {
                try (in) { in.transferTo(bytes); }
                catch (IOException ignored) { }
            }, "pg-output");
            // A daemon thread, so a stuck stream never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        static Drain of(InputStream in) {
            return new Drain(in);
        }

        String text() {
            try {
                // Gives the reader up to 5 s to pick up the last output after the process has
                // ended. After that, it returns whatever has been collected so far.
                thread.join(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (bytes) {
                return bytes.toString(StandardCharsets.UTF_8).trim();
            }
        }
    }

    public boolean available() {
        return Files.exists(Path.of(exe("pg_dump"))) && Files.exists(Path.of(exe("pg_restore")));
    }

    /** Runs one query through psql and returns its unaligned, tuples-only output. */
    public String query(String database, String sql) throws IOException {
        ProcessBuilder probe = new ProcessBuilder(exe("psql"), "-h", "127.0.0.1",
                "-p", String.valueOf(port), "-U", user, "-d", database, "-X", "-q", "-tA",
                "-v", "ON_ERROR_STOP=1", "-c", sql).redirectError(ProcessBuilder.Redirect.DISCARD);
        connecting(probe, 10);
        Process p = probe.start();
        try {
            // Reads stdout to its end before waiting. The one-minute limit starts only after psql
            // closes its output.
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(1, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException("заявка към " + database + ": не приключи за минута.");
            }
            if (p.exitValue() != 0) {
                throw new IOException("заявка към " + database + " не успя (код " + p.exitValue() + ").");
            }
            // strip() drops the trailing newline. Several rows stay separated by newlines.
            return new String(out, StandardCharsets.UTF_8).strip();
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("заявка към " + database + ": прекъснато.");
        }
    }

    // The single place PGPASSWORD is set - every psql/pg_restore/pg_dump goes through
    // here. Never log an Environment or any builder with this password.
    private ProcessBuilder connecting(ProcessBuilder b, int connectSeconds) {
        b.environment().put("PGPASSWORD", password);
        b.environment().put("PGCONNECT_TIMEOUT", String.valueOf(connectSeconds));
        return b;
    }

    private String exe(String name) {
        // Prefers the Windows executable if it exists, otherwise the plain name in the same bin
        // directory.
        Path win = pgBin.resolve(name + ".exe");
        return Files.exists(win) ? win.toString() : pgBin.resolve(name).toString();
    }

    private void run(List<String> cmd, String what, int minutes) throws IOException {
        // ProcessBuilder does not copy the list it is given, so it gets its own copy.
        ProcessBuilder b = new ProcessBuilder(new ArrayList<>(cmd)).redirectErrorStream(true);
        connecting(b, 15);
        Process p = b.start();
        byte[] out;
        try {
            // stderr is merged into stdout and read fully before waitFor, so the process can never
            // block on a full pipe.
            out = p.getInputStream().readAllBytes();
            if (!p.waitFor(minutes, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException(what + ": не приключи за " + minutes + " минути.");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(what + ": прекъснато.");
        }
        if (p.exitValue() != 0) {
            String text = new String(out, StandardCharsets.UTF_8).trim();
            throw new IOException(what + " не успя (код " + p.exitValue() + "): "
                    + (text.length() > 400 ? text.substring(text.length() - 400) : text));
        }
    }
}
