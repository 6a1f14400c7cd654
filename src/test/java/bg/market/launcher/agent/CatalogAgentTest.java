/*
 * Tests CatalogAgent against a TinyHttp server that serves both the shop's product index and the
 * vendor's catalog. The index needs a token the shared LocalJwt verifies. The catalog is an
 * in-memory map from barcode to article. contribute sends only articles that have a barcode, and
 * the server counts as learned only barcodes it had not stored before. Search is a
 * case-insensitive substring match over the barcode and the article's JSON text. The second test
 * shows that an empty licence key, or a shop that refuses the token, stops the contribution and
 * leaves a readable lastError.
 */
package bg.market.launcher.agent;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CatalogAgentTest {

    @TempDir Path dir;
    private final LocalJwt jwt = new LocalJwt("catalog-test-secret");
    private final Map<String, Object> catalog = new LinkedHashMap<>();
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        server = TinyHttp.serve(Map.of(
                // the shop: its product index, for a token signed with the install's secret only
                "/api/products/index", (ex, body) -> jwt.verify(ex.getRequestHeaders().getFirst("Authorization")).isEmpty()
                        ? new Object[]{401, Map.of("message", "no token")}
                        : new Object[]{200, List.of(
                                Map.of("id", "1", "name", "Мляко прясно", "barcode", "3800001", "unit", "л", "price", 2.4),
                                Map.of("id", "2", "name", "Хляб", "barcode", "3800002", "unit", "бр", "price", 1.2),
                                Map.of("id", "3", "name", "Домати на кантар", "barcode", "", "unit", "кг", "price", 3))},
                // the vendor's shared catalog
                "/v1/catalog/contribute", (ex, body) -> {
                    int learned = 0;
                    for (var a : body.path("articles")) {
                        // put returns null only for a barcode not seen before, so sending the same
                        // barcodes again learns nothing.
                        if (catalog.put(a.path("barcode").asText(), a) == null) learned++;
                    }
                    return new Object[]{200, Map.of("accepted", body.path("articles").size(), "learned", learned)};
                },
                "/v1/catalog/search", (ex, body) -> {
                    String q = TinyHttp.query(ex, "query").toLowerCase();
                    List<Object> results = new ArrayList<>();
                    catalog.forEach((barcode, a) -> {
                        // a.toString() is the article's JSON, so "мляко" matches "Мляко прясно"
                        // after lower-casing.
                        if ((barcode + " " + a.toString().toLowerCase()).contains(q)) results.add(a);
                    });
                    return new Object[]{200, Map.of("results", results)};
                }));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void contributesTheShopsArticlesWithBarcodesAndSearchesTheCatalog() throws Exception {
        // The base URL has a trailing slash here and none in the other test, and both forms still
        // reach /api/products/index.
        var agent = new CatalogAgent(TinyHttp.vendor(dir, server, "entered-key"), jwt, TinyHttp.url(server) + "/");

        assertEquals(2, agent.contribute());
        assertEquals(2, agent.lastLearned());
        assertNull(agent.lastError());
        // Sending the same two barcodes again is still accepted, but lastLearned drops to 0.
        assertEquals(2, agent.contribute());
        assertEquals(0, agent.lastLearned());

        var found = agent.search("мляко").path("results");
        assertEquals(1, found.size());
        assertEquals("3800001", found.get(0).path("barcode").asText());
    }

    @Test
    void contributionWithoutALicenceKeyOrShopSendsNothingAndKeepsTheError() throws Exception {
        var agent = new CatalogAgent(TinyHttp.vendor(dir, server, ""), jwt, TinyHttp.url(server));
        // With an empty key nothing is sent, so the catalog stays empty.
        assertEquals(0, agent.contribute());
        assertEquals("Няма въведен лиценз.", agent.lastError());
        assertEquals(0, catalog.size());

        // A different secret makes the shop answer 401, and the error names the route and that
        // status.
        var noShop = new CatalogAgent(TinyHttp.vendor(dir, server, "entered-key"), new LocalJwt("another-secret"),
                TinyHttp.url(server));
        assertEquals(0, noShop.contribute());
        assertEquals("Магазинът не отговори на /api/products/index (401).", noShop.lastError());
    }
}
