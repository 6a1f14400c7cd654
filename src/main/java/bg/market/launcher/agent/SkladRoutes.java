package bg.market.launcher.agent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Allow-list of the endpoints the warehouse app may reach remotely.
 *
 * A request is only forwarded if its method and path match a known route, the
 * path is read whole with no escapes or traversal, the query string holds only
 * the route's known keys, each once and in the right format, and the body fits
 * the route. Anything else is refused. This is a safe list, never a block list.
 */
public final class SkladRoutes {

    /**
     * 256 * 1024 = 262,144 bytes. A body exactly this size still passes.
     */
    public static final int MAX_BODY_BYTES = 256 * 1024;

    public static final String SESSION = "/api/remote/sklad/session";
    public static final String FORGET = "/api/remote/sklad/forget";

    /** How long a request on a route may wait. */
    public enum Timeout {
        /** 30 s. */
        R(30),
        /** 60 s. */
        L(60),
        /** 90 s. */
        W(90),
        /** 3 min. */
        X(180);

        public final int seconds;
        Timeout(int seconds) { this.seconds = seconds; }
    }

    /** What a route is allowed to carry as a body. */
    public enum Body { NONE, JSON, EMPTY, JSON_OR_EMPTY }

    /** Who may call a route. */
    public enum Who { ANYONE, STOCK, DRIVER }

    /**
     * One route on the list.
     *
     * {@code wms} marks routes that need the WMS module in the licence;
     * {@code driverToo} opens an {@link Who#ANYONE} route to drivers as well.
     */
    public record Route(String method, Pattern path, Body body,
                        Map<String, Pattern> query, Set<String> requiredQuery,
                        Timeout timeout, Who who,
                        boolean wms, boolean driverToo) {

        public Route(String method, Pattern path, Body body,
              Map<String, Pattern> query, Set<String> requiredQuery,
              Timeout timeout, Who who) {
            // Routes built this way need no WMS and stay closed to drivers.
            this(method, path, body, query, requiredQuery, timeout, who, false, false);
        }

        /** Whether the route writes, i.e. is not a GET. */
        boolean write() {
            // Compares case-sensitively, so PATCH, DELETE and any other method count as writes.
            return !"GET".equals(method);
        }
    }

    /**
     * The outcome of {@link #check}. When {@link #allowed} is false, the
     * {@code status}, {@code code} and {@code message} make up the refusal.
     */
    public record Decision(Route route, int status, String code, String message) {
        /**
         * Refusals always carry a null route, so this is the only test needed.
         */
        public boolean allowed() { return route != null; }

        static Decision refuse(int status, String code, String message) {
            return new Decision(null, status, code, message);
        }
    }

    private static final String UUID_REGEX =
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    /**
     * The unanchored form is spliced into path patterns; this anchored form checks query values.
     */
    private static final Pattern UUID = Pattern.compile("^" + UUID_REGEX + "$");

    private static final Pattern RAW_QUERY = Pattern.compile("^[A-Za-z0-9=&_.%~+-]{0,512}$");

    // Decision messages - plain Bulgarian the user reads.
    private static final String NOT_ALLOWED = "Това не е достъпно от телефон извън магазина.";
    private static final String STOCK_ONLY = "Това е само за склад и администратор.";
    static final String NOT_FOR_DRIVER = "Това не е за шофьора.";
    static final String DRIVER_OR_STOCK = "Това е за шофьора, склада и администратора.";
    static final String NOT_FOR_STORE = "Това е приложение на склада - магазинът работи с „Заявки“.";

    static final String NO_WMS = "Складът (WMS) не е включен в лиценза.";

