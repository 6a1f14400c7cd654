/*
 * Finds and starts the shop's Windows service through JNA's service manager wrappers, and waits
 * until the local gateway answers over HTTP. name() probes each known service name with query-only
 * rights. ensureRunning first asks for the service's state and asks for start rights only when it
 * is not running. waitForGateway does not touch JNA at all; it polls a URL about once a second
 * until a deadline. Failures are logged and returned as false or null, never thrown.
 */
package bg.market.launcher;

import com.sun.jna.platform.win32.W32Service;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.Winsvc;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The copy installed as a Windows service: whether it is there, starting it, and waiting for the
 * shop to answer. Off Windows it is never installed.
 */
final class WindowsService {

    /** The service's names, the current one first: the same as the data folder's ({@link DataRoots}). */
    private static final List<String> NAMES = List.of(DataRoots.NEW, DataRoots.OLD);

    private WindowsService() {
    }

    static boolean isInstalled() {
        // Opens the service manager on every call; nothing is cached.
        return name() != null;
    }

    /** Starts the service unless it runs already; true when it runs. */
    static boolean ensureRunning() {
        String name = name();
        // Null off Windows, when no known name is installed, or when the manager cannot be asked.
        if (name == null) {
            return false;
        }
        try (W32ServiceManager manager = new W32ServiceManager()) {
            manager.open(Winsvc.SC_MANAGER_CONNECT);
            // Asking needs fewer rights than starting, so a running service needs no more.
            try (W32Service service = manager.openService(name, Winsvc.SERVICE_QUERY_STATUS)) {
                // Waits out a start or stop in progress, so the state read next is a settled one.
                service.waitForNonPendingState();
                if (service.queryStatus().dwCurrentState == Winsvc.SERVICE_RUNNING) {
                    return true;
                }
            }
            // A second handle with start rights, opened only when the service is stopped. If the
            // caller lacks those rights, openService throws and false is returned.
            try (W32Service service = manager.openService(name, Winsvc.SERVICE_QUERY_STATUS | Winsvc.SERVICE_START)) {
                // Returns once the service runs, and throws when it does not.
                service.startService();
                return true;
            }
        } catch (RuntimeException | LinkageError e) {
            Launcher.log("The service " + name + " could not be started: " + e.getMessage());
            return false;
        }
    }

    /** Polls {@code url} until it answers (below 500) or {@code seconds} have passed. */
    static boolean waitForGateway(String url, int seconds) {
        // nanoTime is used because wall-clock changes cannot move it.
        long deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        // Each attempt is bounded by a 2 s connect and a 5 s request timeout. The loop can
        // therefore run past the deadline by one attempt plus the 1 s sleep; with seconds = 0 it
        // makes exactly one attempt.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).GET().build();
        while (true) {
            try {
                // Any status below 500, even 404 or 401, means the server is listening; only 5xx
                // is retried.
                if (client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() < 500) {
                    return true;
                }
            } catch (IOException notYet) {
                // Not listening yet.
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees it, and waiting stops at
                // once.
                Thread.currentThread().interrupt();
                return false;
            }
            // Compared by subtraction, which stays correct even if nanoTime wraps around.
            if (System.nanoTime() - deadline >= 0) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The name the service is installed under, or null when it is not (always off Windows). */
    private static String name() {
        // Checked before anything touches JNA, so on other systems the native library is never
        // loaded.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return null;
        }
        try (W32ServiceManager manager = new W32ServiceManager()) {
            manager.open(Winsvc.SC_MANAGER_CONNECT);
            for (String name : NAMES) {
                // openService throws when the name is absent; the handle is closed at once. The
                // first name found wins, so the current name is preferred over the old one.
                try (W32Service ignored = manager.openService(name, Winsvc.SERVICE_QUERY_STATUS)) {
                    return name;
                } catch (RuntimeException absent) {
                    // Not installed under this name.
                }
            }
        } catch (RuntimeException | LinkageError e) {
            Launcher.log("The service manager could not be asked: " + e.getMessage());
        }
        return null;
    }
}
