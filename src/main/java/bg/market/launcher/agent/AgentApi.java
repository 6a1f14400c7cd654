/*
 * Serves the agent's local HTTP API. The constructor fills a path-to-route table, and start binds
 * a JDK HttpServer to the loopback address, run on a pool of daemon threads. Every request goes
 * through handle and answer, which pick the route and check the method and access. Access needs a
 * verified local JWT for PERSON routes and the till's own headers for TILL routes. answer then
 * reads the body, capped for some routes, and runs the handler. Results become 200 JSON unless
 * already a Reply, and exceptions map to statuses by type. The routes map is written only in the
 * constructor and only read once serving starts.
 */
package bg.market.launcher.agent;

import bg.market.launcher.agent.update.TillLink;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's local HTTP API for the till, on 127.0.0.1 only. Each path is named after the Agent
 * method it calls, under /agent/. Answers are JSON; a refusal is {@code {"message"}}, with
 * {@code code} where the refusal has one.
 */
public final class AgentApi {

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String PREFIX = "/agent/";
    /** A route without a cap of its own reads the whole body. */
    private static final int NO_CAP = 0;

    /** Who may call a route: anyone on this machine, a signed-in person, or the till process itself. */
    private enum Access { OPEN, PERSON, TILL }

    /** One request as a route sees it. */
    private record Call(String method, String path, byte[] raw, Map<String, String> query, LocalJwt.Caller caller) {

        /** The body as JSON; an empty body is a missing node, never null. */
        JsonNode json() {
            // An empty body becomes a MissingNode, so handlers' path(...) chains fall back to
            // defaults instead of failing.
            if (raw.length == 0) return MissingNode.getInstance();
            try {
                // The body is parsed again on every call, so a handler reading two fields parses
                // it twice; a body with no JSON value in it can come back as null.
                JsonNode body = Json.MAPPER.readTree(raw);
                return body == null ? MissingNode.getInstance() : body;
            } catch (IOException e) {
                // A malformed body becomes IllegalArgumentException, which answer turns into 400.
                throw new IllegalArgumentException("Заявката не се прочете.");
            }
        }

        // the field's text, or null when the field is missing or null
        String text(String field) {
            JsonNode body = json();
            // A JSON null gives null, not "null"; a number comes back as its text, e.g. {"userId":
            // 12} gives "12".
            return body.hasNonNull(field) ? body.path(field).asText() : null;
        }

        String param(String name) {
            // An absent parameter is "", never null, so handlers need no null check.
            return query.getOrDefault(name, "");
        }
    }

    private interface Handler {
        /**
         * May throw any exception; answer maps each kind to an HTTP status.
         */
        Object handle(Call call) throws Exception;
    }

    /**
     * maxBody is NO_CAP (0) for an unlimited body, else the most bytes accepted.
     */
    private record Route(String method, Access access, int maxBody, Handler handler) {}

