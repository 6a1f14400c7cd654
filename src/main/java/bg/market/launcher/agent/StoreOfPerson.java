/*
 * Asks the gateway which store a person belongs to and reduces the HTTP outcome to one of three
 * states. The constructor normalises the gateway base once; each call to find then mints a fresh
 * person JWT, sends a single GET with a ten-second timeout and maps the status and body to a
 * Result. No failure escapes as an exception: network errors, interruption, unexpected statuses
 * and unusable bodies all become UNREACHABLE.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Намира магазина на човека чрез GET `wms/store/me`.
 *
 * <h3>404 е отговор, а не грешка</h3>
 *
 * Значи, че човекът няма магазин.
 */
final class StoreOfPerson {

    static final String ME = "/api/inventory/wms/store/me";

    /**
     * <ul>
     *   <li>{@link #FOUND} - магазинът е намерен;</li>
     *   <li>{@link #NONE} - човекът няма магазин;</li>
     *   <li>{@link #UNREACHABLE} - няма използваем отговор.</li>
     * </ul>
     */
    enum State { FOUND, NONE, UNREACHABLE }

    record Result(State state, String id, String name) {
    }

    private final HttpClient http;
    private final LocalJwt jwt;
    private final String gateway;

    StoreOfPerson(HttpClient http, LocalJwt jwt, String gateway) {
        this.http = http;
        this.jwt = jwt;
        this.gateway = gateway.replaceAll("/+$", "");
    }

    /**
     * Пита с краткотраен JWT на човека; при липсващо име връща кода на магазина.
     */
    Result find(People.Person person) {
        try {
            // A new token is minted on every call from the person's fields, so nothing is cached
            // between lookups.
            var request = HttpRequest.newBuilder(URI.create(gateway + ME)).timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + jwt.mintPerson(
                            person.userId(), person.username(), person.fullName(),
                            person.role(), person.operatorCode(), SkladRemote.JWT_SECONDS))
                    .header("Accept", "application/json").GET().build();

            var response = http.send(request, HttpResponse.BodyHandlers.ofString());

            return switch (response.statusCode()) {
                case 200 -> {
                    JsonNode store = Json.MAPPER.readTree(response.body());
                    String id = store.path("id").asText("");
                    // A missing or null id reads as "" through path and asText, so a 200 without
                    // an id counts as UNREACHABLE rather than FOUND.
                    if (id.isBlank()) {
                        yield new Result(State.UNREACHABLE, null, null);
                    }
                    String name = store.path("name").asText("");
                    // Falls back to the store code when the name is blank; if both are absent the
                    // name is "".
                    yield new Result(State.FOUND, id, name.isBlank() ? store.path("code").asText("") : name);
                }
                case 404 -> new Result(State.NONE, null, null);
                // Every other status, including 401 and 5xx, counts as UNREACHABLE.
                default -> new Result(State.UNREACHABLE, null, null);
            };
        } catch (IOException e) {
            // Also catches a malformed 200 body, because Jackson's parse exceptions are
            // IOExceptions.
            return new Result(State.UNREACHABLE, null, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return new Result(State.UNREACHABLE, null, null);
        }
    }
}
