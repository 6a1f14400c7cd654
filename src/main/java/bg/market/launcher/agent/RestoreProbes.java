/*
 * Supplies the Installation the restore flow consults, plus a helper that picks the newest archive
 * from a chain listing. empty() counts rows in sales and articles through pg.query and answers
 * true only when both are zero; an unreadable count becomes an IOException, which
 * RestoreFlow.start reports as CANNOT_CHECK. liveTill asks the gateway's cluster info for
 * discovered tills and returns the first non-blank name. Every error, bad status or unparsable
 * body yields empty, so an unreachable gateway never produces a JOIN_INSTEAD refusal.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Production wiring for the restore flow's read probes - the install-facts
 * reads (do sales or articles exist, is there a live till to join). Reads
 * only, and a till that cannot be seen is never assumed.
 */
final class RestoreProbes {

    private RestoreProbes() {}

    static RestoreFlow.Installation installation(PgTools pg, HttpClient http, String gateway,
                                                 Supplier<String> token) {
        return new RestoreFlow.Installation() {
            @Override
            public boolean empty() throws IOException {
                // The && short-circuits: once sales has rows, the articles database is not
                // queried.
                return count(pg.query("market_sales_db", "SELECT count(*) FROM sales")) == 0
                        && count(pg.query("market_product_db", "SELECT count(*) FROM articles")) == 0;
            }

            @Override
            public Optional<String> liveTill() {
                try {
                    HttpResponse<String> response = http.send(HttpRequest
                                    .newBuilder(URI.create(gateway + "/api/cluster/info"))
                                    .timeout(Duration.ofSeconds(4))
                                    .header("Accept", "application/json")
                                    .header("Authorization", "Bearer " + token.get())
                                    .GET().build(),
                            HttpResponse.BodyHandlers.ofString());
                    // Integer division accepts any 2xx, e.g. 204 / 100 == 2, while 404 / 100 == 4
                    // is rejected.
                    if (response.statusCode() / 100 != 2) {
                        return Optional.empty(); // cannot see, cannot assume a till
                    }
                    // A missing "discovered" field gives a missing node whose iteration is empty,
                    // so the loop falls through to Optional.empty().
                    for (var till : Json.MAPPER.readTree(response.body()).path("discovered")) {
                        String name = till.path("name").asText("");
                        if (!name.isBlank()) {
                            return Optional.of(name);
                        }
                    }
                    return Optional.empty();
                } catch (IOException | RuntimeException e) {
                    return Optional.empty();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return Optional.empty();
                }
            }
        };
    }

    private static long count(String answer) throws IOException {
        try {
            // strip tolerates surrounding whitespace, such as a trailing newline, around the
            // number.
            return Long.parseLong(answer.strip());
        } catch (NumberFormatException e) {
            throw new IOException("броят не се прочете");
        }
    }

    /** The newest archive id of a chain listing, null when the chain is empty. */
    static String newest(JsonNode list) {
        if (list == null) {
            return null;
        }
        String best = null;
        Instant bestAt = null;
        for (JsonNode backup : list.path("backups")) {
            String id = backup.path("id").asText("");
            Instant at;
            try {
                // A missing or unparsable createdAt counts as EPOCH, so an undated entry is picked
                // only until any dated entry follows.
                at = Instant.parse(backup.path("createdAt").asText(""));
            } catch (RuntimeException e) {
                at = Instant.EPOCH;
            }
            // The comparison is strictly after, so on equal times the entry listed first is kept;
            // entries with blank ids are skipped entirely.
            if (!id.isBlank() && (bestAt == null || at.isAfter(bestAt))) {
                best = id;
                bestAt = at;
            }
        }
        return best;
    }
}
