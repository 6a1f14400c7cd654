package bg.market.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The launcher's adoption policy toward a service host.
 *
 * It converts the question "is a host already running?" into a Decision: ADOPT
 * (a live host answers on its control port with its token), REFUSE (a process is
 * running but does not answer, or something answers on the gateway port without
 * a host.pid) or NONE.
 *
 * If host.pid exists but nothing is alive behind it, or it cannot be read, the
 * file is deleted.
 */
final class HostAdoption {

    /** Attempts and timeout of the HELLO exchange with a live host. */
    static final int HELLO_ATTEMPTS = 3;
    /**
     * Each try can wait this long for the connection and again as long for the reply, and 1 s
     * passes between tries.
     */
    static final int HELLO_TIMEOUT_MILLIS = 5_000;

    enum Kind {
        /** No host is running, or host.pid was stale. */
        NONE,
        /** A host answers on its control port - it is adopted. */
        ADOPT,
        /**
         * A process is running but does not answer, or something else answers
         * on the gateway port. Neither is touched.
         */
        REFUSE
    }

    /**
     * The record and process are null for NONE and for a REFUSE that comes from the gateway port.
     */
    record Decision(Kind kind, HostRecord record, ProcessHandle process, String reason) {

        static Decision none(String reason) {
            return new Decision(Kind.NONE, null, null, reason);
        }
    }

    private HostAdoption() {
    }

    /**
     * Decides and cleans up: a stale or unreadable host.pid is deleted.
     */
    static Decision decide(Path pidFile, int gatewayPort) {
        return decide(pidFile, gatewayPort, HELLO_ATTEMPTS, HELLO_TIMEOUT_MILLIS);
    }

    static Decision decide(Path pidFile, int gatewayPort,
                           int helloAttempts, int helloTimeoutMillis) {
        // First the host's record in host.pid.
        Optional<HostRecord> record = HostRecord.read(pidFile);
        if (record.isPresent()) {
            Optional<ProcessHandle> process = record.get().liveProcess();
            if (process.isPresent()) {
                // The process is alive: give it several chances to answer HELLO,
                // stopping early if it dies in between.
                for (int attempt = 1; attempt <= helloAttempts; attempt++) {
                    // This succeeds only if the host accepts the token and replies with this
                    // record's PID.
                    if (record.get().hello(helloTimeoutMillis).isPresent()) {
                        return new Decision(Kind.ADOPT, record.get(), process.get(),
                                "the service host " + record.get().pid()
                                        + " (" + version(record.get())
                                        + ") answers with its token"
                                        + (attempt > 1 ? " (at try " + attempt + ")" : ""));
                    }
                    // If the process dies between tries, the loop stops and the stale host.pid is
                    // deleted below.
                    if (!process.get().isAlive()) {
                        break;
                    }
                    if (attempt < helloAttempts) {
                        // The pause is only between tries, never after the last one.
                        pause(1_000);
                    }
                }
                // A process that is still alive after all tries is refused and its host.pid is
                // kept. A process that died falls through to deletion.
                if (process.get().isAlive()) {
                    return new Decision(Kind.REFUSE, record.get(), process.get(),
                            "the service host " + record.get().pid()
                                    + " is running but does not answer on its control port ("
                                    + helloAttempts + " tries of " + helloTimeoutMillis / 1000.0
                                    + " s) - it is not touched");
                }
            }
            deleteQuietly(pidFile); // stale - the process is gone
        } else if (Files.exists(pidFile)) {
            deleteQuietly(pidFile); // unreadable
        }
        // Then the gateway port: something answering there without a host.pid is
        // not known to be ours.
        if (answers(gatewayPort)) {
            return new Decision(Kind.REFUSE, null, null,
                    "something answers on the gateway port " + gatewayPort
                            + " and no host.pid says what - it is not touched");
        }
        return Decision.none(record.isPresent()
                ? "host.pid was stale (its process is gone)"
                : "no service host is running");
    }

    private static String version(HostRecord record) {
        return record.version().isBlank() ? "version not given" : "version " + record.version();
    }

    /** Whether anything accepts a connection on the loopback port within 500 ms. */
    static boolean answers(int port) {
        // A port of zero or below counts as not answering, and no connection is tried.
        if (port <= 0) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sleeps, restoring the interrupt flag if interrupted. */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // With the flag restored, any later pause sleeps no more, so the remaining tries run
            // back to back.
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // best effort
        }
    }
}
