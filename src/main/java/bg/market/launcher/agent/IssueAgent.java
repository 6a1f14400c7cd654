package bg.market.launcher.agent;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/** Sends issue reports to the vendor without signing in. */
public final class IssueAgent {

    private final VendorClient client;

    public IssueAgent(VendorClient client) {
        this.client = client;
    }

    /** As below, with an empty stack trace. */
    public boolean send(String type, String message, Duration timeout) {
        return send(type, message, "", timeout);
    }

    /** Whether the report was sent. Failing to send is ordinary when the
     *  network is down, so it is returned, not thrown. */
    public boolean send(String type, String message, String stackTrace, Duration timeout) {
        try {
            // Nulls become empty strings because Map.of rejects null values.
            client.postAnonymous("/v1/issues", Map.of(
                    "type", type == null ? "" : type,
                    "message", message == null ? "" : message,
                    "stackTrace", stackTrace == null ? "" : stackTrace), timeout);
            return true;
        } catch (IOException | RuntimeException notNow) {
            return false;
        }
    }

    /** Sends off the caller's thread, on a daemon thread; failures are
     *  ignored. */
    public void report(String type, String message, String stackTrace) {
        Thread t = new Thread(() -> {
            try {
                client.postAnonymous("/v1/issues", Map.of(
                        "type", type == null ? "" : type,
                        "message", message == null ? "" : message,
                        "stackTrace", stackTrace == null ? "" : stackTrace));
            } catch (IOException | RuntimeException ignored) {
                // Nowhere left to report the failure to.
            }
        }, "agent-issue-report");
        // A daemon thread, so a report still pending never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
