/*
 * Posts audit events as JSON to the gateway's audit-events endpoint, each request carrying a
 * bearer token minted for the acting manager. A non-2xx status, an I/O failure or an interrupt
 * only prints a line naming the event by its what text; nothing reaches the caller.
 */
package bg.market.launcher.agent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;

/**
 * Writes audit events to the gateway on behalf of a manager. Best effort: a
 * failure is printed and never thrown.
 */
final class AgentDiary {
    private final LocalJwt jwt;

    private final HttpClient http;

    private final String gateway;

    AgentDiary(LocalJwt jwt, HttpClient http, String gateway) {
        this.jwt = jwt;
        this.http = http;
        this.gateway = gateway;
    }

    void write(People.Person manager, String type, String details, String what) {
        // Passes true as the flag that is handed on to mintPerson.
        write(manager, type, details, what, true);
    }

    void write(People.Person manager, String type, String details, String what, boolean phone) {
        var event = new LinkedHashMap<String, Object>();
        event.put("type", type);
        // Details longer than 1000 characters are cut to their first 1000; a null details throws
        // NullPointerException before the try.
        event.put("details", details.length() > 1000 ? details.substring(0, 1000) : details);
        try {
            var request = HttpRequest.newBuilder(URI.create(gateway + "/api/audit-events"))
                    .timeout(Duration.ofSeconds(5))
                    .header("Authorization", "Bearer " + jwt.mintPerson(
                            manager.userId(), manager.username(), manager.fullName(),
                            manager.role(), manager.operatorCode(), SkladRemote.JWT_SECONDS, phone))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(Json.MAPPER.writeValueAsBytes(event)))
                    .build();
            // The response body is discarded; only the status code is checked.
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division accepts any 2xx: 204 / 100 is 2, while 302 / 100 is 3 and gets
            // reported.
            if (status / 100 != 2) {
                System.out.println("[agent] Дневникът не прие " + what + " (" + status + ")");
            }
        } catch (IOException e) {
            System.out.println("[agent] Дневникът не прие " + what
                    + " (" + e.getClass().getSimpleName() + ")");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            System.out.println("[agent] Дневникът не прие " + what + " (прекъснато)");
        }
    }
}
