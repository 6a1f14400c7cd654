package bg.market.launcher.agent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The routes the manager's handset may reach through the gate.
 * Only the ADMIN role is let through; the shop still decides what it answers.
 */
public final class ManagerRoutes {

    /**
     * The session route is a GET with no query arguments; the route list below spells this path
     * out itself.
     */
    public static final String SESSION = "/api/remote/manager/session";

    /** The handset's log-out: POST with no body. */
    public static final String FORGET = "/api/remote/manager/forget";

    /** Unlocks a remembered session; POST with a JSON body. */
    public static final String UNLOCK = "/api/remote/manager/unlock";

    /**
     * The route list spells this path out again instead of using the constant, so both must change
     * together.
     */
    public static final String CONTROL_STATUS = "/api/remote/manager/control-status";

    public static final String HELP_CALL = "/api/remote/manager/help-call";

    public static final String HELP_ALLOW = "/api/remote/manager/help-allow";

    public static final String RECOVERY_CODE = "/api/remote/manager/recovery-code";

    // Query argument formats accepted by the routes below.
    private static final Pattern DATE   = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * One to four digits, so at most 9999. No sign is accepted, and leading zeros such as "0007"
     * still pass.
     */
    private static final Pattern SMALL  = Pattern.compile("^\\d{1,4}$");
    /**
     * Only the years 2000 to 2099 are accepted.
     */
    private static final Pattern YEAR   = Pattern.compile("^20\\d{2}$");
    /**
     * Lower case only, so "TRUE" or "1" is refused.
     */
    private static final Pattern FLAG   = Pattern.compile("^(true|false)$");
    /**
     * One to ten comma-separated names of capitals and underscores, each 1 to 40 long, with no
     * spaces. For example "A_B,C" passes and "A, B" does not.
     */
    private static final Pattern KINDS  = Pattern.compile("^[A-Z_]{1,40}(,[A-Z_]{1,40}){0,9}$");
    /**
     * Up to nine whole digits and at most four decimals, with no sign. "12.5" passes; ".5", "-1"
     * and "1.23456" do not.
     */
    private static final Pattern AMOUNT = Pattern.compile("^\\d{1,9}(\\.\\d{1,4})?$");
    /**
     * The same shape as UUID_REGEX, but anchored so it checks a whole query value. Hex digits may
     * be in either case.
     */
    private static final Pattern PLACE  =
        Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /** A UUID path segment. */
    private static final String UUID_REGEX =
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /**
     * Every request the handset may make, with the query arguments each accepts.
     * Anything not listed here is refused.
     */
    static final List<SkladRoutes.Route> ROUTES = List.of(
        // --- the handset itself ---
        get(SESSION, Map.of()),
        // Log out and forget everything on this phone; no body.
        write("POST", FORGET, SkladRoutes.Body.EMPTY, Map.of()),

        write("POST", UNLOCK, SkladRoutes.Body.JSON, Map.of()),

        // --- reports ---
        get("/api/sales/reports/summary",
            Map.of("from", DATE, "to", DATE, "locationId", PLACE)),
        get("/api/sales/reports/cash",
            Map.of("from", DATE, "to", DATE, "locationId", PLACE)),

        // --- the till's suggestions ---
        get("/api/statistics/top-pairs", Map.of("limit", SMALL)),
        get("/api/statistics/bought-together/" + UUID_REGEX, Map.of("limit", SMALL)),

        // --- articles statistics ---
        // `q` is capped at 100 characters and `limit` at four digits.
        get("/api/statistics/articles",
            Map.of("from", DATE, "to", DATE,
                   "q", Pattern.compile("^(?s).{1,100}$"),
                   "limit", SMALL)),

        // --- what is bought together with one article ---
        get("/api/statistics/bought-together/" + UUID_REGEX + "/companions",
            Map.of("from", DATE, "to", DATE, "limit", SMALL)),

        // --- ranked pairs across the shop, with the long timeout ---
        new SkladRoutes.Route("GET",
            Pattern.compile("^/api/statistics/pairs/ranking$"),
            SkladRoutes.Body.NONE,
            Map.of("from", DATE, "to", DATE, "limit", SMALL),
            Set.of(), SkladRoutes.Timeout.L, SkladRoutes.Who.ANYONE),

        // --- the alert bell ---
        get("/api/notifications", Map.of("all", FLAG)),
        get("/api/notifications/summary", Map.of()),

        // --- inventory stock-takes ---
        get("/api/inventory/stock-takes/review", Map.of()),
        get("/api/inventory/stock-takes/" + UUID_REGEX + "/review", Map.of()),
        write("POST", "/api/inventory/stock-takes/" + UUID_REGEX + "/complete",
              SkladRoutes.Body.JSON_OR_EMPTY, Map.of()),
        write("POST", "/api/inventory/stock-takes/" + UUID_REGEX + "/return-to-counting",
              SkladRoutes.Body.JSON_OR_EMPTY, Map.of()),

        // --- the staff: requests and leaves ---
        get("/api/staff/requests", Map.of()),
        write("POST", "/api/staff/requests/" + UUID_REGEX + "/approve", SkladRoutes.Body.EMPTY, Map.of()),
        write("POST", "/api/staff/requests/" + UUID_REGEX + "/reject",
              SkladRoutes.Body.JSON_OR_EMPTY,
              Map.of("note", Pattern.compile("^(?s).{1,500}$"))),
        get("/api/staff/leaves",       Map.of("year", YEAR)),
        // the leave-year transfer: read it, make it and cancel it
        get( "/api/staff/leave-years", Map.of("year", YEAR)),
        write("POST", "/api/staff/leave-years/transfer",        SkladRoutes.Body.JSON, Map.of()),
        write("POST", "/api/staff/leave-years/transfer/cancel", SkladRoutes.Body.JSON, Map.of()),

        // --- the control agent and remote help ---
        get( "/api/remote/manager/control-status", Map.of()),
        get( "/api/remote/manager/recovery-code",  Map.of()),
        get( "/api/remote/manager/help-call",      Map.of()),
        write("POST", "/api/remote/manager/help-call", SkladRoutes.Body.JSON, Map.of()),
        get( "/api/remote/manager/help-allow", Map.of()),
        write("POST",   "/api/remote/manager/help-allow", SkladRoutes.Body.JSON_OR_EMPTY, Map.of()),
        write("DELETE", "/api/remote/manager/help-allow", SkladRoutes.Body.EMPTY, Map.of()),

        // --- audit and control (read only) ---
        get("/api/audit-events",
            Map.of("from", DATE, "to", DATE, "types", KINDS, "locationId", PLACE)),
        get("/api/audit-events/operators",
            Map.of("from", DATE, "to", DATE, "locationId", PLACE)),
        get("/api/audit-events/signals",
            Map.of("from", DATE, "to", DATE, "locationId", PLACE)),
        get("/api/inventory/locations", Map.of()),
        get("/api/audit-events/settings", Map.of()),
        get("/api/auth/login-attempts",
            Map.of("from", DATE, "to", DATE, "failedOnly", FLAG)),
        get("/api/products/price-history",
            Map.of("from", DATE, "to", DATE)),
        // Stale parked sales, bounded by `olderThanHours`.
        get("/api/sales/parked/stale", Map.of("olderThanHours", SMALL)),
        get("/api/registers", Map.of()),

        // --- cash withdrawals and deposits (read only) ---
        get("/api/cash-withdrawals", Map.of("from", DATE, "to", DATE)),
        get("/api/cash-deposits",    Map.of("from", DATE, "to", DATE)),

        // --- stock control alerts ---
        get("/api/inventory/alerts/control",
            Map.of("from", DATE, "to", DATE, "threshold", AMOUNT)),

        // --- books ---
        get("/api/journals/day", Map.of("date", DATE)),
        get("/api/shifts/current", Map.of("registerId", PLACE)),
        get("/api/shifts/" + UUID_REGEX + "/report", Map.of()),

        // --- cluster pairing ---
        get("/api/cluster/info", Map.of()),
        get("/api/cluster/join-requests", Map.of()),
        write("POST", "/api/cluster/join-requests/" + UUID_REGEX + "/approve",
              SkladRoutes.Body.EMPTY, Map.of()),
        write("POST", "/api/cluster/join-requests/" + UUID_REGEX + "/reject",
              SkladRoutes.Body.EMPTY, Map.of()),

        // --- the manager's devices ---
        get( "/api/remote/manager/device-requests", Map.of()),
        write("POST", "/api/remote/manager/device-requests/[a-z0-9]{1,32}/approve",
              SkladRoutes.Body.EMPTY, Map.of()),
        write("POST", "/api/remote/manager/device-requests/[a-z0-9]{1,32}/reject",
              SkladRoutes.Body.EMPTY, Map.of()),
        get( "/api/remote/manager/devices", Map.of()),
        write("POST", "/api/remote/manager/devices/[a-z0-9]{1,32}/stop", SkladRoutes.Body.EMPTY, Map.of()),
        write("DELETE", "/api/registers/" + UUID_REGEX, SkladRoutes.Body.EMPTY, Map.of()),

        // --- co-admin clients ---
        get("/api/auth/clients/requests", Map.of()),
        write("POST", "/api/auth/clients/requests/" + UUID_REGEX + "/approve",
              SkladRoutes.Body.EMPTY, Map.of()),
        write("POST", "/api/auth/clients/requests/" + UUID_REGEX + "/reject",
              SkladRoutes.Body.EMPTY, Map.of()),
        get("/api/auth/clients", Map.of()),
        write("POST", "/api/auth/clients/" + UUID_REGEX + "/revoke",
              SkladRoutes.Body.EMPTY, Map.of()),
        // The per-domain replication status; only the listed domains are accepted.
        get("/api/replication/(product|inventory|partner|purchase|user|sales)/status", Map.of()),

        // --- bank payments ---
        get( "/api/bank-payments",                              Map.of("status", Pattern.compile("^[A-Z_]{1,20}$"))),
        get( "/api/bank-payments/" + UUID_REGEX + "/qr.png",    Map.of("v", SMALL)),
        get( "/api/bank-payments/" + UUID_REGEX + "/handoff",   Map.of()),
        // Marks a payment as paid; `version` and `via` are the only query arguments accepted.
        write("POST", "/api/bank-payments/" + UUID_REGEX + "/paid",
              SkladRoutes.Body.EMPTY,
              Map.of("version", Pattern.compile("^\\d{1,9}$"),
                     "via", Pattern.compile("^phone$"))),

        // --- reference: the articles' catalog search ---
        get("/api/products/search/paged",
            Map.of("q", Pattern.compile("^(?s).{1,100}$"),
                   "page", SMALL, "size", SMALL)),

        // --- reference: one article's stock ---
        get("/api/inventory/articles/" + UUID_REGEX + "/stock", Map.of()),

        // --- the phone module's till layout ---
        get("/api/till-layouts/modules/PHONE", Map.of()));

