package bg.market.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/**
 * {@link Database} backed by a local PostgreSQL installation whose binaries are used
 * to run a separate data folder on its own port. Before reusing a server that already
 * answers, the launcher checks that it serves this installation's data folder.
 */
final class EmbeddedPostgres implements Database {

    private static final String APP_USER = "market_user";
    private static final String APP_PASSWORD = "market_pass";
    /**
     * Each name gets its own database owned by APP_USER. Only names missing from pg_database are
     * created, so a rerun leaves existing ones alone.
     */
    private static final List<String> DATABASES = List.of(
            "market_product_db", "market_inventory_db", "market_partner_db",
            "market_purchase_db", "market_user_db", "market_sales_db",
            "market_notification_db", "market_statistics_db");

    private final Path pgHome;
    private final Path dataDir;
    private final Path logFile;
    private final int port;

    /**
     * Seconds per readiness probe while waiting for a postmaster that is running
     * on our data folder but has not answered yet.
     */
    static final int BUSY_WAIT_SECONDS = 10;

    EmbeddedPostgres(Path pgHome, Path dataDir, Path logFile, int port) {
        this.pgHome = pgHome;
        this.dataDir = dataDir;
        this.logFile = logFile;
        this.port = port;
    }

    private Path bin(String executable) {
        return pgHome.resolve("bin").resolve(executable);
    }

    @Override
    public void verifyBinaries() {
        for (String executable : new String[] {
                "postgres.exe", "initdb.exe", "pg_isready.exe", "psql.exe"}) {
            if (!Files.isRegularFile(bin(executable))) {
                throw new IllegalStateException(
                        "Не е намерен PostgreSQL в " + pgHome
                      + " (липсва bin\\" + executable + ").\n"
                      + "Инсталирай PostgreSQL (16 или по-нова) - програмата ползва"
                      + " само неговите изпълними файлове и НЕ пипа базите му;"
                      + " собствената ѝ база се създава отделно на порт " + port + ".\n"
                      + "Ако вече е инсталиран другаде, подай пътя изрично:\n"
                      + "  java -Dlauncher.pgHome=\"D:\\path\\to\\PostgreSQL\\17\" -jar launcher/target/launcher.jar");
            }
        }
    }

    @Override
    public boolean isInitialized() {
        // initdb writes PG_VERSION into the folder, so its presence marks a data folder that
        // initDb has already prepared.
        return Files.exists(dataDir.resolve("PG_VERSION"));
    }

    @Override
    public void initDb() throws IOException, InterruptedException {
        // initdb refuses a folder that already holds files; any non-zero exit makes run throw.
        Files.createDirectories(dataDir);
        // With trust authentication, the later psql and pg_isready calls can connect as postgres
        // without a password. The C locale keeps sorting independent of the machine's locale.
        run(bin("initdb.exe"), "-D", dataDir.toString(),
                "-U", "postgres", "-A", "trust", "-E", "UTF8", "--locale=C");
    }

