package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Looks up the people of the warehouse through the gateway, authorized with a locally
 * minted JWT.
 */
public final class People {

    /** The roles that count as warehouse staff. */
    public static final Set<String> WAREHOUSE_ROLES = Set.of("WAREHOUSE", "ADMIN");
    public static final String DRIVER_ROLE = "DRIVER";

    /**
     * The id is checked before any request, so a malformed one answers MISSING without a call and
     * never enters the URL path.
     */
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    public record Person(String userId, String username, String fullName, String role, boolean active,
                         String operatorCode) {}

    /**
     * What came of the lookup.
     *
     * <p>{@code MISSING} means there is no such user (or the id is not valid); {@code UNREACHABLE}
     * means no usable answer was had from the server.
     */
    public enum State { FOUND, MISSING, UNREACHABLE }

    public record Lookup(State state, Person person) {}

    private final HttpClient http;
    private final LocalJwt jwt;
    private final String gateway;

    public People(HttpClient http, LocalJwt jwt, String gateway) {
        this.http = http;
        this.jwt = jwt;
        // Trailing slashes are removed so that the paths joined in request() start with exactly
        // one "/".
        this.gateway = gateway.replaceAll("/+$", "");
    }

    /**
     * Looks up one person. Does not throw: an unknown id and an unreachable server are told
     * apart by the state.
     */
    public Lookup person(String userId) {
        if (userId == null || !UUID.matcher(userId).matches()) return new Lookup(State.MISSING, null);
        try {
            HttpResponse<String> response = http.send(request("/api/users/" + userId, Duration.ofSeconds(5)),
                    HttpResponse.BodyHandlers.ofString());
            // Only 404 means the user does not exist. Every other non-2xx status, 401 and 403
            // included, counts as unreachable.
            if (response.statusCode() == 404) return new Lookup(State.MISSING, null);
            if (response.statusCode() / 100 != 2) return new Lookup(State.UNREACHABLE, null);
            // A body that is not JSON throws an IOException, and an entry without id or role gives
            // null. Both end as UNREACHABLE.
            Person person = person(Json.MAPPER.readTree(response.body()));
            return person == null ? new Lookup(State.UNREACHABLE, null) : new Lookup(State.FOUND, person);
        } catch (IOException e) {
            return new Lookup(State.UNREACHABLE, null);
        } catch (InterruptedException e) {
            // The interrupt flag is kept for the caller, which sees only UNREACHABLE.
            Thread.currentThread().interrupt();
            return new Lookup(State.UNREACHABLE, null);
        }
    }

    /**
     * All users. A failed request throws rather than returning an empty list.
     */
    public List<Person> everyone() throws IOException {
        HttpResponse<String> response;
        try {
            response = http.send(request("/api/users", Duration.ofSeconds(10)),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt is reported as an IOException, and the flag stays set.
            throw new IOException("Прекъснато.", e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Списъкът със служители не се прочете ("
                    + response.statusCode() + ").");
        }
        List<Person> out = new ArrayList<>();
        // Entries without an id or role are skipped silently. Jackson iterates the values of an
        // object body and yields nothing for a plain value.
        for (JsonNode node : Json.MAPPER.readTree(response.body())) {
            Person person = person(node);
            if (person != null) out.add(person);
        }
        return out;
    }

    /** A GET to the gateway with a freshly minted token. */
    private HttpRequest request(String path, Duration timeout) {
        // A token is minted for every request. Single lookups wait 5 seconds, the full list 10.
        return HttpRequest.newBuilder(URI.create(gateway + path))
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + jwt.mint("Склад: проверка на служител"))
                .GET()
                .build();
    }

    /** One entry of the server, or {@code null} when the id or the role is missing. */
    private static Person person(JsonNode node) {
        if (node == null || !node.hasNonNull("id") || !node.hasNonNull("role")) return null;
        // A missing username or fullName becomes "", and a missing active becomes false.
        // operatorCode stays null when it is absent or null.
        return new Person(
                node.path("id").asText(),
                node.path("username").asText(""),
                node.path("fullName").asText(""),
                node.path("role").asText(),
                node.path("active").asBoolean(false),
                node.hasNonNull("operatorCode") ? node.path("operatorCode").asText() : null);
    }
}
