/*
 * Lists the only requests the store-orders app may make through the remote channel and decides
 * whether a given request is allowed. ROUTES holds the allowed method and path pairs. check first
 * runs the shared SkladRoutes matching against that list and then adds two gates: the WMS licence
 * and the STORE role. The forget route is the only one that skips both gates.
 */
package bg.market.launcher.agent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Разрешените пътища за приложението „Заявки“.
 */
public final class StoreRoutes {

    /** Ролята, на която е позволено приложението. */
    public static final String ROLE = "STORE";

    /** Отказът, когато ролята не е магазин. */
    static final String STORE_ONLY = "Приложението „Заявки“ е само за магазин - " +
            "този профил вече не е такъв.";

    /** Съобщението, когато телефонът не е вързан към магазин. */
    static final String NO_STORE = "Този телефон не е вързан към магазин - " +
            "попитай склада.";

    /** UUID. */
    private static final String UUID_REGEX =
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /** Основата на пътищата за заявки. */
    private static final String ORDERS = "/api/inventory/wms/store/orders";

    /**
     * Every route uses Who.ANYONE, so role checks happen in check rather than per route. UUID
     * paths are anchored at both ends, so ".../orders/{uuid}/lines/x" matches nothing. The order
     * list's status value must be exactly OPEN, SUBMITTED, ALLOCATED or CLOSED, and the catalog's
     * known value must be exactly 64 lowercase hex characters.
     */
    static final List<SkladRoutes.Route> ROUTES = List.of(
            // Сесия
            new SkladRoutes.Route("GET", exact("/api/remote/sklad/session"),
                    SkladRoutes.Body.NONE, Map.of(), Set.of(),
                    SkladRoutes.Timeout.R, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("POST", exact("/api/remote/sklad/forget"),
                    SkladRoutes.Body.EMPTY, Map.of(), Set.of(),
                    SkladRoutes.Timeout.R, SkladRoutes.Who.ANYONE),

            // Списък и отделна заявка
            new SkladRoutes.Route("GET", exact(ORDERS), SkladRoutes.Body.NONE,
                    Map.of("status", Pattern.compile("^(OPEN|SUBMITTED|ALLOCATED|CLOSED)$")),
                    Set.of(), SkladRoutes.Timeout.L, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("GET", Pattern.compile("^" + ORDERS + "/" + UUID_REGEX + "$"),
                    SkladRoutes.Body.NONE, Map.of(), Set.of(), SkladRoutes.Timeout.R, SkladRoutes.Who.ANYONE),

            // Редове и изпращане на заявка
            new SkladRoutes.Route("PUT", Pattern.compile("^" + ORDERS + "/" + UUID_REGEX + "/lines$"),
                    SkladRoutes.Body.JSON, Map.of(), Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("POST", Pattern.compile("^" + ORDERS + "/" + UUID_REGEX + "/submit$"),
                    SkladRoutes.Body.EMPTY, Map.of(), Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE),

            // Каталог, шаблони и нова заявка от последната или от шаблон
            new SkladRoutes.Route("GET", exact("/api/inventory/wms/store/catalog"), SkladRoutes.Body.NONE,
                    Map.of("known", Pattern.compile("^[0-9a-f]{64}$")), Set.of(), SkladRoutes.Timeout.L, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("GET", exact("/api/inventory/wms/store/templates"), SkladRoutes.Body.NONE,
                    Map.of(), Set.of(), SkladRoutes.Timeout.R, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("PUT", Pattern.compile("^/api/inventory/wms/store/templates/" + UUID_REGEX + "$"),
                    SkladRoutes.Body.JSON, Map.of(), Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("POST", exact(ORDERS + "/from-last"), SkladRoutes.Body.JSON,
                    Map.of(), Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE),
            new SkladRoutes.Route("POST", Pattern.compile("^" + ORDERS + "/from-template/" + UUID_REGEX + "$"),
                    SkladRoutes.Body.JSON, Map.of(), Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE)
    );

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private StoreRoutes() {
    }

    /**
     * {@link SkladRoutes#check}, а после лиценз за WMS и роля магазин;
     * {@code /api/remote/sklad/forget} минава без тях.
     */
    public static SkladRoutes.Decision check(String method, String path, String rawQuery, byte[] body,
                                             String role, boolean wmsAllowed) {
        // Route matching runs first, and its refusal is returned unchanged, so licence and role
        // refusals are reported only for requests that would otherwise be allowed.
        SkladRoutes.Decision decision = SkladRoutes.check(ROUTES, method, path, rawQuery, body);
        // forget is honoured even when the licence is off or the role is no longer STORE. The
        // session GET gets no such exemption and still needs both gates.
        if (!decision.allowed() || "/api/remote/sklad/forget".equals(path)) {
            return decision;
        }
        // The licence is checked before the role, so when both fail the caller receives the
        // licence message.
        if (!wmsAllowed) return SkladRoutes.Decision.refuse(403, "NOT_ALLOWED",
                "Складът (WMS) не е включен в лиценза.");
        // Calling equals on the constant means a null role is simply refused rather than throwing.
        if (!StoreRoutes.ROLE.equals(role)) {
            return SkladRoutes.Decision.refuse(403, "NOT_ALLOWED", STORE_ONLY);
        }
        return decision;
    }

    /** Точно съвпадение с пътя. */
    private static Pattern exact(String path) {
        // Pattern.quote makes every character of the path literal, and the anchors forbid any
        // prefix or suffix, so "/api/remote/sklad/session/x" does not match.
        return Pattern.compile("^" + Pattern.quote(path) + "$");
    }
}