    private final Agent agent;
    private final LocalJwt jwt;
    private final DeviceApprovals approvals;
    /**
     * Keyed by the full path, e.g. "/agent/status"; the same path registered twice keeps the later
     * route.
     */
    private final Map<String, Route> routes = new HashMap<>();
    /** Long calls (identifyDevice up to 75 s, people lookups) must not hold up the others. */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "agent-api");
        // Daemon threads, so the pool never keeps the JVM alive on its own.
        t.setDaemon(true);
        return t;
    });

    public AgentApi(Agent agent, LocalJwt jwt) {
        this.agent = agent;
        this.jwt = jwt;
        this.approvals = new DeviceApprovals(agent.devices(), agent.people());

        // Licence and status
        get("status", c -> agent.status());
        post("setLicense", c -> agent.setLicense(c.text("server"), c.text("licenseKey")));
        post("refreshLicense", c -> agent.refreshLicense());
        post("setRemote", c -> {
            // A missing or non-boolean "enabled" reads as false; the fresh status is returned so
            // the till sees the effect.
            agent.setRemote(c.json().path("enabled").asBoolean(false));
            return agent.status();
        });

        // Phones
        post("readyDevice", c -> agent.readyDevice());
        post("issueDevice", c -> agent.issueDevice());
        // The user id comes from the verified token, not from the request body.
        route("POST", "readyManagerDevice", Access.PERSON, NO_CAP, c -> agent.readyManagerDevice(c.caller().userId()));
        post("readySkladDevice", c -> agent.readySkladDevice(c.text("userId")));
        post("readyStoreDevice", c -> agent.readyStoreDevice(c.text("userId")));
        get("skladPeople", c -> agent.skladPeople());
        get("storePhones", c -> agent.storePhones());
        // Wrapped in a map so the answer is a JSON object rather than a bare boolean.
        post("devices/remove", c -> Map.of("removed", agent.devices().remove(c.text("id"))));

        // Backups
        post("restore", c -> {
            String id = c.text("id");
            String file = c.text("file");
            // The Agent tells this only in status().operationError, so it is checked before starting.
            if ((id == null || id.isBlank()) && (file == null || file.isBlank()))
                throw new IllegalArgumentException("Избери архив.");
            agent.restore(id, file, c.text("code"));
            return Map.of("started", true);
        });
        post("backups/runNow", c -> Map.of("started", agent.backups().runNow(null)));
        get("backups/remote", c -> agent.backups().remote());
        get("backups/recoveryCode", c -> Map.of("code", agent.backups().recoveryCode()));
        post("settings/setBackup", c -> {
            JsonNode body = c.json();
            // A field of the wrong JSON type is passed as null, e.g. {"hour": "3"} gives hour null
            // because a text node is not an int.
            agent.settings().setBackup(
                    body.path("enabled").isBoolean() ? body.path("enabled").asBoolean() : null,
                    body.path("hour").isInt() ? body.path("hour").asInt() : null);
            return agent.backups().state();
        });
        get("settings/recoveryCodeState", c -> agent.settings().recoveryCodeState());
        post("settings/recordRecoveryCodePrompt", c -> {
            agent.settings().recordRecoveryCodePrompt(Instant.now());
            return agent.settings().recoveryCodeState();
        });
        post("settings/confirmRecoveryCode", c -> {
            agent.settings().confirmRecoveryCode();
            return agent.settings().recoveryCodeState();
        });

        // Phone restore panel
        post("phoneRestore/start", c -> agent.phoneRestore().flow().start(c.json().path("force").asBoolean(false)));
        get("phoneRestore/state", c -> agent.phoneRestore().flow().state());
        post("phoneRestore/resume", c -> agent.phoneRestore().flow().resume());
        post("phoneRestore/cancel", c -> {
            agent.phoneRestore().flow().cancel();
            return agent.phoneRestore().flow().state();
        });

        // Updates
        post("checkUpdates", c -> agent.checkUpdates());
        post("installUpdate", c -> agent.installUpdate(c.json().path("confirmOffline").asBoolean(false)));
        get("updateHistory", c -> agent.updateHistory());
        post("updateSettings", c -> agent.updateSettings(c.text("mode"), c.text("postponeUntil")));
        get("tillUpdate", c -> agent.tillUpdate());
        // TILL routes accept only requests that TillLink recognises from their headers as the
        // till's own.
        route("POST", "tillHeartbeat", Access.TILL, NO_CAP, c -> agent.tillHeartbeat(c.json()));
        route("POST", "tillHold", Access.TILL, NO_CAP, c -> agent.tillHold(c.json()));

        // Help
        get("help/state", c -> agent.help().state());
        route("POST", "help/allow", Access.PERSON, NO_CAP,
                c -> agent.help().allow(c.caller(), c.json().path("hours").asInt(0), c.text("mode")));
        route("POST", "help/stop", Access.PERSON, NO_CAP, c -> agent.help().stop(c.caller()));
        // Open to any local caller, but the body is capped at each class's own limit and a longer
        // one gets 413.
        route("POST", "helpFrame", Access.OPEN, HelpFrames.MAX_BODY_BYTES, c -> agent.helpFrame(c.json()));
        route("POST", "helpTaskResult", Access.OPEN, HelpActions.MAX_BODY_BYTES, c -> agent.helpTaskResult(c.json()));
        route("POST", "help/deviceLines", Access.OPEN, HelpDeviceLines.MAX_BODY_BYTES,
                c -> agent.help().deviceLines(c.json()));

        // Till data and reports
        post("issue", c -> {
            agent.reportIssue(c.text("type"), c.text("message"), c.text("stackTrace"));
            return Map.of("accepted", true);
        });
        post("forwardStartupReport", c -> {
            agent.forwardStartupReport(c.json());
            return Map.of("forwarded", true);
        });
        post("saveCompany", c -> agent.saveCompany(c.json()));
        post("tillDisplay", c -> agent.tillDisplay(c.json()));
        // Handed the raw bytes, not JSON, capped at SettingsPackage.MAX_BYTES.
        route("POST", "tillSettingsPackage", Access.OPEN, SettingsPackage.MAX_BYTES, c -> agent.tillSettingsPackage(c.raw()));
        get("restoredSettings", c -> agent.restoredSettings());
        post("restoredSettingsApplied", c -> agent.restoredSettingsApplied());

        // Fiscal device wizard
        post("identifyDevice", c -> agent.identifyDevice(c.json()));
        post("confirmDevice", c -> agent.confirmDevice(c.json()));
        get("deviceLibrary", c -> agent.deviceLibrary());
        post("deviceWorking", c -> agent.deviceWorking(c.json()));
        post("deviceUnp", c -> agent.deviceUnp(c.json()));
        get("deviceApprovals", c -> agent.deviceApprovals());

        // Catalog and article library
        get("catalogSearch", c -> agent.catalogSearch(c.param("query")));
        post("contributeCatalogNow", c -> agent.contributeCatalogNow());
        get("articleLibraryLookup", c -> agent.articleLibraryLookup(c.param("barcode")));
        get("articleLibrarySearch", c -> agent.articleLibrarySearch(c.param("query")));
        get("articleLibraryReview", c -> agent.articleLibraryReview(c.param("query")));
        post("contributeArticleLibraryNow", c -> agent.contributeArticleLibraryNow());
    }

    public void start(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context at "/" so every path, known or not, reaches handle and gets a JSON answer,
        // e.g. a 404 refusal.
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    private void get(String name, Handler handler) {
        route("GET", name, Access.OPEN, NO_CAP, handler);
    }

    private void post(String name, Handler handler) {
        route("POST", name, Access.OPEN, NO_CAP, handler);
    }

    private void route(String method, String name, Access access, int maxBody, Handler handler) {
        routes.put(PREFIX + name, new Route(method, access, maxBody, handler));
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            HelpRoutes.Reply reply = answer(exchange);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (IOException gone) {
            // the caller stopped waiting; nobody is left to answer
        }
    }

    private HelpRoutes.Reply answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // The decoded path picks the route; the query is read separately in its raw form.
        String path = exchange.getRequestURI().getPath();
        // The desk's paths map onto the device requests that DeviceApprovals answers.
        Route route = DeviceApprovals.desk(path)
                ? new Route(DeviceApprovals.DESK.equals(path) ? "GET" : "POST", Access.PERSON, NO_CAP, this::desk)
                : routes.get(path);
        // Checks run in a fixed order: unknown path 404, wrong method 405, missing person 401, not
        // the till 403, body too large 413. Desk paths get a route made per request, GET for the
        // desk itself and POST below it, always PERSON.
        if (route == null) return refusal(404, "Няма такъв път: " + path, null);
        if (!route.method().equals(method)) {
            // Set on the exchange before answer returns; handle later sets only Content-Type, so
            // Allow is still sent.
            exchange.getResponseHeaders().set("Allow", route.method());
            return refusal(405, "Този път се вика с " + route.method() + ".", null);
        }
        LocalJwt.Caller caller = null;
        if (route.access() == Access.PERSON) {
            // An empty result from verify, whether the header is missing or the token is rejected,
            // ends in 401.
            caller = jwt.verify(exchange.getRequestHeaders().getFirst("Authorization")).orElse(null);
            if (caller == null) return refusal(401, "Влез в касата - това иска вписан човек.", null);
        }
        if (route.access() == Access.TILL && !TillLink.sentByTheTill(exchange.getRequestHeaders())) {
            return refusal(403, "Това приема само заявки на самата каса.", null);
        }
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            // At most maxBody + 1 bytes are read, so an oversized body is caught without reading
            // all of it. With a cap of 1000, a 5000-byte body reads 1001 bytes and gets 413, while
            // exactly 1000 bytes passes.
            raw = route.maxBody() == NO_CAP ? in.readAllBytes() : in.readNBytes(route.maxBody() + 1);
        }
        if (route.maxBody() != NO_CAP && raw.length > route.maxBody()) {
            return refusal(413, "Заявката е над " + route.maxBody() + " байта.", null);
        }
        // The query is parsed inside this try, so a bad percent escape, which URLDecoder reports
        // as IllegalArgumentException, becomes 400. The two refusal kinds carry their own status
        // and are caught first. Then bad input is 400, wrong state 409, I/O failure 502, and
        // anything else 500.
        try {
            Object result = route.handler().handle(
                    new Call(method, path, raw, query(exchange.getRequestURI().getRawQuery()), caller));
            // A handler that needs its own status or content type, such as desk, returns a Reply
            // that passes through unchanged.
            return result instanceof HelpRoutes.Reply reply ? reply : HelpRoutes.Reply.json(200, result);
        } catch (HelpRefusal e) {
            return refusal(e.status(), e.getMessage(), null);
        } catch (RestoreRefusal e) {
            return refusal(e.status(), e.getMessage(), e.code());
        } catch (IllegalArgumentException e) {
            return refusal(400, text(e), null);
        } catch (IllegalStateException e) {
            return refusal(409, text(e), null);
        } catch (IOException | UncheckedIOException e) {
            return refusal(502, text(e), null);
        } catch (Exception e) {
            // Only unexpected failures are printed; the mapped ones reach the caller alone.
            System.out.println("[agent] " + path + ": " + e);
            return refusal(500, text(e), null);
        }
    }

    /** The desk's list, approve and reject, in the signed-in person's name. */
    private Object desk(Call call) {
        LocalJwt.Caller who = call.caller();
        // Built from the token's fields alone; People is not consulted.
        People.Person manager = new People.Person(who.userId(), "", who.fullName(), who.role(), true, null);
        // The part of the path after DESK is appended to REQUESTS, e.g. DESK + "/x" is handled as
        // REQUESTS + "/x".
        DeviceApprovals.Result result = approvals.handle(call.method(),
                DeviceApprovals.REQUESTS + call.path().substring(DeviceApprovals.DESK.length()), manager);
        // A result without a code is sent as is; one with a code becomes a refusal carrying that
        // code.
        return result.code() == null
                ? HelpRoutes.Reply.json(result.status(), result.body())
                : refusal(result.status(), result.message(), result.code());
    }

    // an exception without a message still shows something, through its toString
    private static String text(Exception e) {
        // e.g. a NullPointerException with no message shows as "java.lang.NullPointerException".
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    private static HelpRoutes.Reply refusal(int status, String message, String code) {
        // Insertion order keeps "message" before "code" in the JSON.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("message", message);
        if (code != null) out.put("code", code);
        return HelpRoutes.Reply.json(status, out);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // Only the first value of a repeated name is kept, e.g. "query=a&query=b" gives "a". A
            // pair without "=" gets "", and "+" decodes to a space.
            out.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}