    /**
     * Holder of constants and static checks only; never instantiated.
     */
    private ManagerRoutes() {}

    /**
     * Refuses any role other than the manager's, then checks the request against {@link #ROUTES}.
     */
    public static SkladRoutes.Decision check(String method, String path, String rawQuery, byte[] body,
                                             String role) {
        // The role is checked before any route matching, so a non-admin gets 403 even for a path
        // that is not listed. The comparison is exact and case-sensitive, and a null role is
        // refused.
        if (!MANAGER_ROLE.equals(role)) {
            return SkladRoutes.Decision.refuse(403, "NOT_ALLOWED", MANAGER_ONLY);
        }
        // Method, path, query and body are all judged against ROUTES; this class adds only the
        // role gate.
        return SkladRoutes.check(ROUTES, method, path, rawQuery, body);
    }

    /** The admin role's name on the shop's side, for the comparison {@link #check} makes. */
    public static final String MANAGER_ROLE = "ADMIN";

    /** The message the refusal carries. */
    static final String MANAGER_ONLY =
        "Приложението „CTRL36 Управител“ е само за управител - този профил вече не е такъв.";

    /** A GET route with no body and the regular timeout. */
    private static SkladRoutes.Route get(String template, Map<String, Pattern> query) {
        // The template is used as a regular expression anchored at both ends, so it must match the
        // whole path. Regex parts such as UUID_REGEX and alternations work inside it, and
        // metacharacters in a literal path keep their regex meaning.
        return new SkladRoutes.Route("GET", Pattern.compile("^" + template + "$"),
            SkladRoutes.Body.NONE, query, Set.of(), SkladRoutes.Timeout.R, SkladRoutes.Who.ANYONE);
    }

    /** A write route with the write timeout. */
    private static SkladRoutes.Route write(String method, String template, SkladRoutes.Body body,
                                           Map<String, Pattern> query) {
        // Anchored like the GET routes, but with the caller's method and body rule.
        return new SkladRoutes.Route(method, Pattern.compile("^" + template + "$"), body, query,
            Set.of(), SkladRoutes.Timeout.W, SkladRoutes.Who.ANYONE);
    }
}