    /**
     * Checks only the shape, so "9999-99-99" passes.
     */
    private static final Pattern DATE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}$");

    /**
     * Every route the app may call.
     *
     * {@link #check} takes the first route whose path and method both match.
     */
    static final List<Route> ROUTES = List.of(
        new Route("GET",  path(SESSION),                                   Body.NONE, Map.of(), Set.of(), Timeout.R, Who.ANYONE, false, true),
        new Route("GET",  path("/api/products/by-barcode/[A-Za-z0-9._-]{1,64}"), Body.NONE, Map.of(), Set.of(), Timeout.R, Who.ANYONE, false, true),
        get (Who.ANYONE, "/api/products/by-plu/[0-9]{1,6}",                              Timeout.R),
        get (Who.ANYONE, "/api/products/" + UUID_REGEX,                                  Timeout.R),
        new Route("GET",  path("/api/products/search-by-name-or-barcode"),  Body.NONE,
                Map.of("q", Pattern.compile("^(?s).{1,100}$")), Set.of("q"), Timeout.R, Who.ANYONE),
        // Product index; "known" carries a SHA-256 hex digest.
        new Route("GET",  path("/api/products/index"),                     Body.NONE,
                Map.of("known", Pattern.compile("^[0-9a-f]{64}$")), Set.of(), Timeout.L, Who.ANYONE, false, true),
        new Route("GET",  path("/api/inventory/articles/" + UUID_REGEX + "/stock"), Body.NONE,
                Map.of("locationId", UUID), Set.of(), Timeout.R, Who.ANYONE),
        new Route("GET",  path("/api/inventory/internal-orders"),          Body.NONE,
                Map.of("status", Pattern.compile("^OPEN$")), Set.of("status"), Timeout.L, Who.ANYONE),
        get (Who.ANYONE, "/api/inventory/internal-orders/" + UUID_REGEX,                 Timeout.R),
        write(Who.ANYONE, "POST", "/api/inventory/internal-orders/" + UUID_REGEX + "/transfer", Body.EMPTY, Timeout.W),
        write(Who.ANYONE, "POST", "/api/products/label-prints",                            Body.JSON,  Timeout.W),
        get (Who.ANYONE, "/api/products/label-prints/" + UUID_REGEX,                     Timeout.R),
        // Ends the remote session; takes no body.
        new Route("POST", path(FORGET), Body.EMPTY, Map.of(), Set.of(), Timeout.R, Who.ANYONE, false, true),
        // WMS pallets.
        wms (Who.STOCK, "POST", "/api/inventory/wms/pallets", Body.JSON, Map.of(), Set.of(), Timeout.W),
        wms (Who.STOCK, "GET", "/api/inventory/wms/pallets/" + UUID_REGEX, Body.NONE, Map.of(), Set.of(), Timeout.R),
        wms (Who.STOCK, "POST", "/api/inventory/wms/pallets/" + UUID_REGEX + "/lines", Body.JSON, Map.of(), Set.of(), Timeout.W),
        wms (Who.STOCK, "GET", "/api/inventory/wms/sorting", Body.NONE, Map.of("date", DATE), Set.of("date"), Timeout.L),
        // Purchase invoice by SSCC code.
        wms (Who.STOCK, "GET", "/api/purchase-invoices/wms/sscc/[0-9]{18,20}", Body.NONE,
                Map.of("date", DATE), Set.of("date"), Timeout.R),

        // Driver runs; the run list always needs a date.
        wms (Who.DRIVER, "GET", "/api/inventory/wms/runs", Body.NONE, Map.of("date", DATE), Set.of("date"), Timeout.R),
        wms (Who.DRIVER, "GET", "/api/inventory/wms/runs/" + UUID_REGEX, Body.NONE, Map.of(), Set.of(), Timeout.R),
        wms (Who.DRIVER, "POST",
                "/api/inventory/wms/runs/" + UUID_REGEX + "/stops/" + UUID_REGEX + "/load",
                Body.JSON, Map.of(), Set.of(), Timeout.W),
        wms (Who.DRIVER, "POST",
                "/api/inventory/wms/runs/" + UUID_REGEX + "/stops/" + UUID_REGEX + "/unload",
                Body.JSON, Map.of(), Set.of(), Timeout.X),
        wms (Who.DRIVER, "POST", "/api/inventory/wms/runs/" + UUID_REGEX + "/complete",
                Body.EMPTY, Map.of(), Set.of(), Timeout.W),

        // Reference data
        get (Who.STOCK, "/api/article-groups",                  Timeout.R),
        get (Who.STOCK, "/api/partners/suppliers",               Timeout.R),
        get (Who.STOCK, "/api/inventory/stock-takes",            Timeout.L),
        get (Who.STOCK, "/api/inventory/stock-takes/" + UUID_REGEX,           Timeout.L),
        get (Who.STOCK, "/api/purchase-invoices/pending",        Timeout.R),
        get (Who.STOCK, "/api/purchase-invoices/" + UUID_REGEX,               Timeout.R),
        new Route("GET",  path("/api/purchase-orders"),                  Body.NONE,
                Map.of("openOnly", Pattern.compile("^true$"),
                       "supplierId", UUID),
                Set.of(),         Timeout.R, Who.STOCK),

        // Stock-take flow
        write(Who.STOCK, "POST", "/api/inventory/stock-takes",                    Body.JSON,       Timeout.X),
        write(Who.STOCK, "POST", "/api/inventory/stock-takes/" + UUID_REGEX + "/counts", Body.JSON,       Timeout.W),

        // Create a supplier from its EIK.
        write(Who.STOCK, "POST", "/api/partners/from-eik",                         Body.JSON,       Timeout.W),
        // Purchase invoices
        write(Who.STOCK, "POST", "/api/purchase-invoices/free",                    Body.JSON,       Timeout.W),
        write(Who.STOCK, "POST", "/api/purchase-invoices/" + UUID_REGEX + "/invoice-number", Body.JSON,       Timeout.W),
        write(Who.STOCK, "POST", "/api/purchase-invoices/" + UUID_REGEX + "/lines",         Body.JSON,       Timeout.W),
        write(Who.STOCK, "POST", "/api/purchase-invoices/" + UUID_REGEX + "/order",         Body.JSON,       Timeout.W),
        write(Who.STOCK, "POST", "/api/inventory/stock-takes/" + UUID_REGEX + "/submit",          Body.EMPTY,      Timeout.W),
        write(Who.STOCK, "POST", "/api/purchase-invoices/" + UUID_REGEX + "/complete",            Body.EMPTY,      Timeout.X),

        // Prices
        write(Who.STOCK, "PATCH", "/api/products/" + UUID_REGEX + "/price",        Body.JSON,  Timeout.W),
        write(Who.STOCK, "PATCH", "/api/products/" + UUID_REGEX + "/purchase-price", Body.JSON, Timeout.W),

        // Invoice corrections and removals
        write(Who.STOCK, "PATCH",  "/api/purchase-invoices/" + UUID_REGEX + "/lines/" + UUID_REGEX, Body.JSON,  Timeout.W),
        write(Who.STOCK, "DELETE", "/api/purchase-invoices/" + UUID_REGEX,                           Body.EMPTY, Timeout.W),
        write(Who.STOCK, "DELETE", "/api/purchase-invoices/" + UUID_REGEX + "/lines/" + UUID_REGEX,  Body.EMPTY, Timeout.W),
        write(Who.STOCK, "DELETE", "/api/purchase-invoices/" + UUID_REGEX + "/order",                Body.EMPTY, Timeout.W)
    );

    private SkladRoutes() {}

    /**
     * Whether a role may stock-keep, per {@link People#WAREHOUSE_ROLES}.
     */
    public static boolean stockKeeper(String role) {
        // A null role is never a stock keeper.
        return role != null && People.WAREHOUSE_ROLES.contains(role);
    }

    /** Whether a role drives. */
    public static boolean driver(String role) {
        // Exact, case-sensitive match.
        return "DRIVER".equals(role);
    }

    /**
     * Decides whether one request may be forwarded, and under which route.
     *
     * An unsafe path, an unknown path or a query that does not fit is a 404, a
     * known path with another method a 405, an oversized body a 413 and a body
     * that does not fit the route a 400. Routes that need WMS or another role
     * are refused with a 403.
     */
    public static Decision check(String method, String path, String rawQuery, byte[] body,
            String role) {
        // WMS routes stay closed unless the caller says the module is on.
        return check(method, path, rawQuery, body, role, false);
    }

    /**
     * Order is path, query and body policy first, then WMS, then store, driver and stock roles. An
     * ANYONE route not limited to drivers passes for any other role.
     */
    public static Decision check(String method, String path, String rawQuery, byte[] body,
            String role, boolean wmsAllowed) {
        Decision decision = check(ROUTES, method, path, rawQuery, body);
        if (!decision.allowed()) return decision;
        Route route = decision.route();
        // The WMS gate comes before the role checks, so every role gets the WMS refusal first.
        if (route.wms() && !wmsAllowed) return Decision.refuse(403, "NOT_ALLOWED", NO_WMS);
        // The store may only open and end its session.
        if ("STORE".equals(role)) {
            // The route already matched in full, so comparing the raw path is exact here. The
            // store gets GET on the session and POST on forget only.
            boolean own = SESSION.equals(path) || FORGET.equals(path);
            return own ? decision
                       : Decision.refuse(403, "NOT_ALLOWED", NOT_FOR_STORE);
        }
        if (driver(role)) {
            // A driver gets DRIVER routes, and ANYONE routes only where driverToo is set. STOCK
            // routes are never open to drivers.
            boolean his = route.who() == Who.DRIVER
                    || route.who() == Who.ANYONE && route.driverToo();
            return his ? decision
                       : Decision.refuse(403, "NOT_ALLOWED", NOT_FOR_DRIVER);
        }
        // DRIVER routes are also open to warehouse roles, and to no other role besides the driver.
        if (route.who() == Who.DRIVER && !stockKeeper(role)) {
            return Decision.refuse(403, "NOT_ALLOWED", DRIVER_OR_STOCK);
        }
        if (route.who() == Who.STOCK && !stockKeeper(role)) {
            return Decision.refuse(403, "NOT_ALLOWED", STOCK_ONLY);
        }
        return decision;
    }

    /** Same path, query and body policy, against any route list. */
    static Decision check(List<Route> routes, String method, String path, String rawQuery,
            byte[] body) {
        // Runs before any route pattern sees the path. An unsafe path gets the same 404 as an
        // unknown one.
        if (!safePath(path)) return Decision.refuse(404, "NOT_ALLOWED", NOT_ALLOWED);
        Route known = null;
        boolean pathOnly = false;
        for (Route route : routes) {
            // Paths are anchored, so only a whole-path match counts. The first route matching both
            // path and method wins, so list order decides when two routes could share a path.
            if (!route.path().matcher(path).matches()) continue;
            // Remembers that some route knew the path, so a wrong method gives 405 rather than
            // 404.
            pathOnly = true;
            if (route.method().equals(method)) {
                known = route;
                break;
            }
        }
        if (known == null) {
            // 405 when some route knew the path but not this method.
            return pathOnly ? Decision.refuse(405, "NOT_ALLOWED", NOT_ALLOWED)
                            : Decision.refuse(404, "NOT_ALLOWED", NOT_ALLOWED);
        }
        if (!queryAllowed(known, rawQuery)) {
            return Decision.refuse(404, "NOT_ALLOWED", NOT_ALLOWED);
        }
        int length = body == null ? 0 : body.length;
        if (length > MAX_BODY_BYTES) {
            return Decision.refuse(413, "BODY_TOO_LARGE",
                    "Това е твърде голямо за работа отвън - направи го в магазина.");
        }
        // Only JSON kinds may carry bytes at all.
        boolean takesBody = known.body() == Body.JSON || known.body() == Body.JSON_OR_EMPTY;
        // A null body counts as empty. NONE and EMPTY refuse any bytes, JSON refuses an empty
        // body, and JSON_OR_EMPTY takes either. && binds tighter than ||, so this reads as two
        // separate cases.
        if (length > 0 && !takesBody || length == 0 && known.body() == Body.JSON) {
            return Decision.refuse(400, "BAD_BODY", "Заявката е с неочаквано съдържание.");
        }
        return new Decision(known, 200, null, null);
    }

    /**
     * No escapes, traversal, or characters a chain of proxies could disagree on.
     */
    static boolean safePath(String path) {
        // The path is matched literally and never decoded, so '%' is refused outright, along with
        // anything else two readers might normalise differently.
        return path != null
                && path.length() <= 512
                && path.startsWith("/api/")
                && !path.endsWith("/")
                && !path.contains("..")
                && !path.contains("//")
                && !path.contains("%")
                && !path.contains("\\")
                && !path.contains(";");
    }

    static boolean queryAllowed(Route route, String rawQuery) {
        // No query at all passes only if the route requires no key.
        if (rawQuery == null || rawQuery.isEmpty()) return route.requiredQuery().isEmpty();
        // Caps the raw query at 512 characters from a fixed set before anything is split or
        // decoded. '%' is allowed here because the decoded value is what gets checked.
        if (!RAW_QUERY.matcher(rawQuery).matches()) return false;
        Set<String> seen = new HashSet<>();
        // The -1 limit keeps empty pieces, so "a=1&" and "a=1&&b=2" produce an empty pair, which
        // the next check refuses.
        for (String pair : rawQuery.split("&", -1)) {
            int equals = pair.indexOf('=');
            // Refuses a pair with no '=' or an empty name. An empty value still goes on to the
            // value pattern.
            if (equals <= 0) return false;
            String name = pair.substring(0, equals);
            Pattern value = route.query().get(name);
            // An unknown key, or the same key twice, refuses the whole query.
            if (value == null || !seen.add(name)) return false;
            String decoded;
            try {
                // Decoding turns '+' into a space and %xx into bytes, e.g. "q=a%20b+c" checks "a b
                // c". A broken escape throws and is refused.
                decoded = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException malformed) {
                return false;
            }
            if (!value.matcher(decoded).matches()) return false;
        }
        // Every required key must appear; optional keys may be left out.
        return seen.containsAll(route.requiredQuery());
    }

    private static Route get(Who who, String pathTemplate, Timeout timeout) {
        return new Route("GET", path(pathTemplate), Body.NONE, Map.of(), Set.of(), timeout, who);
    }

    private static Route wms(Who who, String method, String pathTemplate, Body body,
                             Map<String, Pattern> query, Set<String> requiredQuery, Timeout timeout) {
        // WMS routes never set driverToo. Drivers reach them only through Who.DRIVER.
        return new Route(method, path(pathTemplate), body, query, requiredQuery, timeout, who,
                true, false);
    }

    private static Route write(Who who, String method, String pathTemplate, Body body, Timeout timeout) {
        return new Route(method, path(pathTemplate), body, Map.of(), Set.of(), timeout, who);
    }

    private static Pattern path(String pathTemplate) {
        // Anchors the template so the whole path must match, not a prefix.
        return Pattern.compile("^" + pathTemplate + "$");
    }
}
