/*
 * Talks to the vendor's article library. contribute gathers the shop's articles through
 * CatalogAgent.articles and posts them in one request with a longer timeout. It records the
 * failure text for the screen to show. lookup, search and review are plain GETs with their
 * argument URL-encoded into the query, and they let an IOException reach the caller. contribute is
 * synchronized, so two contributions never overlap.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/**
 * Contributes this shop's articles to the vendor's article library once a day, and looks articles
 * up in it by barcode or text. The review list holds the library's entries whose contributed
 * names disagree.
 */
public final class ArticleLibraryAgent {

    /** Applied to the vendor post of all the articles. */
    private static final Duration UPLOAD = Duration.ofMinutes(3);

    private final VendorClient client;
    private final LocalJwt jwt;
    private final String gateway;

    /**
     * Volatile because the screen reads it while contribute writes it.
     */
    private volatile String lastError;

    ArticleLibraryAgent(VendorClient client, LocalJwt jwt, String gateway) {
        this.client = client;
        this.jwt = jwt;
        // Trailing slashes are trimmed, so a gateway ending in "//" loses both and later appended
        // paths get no double slash.
        this.gateway = gateway.replaceAll("/+$", "");
    }

    /** Sends the shop's articles to the library; how many the vendor accepted, 0 on error. */
    synchronized int contribute() {
        try {
            var body = Map.of("articles",
                    CatalogAgent.articles(client.http(), jwt, gateway, "Библиотека на артикулите"));
            JsonNode answer = client.postJson("/v1/articles/contribute", body, UPLOAD);
            // The last error is cleared only once the post has succeeded.
            this.lastError = null;
            // A null answer or a missing "accepted" gives 0, the same as a failure; lastError
            // tells the two apart.
            return answer == null ? 0 : answer.path("accepted").asInt(0);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            this.lastError = "Прекъснато.";
            return 0;
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure is reported through lastError instead of being thrown.
            this.lastError = e.getMessage();
            return 0;
        }
    }

    String lastError() {
        return lastError;
    }

    /** The library's article for a barcode; an unknown barcode is the vendor's 404. */
    JsonNode lookup(String barcode) throws IOException {
        // The barcode is URL-encoded, so characters such as "&" or spaces cannot break the query.
        return client.getJson("/v1/articles/lookup?barcode=" + VendorClient.urlEncode(barcode));
    }

    JsonNode search(String query) throws IOException {
        return client.getJson("/v1/articles/search?query=" + VendorClient.urlEncode(query));
    }

    /** The library's entries matching the query whose contributed names disagree. */
    JsonNode review(String query) throws IOException {
        return client.getJson("/v1/articles/review?query=" + VendorClient.urlEncode(query));
    }
}
