package bg.market.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;

/**
 * The contents of host.pid: PID, start time, control port, token, version,
 * plan and planSha of the service host, and the exchange with the host over
 * its control port.
 */
record HostRecord(long pid, long startedMillis, int controlPort,
                  String token, String version, String plan, String planSha) {

    static Path fileIn(Path logDir) {
        return logDir.resolve("host.pid");
    }

    static Optional<HostRecord> read(Path file) {
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties values = new Properties();
        // ISO-8859-1 is the encoding that Properties.load expects for a stream of text.
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            values.load(in);
            // A missing pid or controlPort parses "" and throws NumberFormatException, so the
            // result is empty.
            long pid = Long.parseLong(values.getProperty("pid", "").trim());
            int controlPort = Integer.parseInt(values.getProperty("controlPort", "").trim());
            String token = values.getProperty("token", "").trim();
            // The PID and port must be positive, the port at most 65535, and the token present.
            // Otherwise the file vouches for nothing.
            if (pid <= 0 || controlPort <= 0 || controlPort > 65535 || token.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new HostRecord(
                    pid,
                    parseLong(values.getProperty("started")),
                    controlPort,
                    token,
                    values.getProperty("version", "").trim(),
                    values.getProperty("plan", "").trim(),
                    values.getProperty("planSha", "").trim()));
        } catch (IOException | NumberFormatException e) {
            // An unreadable or invalid file vouches for no host.
            return Optional.empty();
        }
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The live process under this PID, if its start time matches the recorded one. */
    Optional<ProcessHandle> liveProcess() {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid).filter(ProcessHandle::isAlive);
        if (handle.isEmpty() || startedMillis <= 0) {
            return handle; // no start time recorded - liveness only
        }
        // If the OS gives no start instant, the PID is accepted on liveness alone.
        Optional<Long> started = handle.get().info().startInstant().map(Instant::toEpochMilli);
        // Within a second it is the same process; otherwise the PID has been reused.
        if (started.isPresent() && Math.abs(started.get() - startedMillis) > 1_000) {
            return Optional.empty();
        }
        return handle;
    }

    /** Sends HELLO with the token; returns the answer if it is "OK" followed by this PID. */
    Optional<String> hello(int timeoutMillis) {
        Optional<String> answer = ask("HELLO " + token, timeoutMillis);
        if (answer.isEmpty() || !answer.get().startsWith("OK ")) {
            return Optional.empty();
        }
        // OK <pid> - the PID must match this record
        String[] parts = answer.get().split("\\s+");
        // With PID 1234, "OK 1234" passes, while "OK 12345" and a bare "OK" fail.
        return parts.length >= 2 && parts[1].equals(String.valueOf(pid))
                ? answer : Optional.<String>empty();
    }

    /** Sends STOP with the token; true if the host answered "OK". */
    boolean requestStop(int timeoutMillis) {
        // After trimming, the answer must be exactly "OK".
        return ask("STOP " + token, timeoutMillis).filter("OK"::equals).isPresent();
    }

    /** Sends one line to the control port on loopback and reads one line back. */
    private Optional<String> ask(String line, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(
                    InetAddress.getLoopbackAddress(), controlPort), timeoutMillis);
            // Bounds the wait for the reply by the same timeout as the connection.
            socket.setSoTimeout(timeoutMillis);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            // Only the first line is read. A connection closed before any line gives null, which
            // becomes an empty result.
            String answer = in.readLine();
            return Optional.ofNullable(answer).map(String::trim);
        } catch (IOException e) {
            // closed port or timeout
            return Optional.empty();
        }
    }
}
