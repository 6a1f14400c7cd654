/*
 * Gathers this shop's barcoded articles from the gateway's product index, posts them to the
 * vendor's shared catalog and forwards catalog searches to the vendor. contribute runs under the
 * object's lock and returns the accepted count. It records the learned count or the failure
 * message in two volatile fields, which lastLearned and lastError expose. articles is static and
 * does the gateway read by itself, with a token minted for the name the caller passes.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contributes this shop's articles to the vendor's shared catalog once a day and searches it.
 * The articles are read from the shop's own product index through the gateway.
 */
final class CatalogAgent {

    /** Applied to the vendor post of all the articles. */
    private static final Duration UPLOAD = Duration.ofMinutes(3);

    private final VendorClient client;
    private final LocalJwt jwt;
    private final String gateway;

    /**
     * Volatile because the screen reads these while contribute writes them.
     */
    private volatile String lastError;
    private volatile Integer lastLearned;

    CatalogAgent(VendorClient client, LocalJwt jwt, String gateway) {
        this.client = client;
        this.jwt = jwt;
        // Trailing slashes are stripped, so appending a path starting with "/" never gives a
        // double slash.
        this.gateway = gateway.replaceAll("/+$", "");
    }

    /** Sends the shop's articles to the shared catalog; how many the vendor accepted, 0 on error. */
    synchronized int contribute() {
        try {
            var body = Map.of("articles", articles(client.http(), jwt, gateway, "Общ каталог"));
            JsonNode answer = client.postJson("/v1/catalog/contribute", body, UPLOAD);
            // A null answer counts as 0 learned and 0 accepted, and a missing field also reads as
            // 0.
            this.lastLearned = answer == null ? 0 : answer.path("learned").asInt(0);
            this.lastError = null;
            return answer == null ? 0 : answer.path("accepted").asInt(0);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            this.lastError = "Прекъснато.";
            return 0;
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions are caught too, so the caller always gets a count and the message
            // is kept for the screen.
            this.lastError = e.getMessage();
            return 0;
        }
    }

    /** How many barcodes the last contribution taught the catalog; null before the first one. */
    Integer lastLearned() {
        return lastLearned;
    }

    String lastError() {
        return lastError;
    }

    /** A search by name or barcode in the shared catalog. */
    JsonNode search(String query) throws IOException {
        // The query is URL-encoded, so names with spaces or reserved characters reach the vendor
        // intact.
        return client.getJson("/v1/catalog/search?query=" + VendorClient.urlEncode(query));
    }

    /**
     * The shop's articles that have a barcode, as barcode, name and unit, read from the product
     * index under a token minted for {@code who}.
     */
    static List<Map<String, Object>> articles(HttpClient http, LocalJwt jwt, String gateway, String who)
            throws IOException, InterruptedException {
        var req = HttpRequest.newBuilder(URI.create(gateway + "/api/products/index"))
                .timeout(Duration.ofSeconds(120))
                .header("Accept", "application/json")
                .header("X-Market-Background", "1")
                .header("Authorization", "Bearer " + jwt.mint(who))
                .GET().build();
        var res = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200 to 299, such as 304 or 404, is treated as a failure.
        if (res.statusCode() / 100 != 2) {
            throw new IOException("Магазинът не отговори на /api/products/index (" + res.statusCode() + ").");
        }
        JsonNode products = Json.MAPPER.readTree(res.body());
        // A body that is not a JSON array is refused rather than treated as a shop with no
        // articles.
        if (products == null || !products.isArray()) {
            throw new IOException("Магазинът не даде списък на артикулите.");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode product : products) {
            String barcode = product.path("barcode").asText("");
            // An article without a barcode can't be told apart in the catalog, so it is not sent.
            if (barcode.isBlank()) {
                continue;
            }
            // LinkedHashMap keeps the fields in the order barcode, name, unit in the JSON sent. A
            // missing name or unit is sent as an empty string.
            Map<String, Object> article = new LinkedHashMap<>();
            article.put("barcode", barcode);
            article.put("name", product.path("name").asText(""));
            article.put("unit", product.path("unit").asText(""));
            out.add(article);
        }
        return out;
    }
}
