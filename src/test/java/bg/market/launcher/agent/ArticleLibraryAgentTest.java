/*
 * Tests ArticleLibraryAgent against one TinyHttp server that plays both the shop and the vendor.
 * The shop's product index answers only tokens the shared LocalJwt verifies. The vendor routes
 * keep an in-memory library mapping each barcode to the names contributed for it. contribute
 * pushes the shop's articles into that map, and lookup, search and review read them back. Review
 * returns only barcodes that have gathered at least two names. breadName is read each time the
 * index is served, so changing it between two contributions gives one barcode a second name.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArticleLibraryAgentTest {

    @TempDir Path dir;
    /**
     * The agent gets this same jwt, so its calls pass the index's verify check.
     */
    private final LocalJwt jwt = new LocalJwt("library-test-secret");
    /** barcode -> the names contributed for it */
    private final Map<String, Set<String>> library = new LinkedHashMap<>();
    /**
     * Not final, and read inside the index lambda on every request, so the test can change what
     * the shop reports.
     */
    private String breadName = "Хляб";
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        server = TinyHttp.serve(Map.of(
                "/api/products/index", (ex, body) -> jwt.verify(ex.getRequestHeaders().getFirst("Authorization")).isEmpty()
                        ? new Object[]{401, Map.of("message", "no token")}
                        : new Object[]{200, List.of(
                                Map.of("id", "1", "name", "Мляко", "barcode", "3800001", "unit", "л", "price", 2.4),
                                Map.of("id", "2", "name", breadName, "barcode", "3800002", "unit", "бр", "price", 1.2))},
                "/v1/articles/contribute", (ex, body) -> {
                    // A LinkedHashSet keeps the first name contributed first and ignores a repeat.
                    // Contributing "Мляко" twice therefore leaves one name.
                    body.path("articles").forEach(a -> library.computeIfAbsent(a.path("barcode").asText(),
                            b -> new LinkedHashSet<>()).add(a.path("name").asText()));
                    return new Object[]{200, Map.of("accepted", body.path("articles").size())};
                },
                "/v1/articles/lookup", (ex, body) -> {
                    // An unknown barcode gets 404. A known one answers with its first name and the
                    // full set.
                    var names = library.get(TinyHttp.query(ex, "barcode"));
                    return names == null ? new Object[]{404, Map.of("message", "Няма такъв артикул.")}
                            : new Object[]{200, Map.of("barcode", TinyHttp.query(ex, "barcode"),
                                    "name", names.iterator().next(), "names", names)};
                },
                "/v1/articles/search", (ex, body) -> new Object[]{200, Map.of("results", matching(TinyHttp.query(ex, "query"), 1))},
                "/v1/articles/review", (ex, body) -> new Object[]{200, Map.of("results", matching(TinyHttp.query(ex, "query"), 2))}));
    }

    /**
     * Matches case-insensitively on the barcode joined with the set's toString. Only barcodes with
     * at least leastNames names are kept: search asks for 1 name and review for 2.
     */
    private List<Object> matching(String query, int leastNames) {
        List<Object> out = new ArrayList<>();
        library.forEach((barcode, names) -> {
            if (names.size() >= leastNames && (barcode + names).toLowerCase().contains(query.toLowerCase())) {
                out.add(Map.of("barcode", barcode, "names", names));
            }
        });
        return out;
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void contributesAndLooksUpSearchesAndReviewsTheLibrary() throws Exception {
        var agent = new ArticleLibraryAgent(TinyHttp.vendor(dir, server, "entered-key"), jwt, TinyHttp.url(server));
        // Both index products have barcodes, so both are accepted each time.
        assertEquals(2, agent.contribute());
        assertNull(agent.lastError());
        // The second contribution adds "Хляб Добруджа" beside "Хляб" under 3800002. 3800001 keeps
        // one name, because the set drops the repeat.
        breadName = "Хляб Добруджа";
        assertEquals(2, agent.contribute());

        assertEquals("Мляко", agent.lookup("3800001").path("name").asText());
        // The vendor's 404 surfaces as a VendorException carrying that status.
        assertEquals(404, assertThrows(VendorClient.VendorException.class, () -> agent.lookup("999")).status());
        assertEquals(1, agent.search("мляко").path("results").size());
        // "хляб" matches only 3800002, which has two names and so clears the review threshold of
        // 2.
        var review = agent.review("хляб").path("results");
        assertEquals(1, review.size());
        assertEquals("3800002", review.get(0).path("barcode").asText());
        assertEquals(2, review.get(0).path("names").size());
    }
}