    @Override
    public Process start() throws IOException {
        // Postgres is spawned directly with its server log appended to logFile;
        // the log is rolled first because every launch appends to it.
        LogRotation.rotateIfLarge(logFile);

        // Listens only on 127.0.0.1. The system properties are read on every start, so a changed
        // value takes effect at the next launch.
        ProcessBuilder postgres = new ProcessBuilder(
                bin("postgres.exe").toString(),
                "-D", dataDir.toString(), "-p", String.valueOf(port),
                "-c", "listen_addresses=127.0.0.1",
                // Memory and connection limits can be overridden with system properties.
                "-c", "max_connections=" + System.getProperty("launcher.pg.maxConnections", "120"),
                "-c", "shared_buffers=" + System.getProperty("launcher.pg.sharedBuffers", "96MB"),
                "-c", "work_mem=" + System.getProperty("launcher.pg.workMem", "4MB"),
                "-c", "maintenance_work_mem=64MB")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));
        return postgres.start();
    }

    @Override
    public boolean isAlreadyRunning() throws IOException, InterruptedException {
        // A short first probe: whatever answers on the port must be serving our
        // own data folder before it is reused.
        int ready = pgIsReady(3);
        if (ready == 0) {
            requireOurOwnData();
            return true;
        }

        // Nothing answered. If a live postmaster still owns our data folder, it may
        // simply not be ready yet - wait for it to answer or end instead of starting
        // a second postgres against the same data.
        Optional<Long> inProgress = livePostmaster(dataDir);
        if (inProgress.isEmpty()) {
            return false;   // no postgres on our data at all - start one
        }
        // The budget is split into probes of BUSY_WAIT_SECONDS each: 120 s gives 12 probes. A
        // budget under 10 s still gets one full 10-second probe, so the wait can exceed the
        // budget.
        int budget = Integer.getInteger("launcher.pgStartSeconds", 120);
        Launcher.log("postgres (PID " + inProgress.get()
                + ") runs on this data folder but did not answer at once - waiting up to "
                + budget + " s for it rather than starting a second one ...");
        Wait outcome = waitForRunning(this::pgIsReady,
                () -> livePostmaster(dataDir).isPresent(),
                Math.max(1, budget / BUSY_WAIT_SECONDS), BUSY_WAIT_SECONDS, Thread::sleep);
        if (outcome == Wait.ENDED) {
            Launcher.log("that postgres has ended - starting ours.");
            return false;
        }
        if (outcome == Wait.SILENT) {
            throw new IllegalStateException(
                "PostgreSQL (PID " + inProgress.get() + ") работи върху " + dataDir
              + ", но не отговори " + budget + " s - втори не се пуска до него.");
        }
        // Answering late is not enough: the data folder is still checked before reuse.
        requireOurOwnData();
        return true;
    }

    /** The outcome of waiting for a postmaster that is up but not answering. */
    enum Wait { ANSWERED, ENDED, SILENT }

    interface Sleeper { void sleep(long millis) throws InterruptedException; }

    /**
     * Waits for a server that is running but not answering, and says why it
     * stopped.
     *
     * <p>Each attempt lasts {@code waitSeconds} in total: time spent in the probe
     * is taken out of the sleep that follows it.
     */
    static Wait waitForRunning(IntUnaryOperator isReady, BooleanSupplier stillRunning,
                               int attempts, int waitSeconds, Sleeper sleeper)
            throws InterruptedException {
        // With attempts of 0 or less the loop is skipped and only the final liveness check
        // decides.
        for (int i = 0; i < attempts; i++) {
            long tick = System.nanoTime();
            // The probe's own timeout is the whole attempt length, so one attempt never waits
            // twice as long.
            if (isReady.applyAsInt(waitSeconds) == 0) {
                return Wait.ANSWERED;
            }
            // A server that has died is not going to answer.
            if (!stillRunning.getAsBoolean()) {
                return Wait.ENDED;
            }
            // If a probe took 2.3 s of a 10 s attempt, the sleep is 7700 ms. A probe that used the
            // full time leaves nothing to sleep.
            long leftMs = waitSeconds * 1000L - (System.nanoTime() - tick) / 1_000_000;
            // No sleep after the last attempt, because the final liveness check follows at once.
            if (leftMs > 0 && i < attempts - 1) {
                sleeper.sleep(leftMs);
            }
        }
        // One more look: going away after the last probe counts as "ended".
        return stillRunning.getAsBoolean() ? Wait.SILENT : Wait.ENDED;
    }

    private int pgIsReady(int timeoutSeconds) {
        try {
            return new ProcessBuilder(bin("pg_isready.exe").toString(),
                    "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", "postgres",
                    "-t", String.valueOf(timeoutSeconds))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor();
        } catch (IOException e) {
            // pg_isready uses 3 when no attempt was made. Callers treat it like any other non-zero
            // code.
            return 3;                   // treated as no answer
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's next blocking call still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            return 3;
        }
    }

    /**
     * The postmaster that is alive on this data folder, if any.
     *
     * <p>{@code postmaster.pid} lists the process's start time on line 3 in epoch
     * seconds; comparing it with the live process's start time tells the real
     * postmaster from a recycled pid.
     */
    static Optional<Long> livePostmaster(Path dataDir) {
        try {
            Path pidFile = dataDir.resolve("postmaster.pid");
            if (!Files.isRegularFile(pidFile)) {
                return Optional.empty();
            }
            // ISO-8859-1 maps every byte to a character, so stray bytes cannot cause a decoding
            // error.
            List<String> lines = Files.readAllLines(pidFile, StandardCharsets.ISO_8859_1);
            if (lines.size() < 3) {
                return Optional.empty();
            }
            // Line 1 of postmaster.pid is the pid. A non-numeric value throws and is caught below
            // as unreadable.
            long pid = Long.parseLong(lines.get(0).trim());
            long started = Long.parseLong(lines.get(2).trim());
            // A pid that is unknown or no longer alive yields empty. So does a live process whose
            // start time the platform does not report.
            Optional<ProcessHandle> handle = ProcessHandle.of(pid).filter(ProcessHandle::isAlive);
            Optional<Instant> startedAt = handle.flatMap(h -> h.info().startInstant());
            if (startedAt.isEmpty()
                    || Math.abs(startedAt.get().getEpochSecond() - started) > 5) {
                return Optional.empty();   // pid since recycled
            }
            return Optional.of(pid);
        } catch (IOException | RuntimeException unreadable) {
            // Unreadable or unparsable pid file - treated as no live postmaster.
            return Optional.empty();
        }
    }

    /**
     * Checks that what already answers on {@link #port} is a postgres serving this
     * installation's data folder, not just any postgres.
     */
    private void requireOurOwnData() throws IOException, InterruptedException {
        // -w makes psql fail rather than prompt when a password is demanded, so a foreign server
        // cannot hang the launcher. -t -A print the bare value.
        Process probe = new ProcessBuilder(
                bin("psql.exe").toString(),
                "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", "postgres",
                "-d", "postgres", "-t", "-A", "-w", "-c", "show data_directory;")
                .redirectErrorStream(true)
                .start();
        // Never leave the client waiting on stdin.
        probe.getOutputStream().close();
        // Output is drained before waitFor so a full pipe cannot block psql from exiting.
        String answer = new String(probe.getInputStream().readAllBytes()).trim();
        // A non-zero exit means the server refused the passwordless postgres login that this
        // installation's trust setup allows.
        if (probe.waitFor() != 0) {
            throw new IllegalStateException(
                "На порт " + port + " отговаря PostgreSQL, който не е на тази инсталация"
              + " (иска парола или отказва: " + answer.lines().findFirst().orElse("") + "). "
              + "Тази инсталация ползва " + dataDir + ". Най-често това е друга"
              + " инсталирана PostgreSQL услуга на същия порт (services.msc: postgresql-x64-*,"
              + " CTRL36 или по-старото Market Management System) - спри я и я сложи на ръчно пускане, или пусни тази"
              + " инсталация на друг порт (-Dlauncher.pgPort=...).");
        }
        // Ask the server which data directory it actually serves.
        if (answer.isEmpty()) {
            return;
        }
        // Both sides are made absolute and normalized so that "." or ".." segments alone do not
        // cause a mismatch.
        Path served = Path.of(answer).toAbsolutePath().normalize();
        Path wanted = dataDir.toAbsolutePath().normalize();
        if (served.equals(wanted)) {
            return;
        }
        throw new IllegalStateException(
            "На порт " + port + " вече работи друга база на този компютър: " + served
          + ", а тази инсталация ползва " + wanted + ". "
          + "Най-често това е инсталираната програма, пусната от Windows услугата"
          + " \"CTRL36\" (по-рано \"Market Management System\") - спри услугата (services.msc)"
          + " или пусни тази инсталация на друг порт (-Dlauncher.pgPort=...)."
          + " Иначе касата ще работи с чужди данни.");
    }

    @Override
    public void waitUntilReady(Process postgres, int timeoutSeconds) throws IOException, InterruptedException {
        // Each pg_isready call can run past the deadline, so the total wait may exceed
        // timeoutSeconds by one probe.
        Instant deadline = Instant.now().plus(Duration.ofSeconds(timeoutSeconds));
        while (Instant.now().isBefore(deadline)) {
            // A server that has already exited will not become ready; report its exit code.
            if (postgres != null && !postgres.isAlive()) {
                throw new IllegalStateException(startupFailureMessage(
                        port, postgres.exitValue(), lastLogLines(12), logFile));
            }
            Process isReady = new ProcessBuilder(bin("pg_isready.exe").toString(),
                    "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", "postgres")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (isReady.waitFor() == 0) {
                return;
            }
            // Half a second between probes.
            Thread.sleep(500);
        }
        throw new IllegalStateException(startupFailureMessage(
                port, null, lastLogLines(12), logFile));
    }

    /**
     * Builds the startup failure message: a timeout when {@code postgresExited} is
     * null, otherwise an early exit with that code; adds a hint when the log shows
     * the port was already taken, and attaches the PostgreSQL log tail.
     */
    static String startupFailureMessage(int port, Integer postgresExited, List<String> log, Path logFile) {
        StringBuilder message = new StringBuilder();
        if (postgresExited == null) {
            message.append("PostgreSQL не отговори на порт ").append(port)
                   .append(" в рамките на изчакването.");
        } else {
            message.append("PostgreSQL спря веднага след пускане (код ").append(postgresExited)
                   .append("), така че порт ").append(port).append(" остана без работещ сървър.");
        }
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale. These
        // phrases are PostgreSQL's messages for a port it could not bind.
        boolean portTaken = log.stream().map(line -> line.toLowerCase(Locale.ROOT))
                .anyMatch(line -> line.contains("address already in use") || line.contains("could not bind"));
        if (portTaken) {
            message.append("\nПортът е зает от друг процес - почти винаги postgres.exe,")
                   .append(" останал от предишно пускане, което не е спряло чисто. Спри го и пусни отново:")
                   .append("\n  Get-Process postgres | Stop-Process -Force");
        }
        // With no log lines to show, the message only points at the log file.
        if (log.isEmpty()) {
            message.append("\nВиж ").append(logFile);
        } else {
            message.append("\nПоследното от ").append(logFile).append(":")
                   .append("\n  ").append(String.join("\n  ", log));
        }
        return message.toString();
    }

    private List<String> lastLogLines(int n) {
        try {
            List<String> lines = Files.readString(logFile, StandardCharsets.ISO_8859_1).lines().toList();
            // For a 30-line log and n = 12, this returns lines 18 to 29. A shorter log is returned
            // whole.
            return lines.subList(Math.max(0, lines.size() - n), lines.size());
        } catch (IOException | RuntimeException noLogToRead) {
            return List.of();
        }
    }

    @Override
    public void ensureRoleAndDatabases() throws IOException, InterruptedException {
        // The role is created first because every database below is owned by it.
        if (!recordExists("pg_roles", "rolname", APP_USER)) {
            runSql("CREATE ROLE " + APP_USER + " LOGIN PASSWORD '" + APP_PASSWORD + "';");
        }
        for (String db : DATABASES) {
            if (!recordExists("pg_database", "datname", db)) {
                runSql("CREATE DATABASE " + db + " OWNER " + APP_USER + ";");
            }
        }
    }

    @Override
    public void stop() {
        try {
            // Rotates before pg_ctl appends its own output to the same log.
            LogRotation.rotateIfLarge(logFile);
            // Fast shutdown, waiting up to 30 s for the server to stop.
            new ProcessBuilder(bin("pg_ctl.exe").toString(), "stop", "-D", dataDir.toString(),
                    "-m", "fast", "-w", "-t", "30")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                    .start()
                    .waitFor();
        } catch (Exception ignored) {
            // Best effort on the way out - failures must not surface from shutdown.
        }
    }

    private boolean recordExists(String table, String column, String value) throws IOException, InterruptedException {
        String output = runSqlCapture(
                "SELECT 1 FROM " + table + " WHERE " + column + "='" + value + "'");
        return outputIndicatesRowExists(output);
    }

    /** With -t -A psql prints exactly "1" when the row exists. */
    static boolean outputIndicatesRowExists(String psqlTupleOnlyOutput) {
        // strip() tolerates the trailing newline. Anything else, including error text, reads as
        // "no row".
        return psqlTupleOnlyOutput.strip().equals("1");
    }

    private void runSql(String sql) throws IOException, InterruptedException {
        run(bin("psql.exe"), "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", "postgres",
                "-d", "postgres", "-c", sql);
    }

    private String runSqlCapture(String sql) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(bin("psql.exe").toString(),
                "-h", "127.0.0.1", "-p", String.valueOf(port), "-U", "postgres", "-d", "postgres",
                "-t", "-A", "-c", sql)
                .redirectErrorStream(true)
                .start();
        // Reads all output before waitFor so the child cannot block on a full pipe.
        String output = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return output;
    }

    /**
     * Output goes to the log file. Any non-zero exit is raised as an IllegalStateException naming
     * the executable.
     */
    private void run(Path executable, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                .start();
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IllegalStateException(executable.getFileName() + " exited with code "
                    + exit + " - see " + logFile);
        }
    }
}
