package bg.market.launcher.agent.update;

import bg.market.launcher.agent.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

/**
 * Smoke-проверка на гейтуея: първо health адресите, после четенията от {@link #READS} с токен.
 */
public final class GatewaySmoke implements UpdateApplier.Smoke, UpdateApplier.Activity {

    private static final String CATALOG = "/api/products/search-by-name-or-barcode?q=smoke-test";

    private static final String ANKOR_STOCK = "/api/inventory/articles/00000000-0000-0000-0000-000000000000/stock";

    private static final String ANKOR_PARTNERS = "/api/partners/suppliers";

    private static final String PURCHASE_ORDERS = "/api/purchase-orders?openOnly=true";

    private static final String USERS = "/api/users";

    private static final String AFTERMATH_QUEUE = "/api/sales/pending/stale?olderThanMinutes=99999";

    private static final String NOTIFICATIONS = "/api/notifications";

    private static final String STATISTICS_STATUS = "/api/statistics/status";

    private static final String CLUSTER_INFO = "/api/cluster/info";

    /** Четенията, които трябва да върнат 200, в този ред. */
    public static final List<String> READS = List.of(
            CATALOG,
            ANKOR_STOCK,
            ANKOR_PARTNERS,
            PURCHASE_ORDERS,
            USERS,
            AFTERMATH_QUEUE,
            NOTIFICATIONS,
            STATISTICS_STATUS,
            CLUSTER_INFO);

    /** Колко време се повтаря едно четене, преди да се приеме за неуспешно. */
    public static final Duration WITHIN = Duration.ofSeconds(30);

    /** Пауза между опитите. */
    private static final Duration PAUSE = Duration.ofSeconds(2);

    private final String gateway;
    private final Supplier<String> token;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private final Duration within;

    public GatewaySmoke(String gateway, Supplier<String> token) {
        this(gateway, token, WITHIN);
    }

    GatewaySmoke(String gateway, Supplier<String> token, Duration within) {
        this.gateway = gateway.endsWith("/") ? gateway.substring(0, gateway.length() - 1) : gateway;
        this.token = token;
        this.within = within;
    }

    /**
     * Първо health адресите, после всички четения от {@link #READS}; връща първия проблем или {@code null}.
     */
    @Override
    public String check(List<String> healthUrls) {
        // Reads are tried only after every health URL is UP, and the first failure stops the whole
        // check.
        var bad = health(healthUrls);
        if (bad != null) {
            return bad;
        }
        // Each read gets its own full budget, so with nine reads of 30 s each a failing run can
        // take several minutes. A failure is reported as "path: problem".
        for (var read : READS) {
            var readProblem = untilOk(() -> get(gateway + read, true, false));
            if (readProblem != null) {
                return read + ": " + readProblem;
            }
        }
        return null;
    }

    /** Само health адресите, без токен; всеки трябва да отговори 200 със status UP. */
    @Override
    public String health(List<String> healthUrls) {
        for (var url : healthUrls) {
            var bad = untilOk(() -> get(url, false, true));
            if (bad != null) {
                return url + ": " + bad;
            }
        }
        return null;
    }

    /** Чете /internal/activity на гейтуея; {@code null} при грешка или код, различен от 200. */
    @Override
    public UpdateApplier.GatewayActivity read() {
        try {
            var resp = client.send(HttpRequest.newBuilder(URI.create(gateway + "/internal/activity"))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // A status other than 200, an unparsable body and a transport error all give null, so
            // callers cannot tell them apart.
            return resp.statusCode() == 200 ? activity(resp.body()) : null;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /** Разчита отговора на /internal/activity; {@code null}, ако не е валиден JSON. */
    static UpdateApplier.GatewayActivity activity(String json) {
        try {
            var node = Json.MAPPER.readTree(json);
            return new UpdateApplier.GatewayActivity(
                    instant(node.get("startedAt")),
                    node.path("saleCompleteOk").asLong(), node.path("saleComplete5xx").asLong());
        } catch (Exception notUnderstood) {
            return null;
        }
    }

    /** Число — секунди от епохата с дробна част; иначе ISO-8601 текст. */
    private static java.time.Instant instant(JsonNode n) {
        if (n == null || n.isNull()) {
            return null;
        }
        if (n.isNumber()) {
            // Fractional seconds split into whole seconds and nanoseconds: 1.5 gives 1 s and
            // 500000000 ns. For -1.5 the negative nanoseconds are normalised by ofEpochSecond to
            // the same instant.
            var secs = n.decimalValue();
            return java.time.Instant.ofEpochSecond(secs.longValue(),
                    secs.remainder(BigDecimal.ONE).movePointRight(9).longValue());
        }
        try {
            return java.time.Instant.parse(n.asText());
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Повтаря заявката през {@link #PAUSE}, докато мине или изтече бюджетът; връща последния проблем
     * или {@code null}.
     */
    private String untilOk(Call call) {
        // The deadline is checked only after an attempt, so there is always at least one attempt,
        // even with a zero budget. The last attempt can overrun the budget by up to its own
        // request timeout.
        var deadline = System.nanoTime() + within.toNanos();
        for (;;) {
            String bad;
            try {
                bad = call.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "прекъснато";
            } catch (Exception e) {
                // Exceptions become the returned problem text and are retried like a non-200
                // answer.
                bad = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            }
            if (bad == null || System.nanoTime() > deadline) {
                return bad;
            }
            try {
                Thread.sleep(PAUSE.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "прекъснато";
            }
        }
    }

    /**
     * @param authorized дали да се прати токенът
     * @param health     дали тялото трябва да съдържа status "UP"
     */
    private String get(String url, boolean authorized, boolean health) throws Exception {
        var req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("X-Market-Background", "1").GET();
        if (authorized) {
            // The token is fetched on every attempt, so a token renewed during retries is picked
            // up.
            req.header("Authorization", "Bearer " + token.get());
        }
        var resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            return "отговор " + resp.statusCode();
        }
        // This is a literal substring match, so a body formatted with spaces around the colon does
        // not count as UP.
        if (health && !resp.body().contains("\"status\":\"UP\"")) {
            return "не е UP";
        }
        return null;
    }

    private interface Call {
        String run() throws Exception;
    }
}
