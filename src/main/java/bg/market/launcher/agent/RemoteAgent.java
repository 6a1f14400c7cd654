package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Owns the agent's single outbound remote connection. The agent dials the
 * server and answers the requests forwarded through the tunnel, so the shop's
 * router needs no inbound port. The connection is keyed by the per-shop
 * {@code remoteId} from {@link AgentSettings#remoteId}.
 */
public final class RemoteAgent {

    /** Site device registry path. */
    static final String DEVICE = "/api/remote/device";

    /** The wording the phone shows when its old, unsigned link was stopped. */
    static final String UNSIGNED_STOPPED = "Тази стара връзка е спряна. Обнови CTRL36 Управител и сканирай QR кода на касата (Настройки → Лиценз и сървър), като управителят е влязъл.";

    /** The PHONE till-layout module. */
    static final String PHONE_LOOK = "/api/till-layouts/modules/PHONE";

    /** Stock-take review list. */
    static final String STOCK_TAKES_REVIEW = "/api/inventory/stock-takes/review";

    /** Leave / staff requests. */
    static final String LEAVE_REQUESTS = "/api/staff/requests";

    public record State(boolean enabled, boolean licensed, boolean connected, String link, Instant connectedSince, String lastError) {
    }

    /**
     * These paths match exactly, so the trailing-slash form of the mobile page is listed
     * separately.
     */
    static final Set<String> ALLOWED = Set.of(
            // Every GET path without an id is fixed and pinned here.
            "/api/sales/mobile", "/api/sales/mobile/", "/api/sales/reports/summary",
            "/api/sales/reports/cash", "/api/statistics/top-pairs", "/api/audit-events/operators",
            "/api/audit-events", "/api/sales/parked/stale", "/api/bank-payments",
            "/api/notifications",
            "/api/notifications/summary",
            "/api/products/search/paged",
            STOCK_TAKES_REVIEW,
            LEAVE_REQUESTS,
            PHONE_LOOK,
            DEVICE);


    /**
     * Paths whose templates carry a per-item UUID. Each pattern is anchored, and
     * the UUID shape keeps traversal sequences out.
     */
    private static final String UUID_PART = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /**
     * These are matched in full, so a path with anything before or after the pattern is refused.
     */
    static final List<Pattern> ALLOWED_GET_PATTERNS = List.of(
            /* Bank payment handoff and its QR image; /paid is POST (below). */
            Pattern.compile("^/api/bank-payments/" + UUID_PART + "/handoff$"),
            Pattern.compile("^/api/bank-payments/" + UUID_PART + "/qr\\.png$"),
            /* Stock of one article. */
            Pattern.compile("^/api/inventory/articles/" + UUID_PART + "/stock$"),
            /* The bought-together pivot for one product. */
            Pattern.compile("^/api/statistics/bought-together/" + UUID_PART + "$"),
            /* The review of one stock-take. */
            Pattern.compile("^/api/inventory/stock-takes/" + UUID_PART + "/review$"));

    /** The bank payment's paid stamp — POST, path-pinned like the reads. */
    static final List<Pattern> ALLOWED_POST = List.of(
            Pattern.compile("^/api/bank-payments/" + UUID_PART + "/paid$"));

    /** The one page a paired phone may carry. */
    static final String PAGE = "/api/sales/mobile";

    /** Raw bytes per response frame; base64 adds about a third. */
    private static final int PART = 48 * 1024;

    private final AgentSettings settings;
    private final LicenseAgent license;
    private final VendorClient client;
    private final DeviceTokens devices;
    private final String gateway;
    private final Supplier<String> version;
    /** Answers forwarded requests off the socket thread, so a slow POS call cannot stall pings or other requests. */
    private final ExecutorService handlers = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "agent-remote-request");
        t.setDaemon(true);
        return t;
    });
    /** The signed worker backend, or null. Its requests run on their own pool,
     *  off the receive thread. */
    private final SkladRemote sklad;
    private final ExecutorService skladHandlers = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "agent-remote-sklad");
        t.setDaemon(true);
        return t;
    });
    /** Agent-originated help grant, or null. */
    private volatile HelpGrant help;
    /** The accepted help line's client, if any; {@code help} frames go to it. */
    private volatile HelpLine helpLine;
    /** The capability set the live socket announced, for {@link #stale} to
     *  compare against the currently wanted caps. Null until the first connect. */
    private volatile String connectedCaps;
    /** True when the live socket was opened only for help (read once at
     *  connect): its {@code request} frames go unanswered. */
    private volatile boolean helpOnlyLine;

    /** Capability announced when a sklad worker is present. */
    static final String SKLAD_CAP = "w1";
    /** Capability announced while a help grant is active. */
    static final String HELP_CAP = "h1";
    volatile WebSocket socket;
    /** Where outgoing frames go; the live socket by default. */
    volatile FrameSink sink = this::sendOnSocket;
    private volatile boolean connected;
    private volatile Instant connectedSince;
    private volatile String link;
    private volatile String lastError;
    private volatile boolean stopped;
    private final Object sendLock = new Object();
    /** Set on a handler thread while it answers a frame on this tunnel; a nudge
     *  arriving on that thread is deferred. */
    private final ThreadLocal<Boolean> answering = ThreadLocal.withInitial(() -> false);
    /** Set when {@link #nudge} was absorbed because this thread was mid-answer:
     *  one check runs when the answer ends. */
    private final ThreadLocal<Boolean> nudgeDeferred = ThreadLocal.withInitial(() -> false);

    public RemoteAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
                       DeviceTokens devices, LocalJwt jwt, String gateway, String version) {
        this(settings, license, client, devices, jwt, gateway, () -> version);
    }

    public RemoteAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
                       DeviceTokens devices, LocalJwt jwt, String gateway, Supplier<String> version) {
        this(settings, license, client, devices, jwt, gateway, version, null);
    }

    public RemoteAgent(AgentSettings settings, LicenseAgent license, VendorClient client,
                       DeviceTokens devices, LocalJwt jwt, String gateway, Supplier<String> version,
                       SkladRemote sklad) {
        this.settings = settings;
        this.license = license;
        this.client = client;
        this.devices = devices;
        this.gateway = gateway;
        this.version = version;
        this.sklad = sklad;
    }

    /**
     * Starts the tunnel thread. It keeps checking {@link #wanted}, so the
     * connection forms once the license and the switch allow it, without a restart.
     */
    public void start() {
        Thread loop = new Thread(this::loop, "agent-remote");
        loop.setDaemon(true);
        loop.start();
    }

    public void stop() {
        // The flag is set before closing so the loop exits instead of reconnecting.
        stopped = true;
        close();
    }

    /**
     * Re-checks now whether the live socket is still wanted, and drops it if not.
     * A nudge arriving while this thread answers a request is deferred until the
     * answer is done, so the tunnel is not torn down mid-reply.
     */
    public void nudge() {
        // The flag is thread-local, so only a nudge raised by the answering thread itself is
        // deferred. Nudges from other threads close at once, and several absorbed nudges collapse
        // into one check.
        if (Boolean.TRUE.equals(answering.get())) {
            nudgeDeferred.set(true);
            return;
        }
        nudgeNow();
    }

    /** The close decision proper: drop the socket when it is no longer wanted
     *  or its caps are stale. */
    private void nudgeNow() {
        String caps = connectedCaps;
        // A null value means no socket has connected yet, so only the wanted() check can close.
        if (!wanted() || (caps != null && stale(caps))) {
            close();
        }
    }

    /** Sets the help grant and the line that answers help frames. */
    void setHelp(HelpGrant grant, HelpLine line) {
        help = grant;
        helpLine = line;
    }

    /** Pushes one frame down the current sink. */
    void sendFrame(String text) throws IOException {
        send(text);
    }

    public State state() {
        return new State(settings.remoteEnabled(), license.state().has("REMOTE"), connected,
                link, connectedSince, lastError);
    }

    /** The phone's launch link: the remote base plus the page, with the token as a fragment. */
    public String linkFor(String token) {
        String base = link != null ? link : settings.server() + "/r/" + settings.remoteId() + "/";
        // The base already ends in "/", so PAGE loses its leading slash. For example, ".../r/ID/"
        // becomes ".../r/ID/api/sales/mobile#d=TOKEN".
        return base + PAGE.substring(1) + "#d=" + token;
    }

    /**
     * The link for an issued device. A signed device gets its id, app, key and
     * version in the fragment; a plain one keeps the bare token.
     */
    public String linkFor(DeviceTokens.Issued issued) {
        if (!issued.device().signed()) return linkFor(issued.token());
        // When several flags are set, sklad takes precedence over store.
        String app = issued.device().sklad() ? "sklad"
                : issued.device().store() ? "store" : "manager";
        // For a signed device, d carries the device id and the token moves to k.
        return linkFor(issued.device().id()) + "&a=" + app + "&k=" + issued.token() + "&v=1";
    }

    /**
     * Whether this process wants a tunnel — remote (paired phones) or help —
     * rather than whether it has one. Remote needs the license and the switch;
     * help needs only an active grant. Without a license key neither applies.
     */
    boolean wanted() {
        // A blank license key disables both remote and help.
        if (settings.licenseKey().isBlank()) return false;
        return (settings.remoteEnabled() && license.state().has("REMOTE")) || helpWanted();
    }

    /** A current help grant. */
    private boolean helpWanted() {
        HelpGrant grant = help;
        return grant != null && grant.active().isPresent();
    }

    /** Capabilities announced on connect, comma-separated: {@code w1} with a
     *  sklad worker, {@code h1} while help is wanted. */
    String caps() {
        StringBuilder caps = new StringBuilder();
        if (sklad != null) caps.append(SKLAD_CAP);
        // The order is fixed, w1 before h1, so stale() can compare plain strings. With sklad and
        // help the result is "w1,h1", with help only "h1", and with neither "", in which case the
        // header is omitted.
        if (helpWanted()) caps.append(caps.length() == 0 ? "" : ",").append(HELP_CAP);
        return caps.toString();
    }

    /** True when the live socket no longer matches what is now wanted: the
     *  tunnel is unwanted, or a cap was gained or lost. */
    boolean stale(String connected) {
        return !wanted() || !caps().equals(connected);
    }

    /**
     * Connect, hold, and reconnect until stopped. A dropped session is retried
     * with a capped backoff.
     */
    private void loop() {
        long backoff = 2;
        while (!stopped) {
            if (!wanted()) {
                sleep(5);
                continue;
            }
            try {
                // The anchored replace maps http to ws and https to wss.
                String wss = settings.server().replaceFirst("^http", "ws") + "/v1/remote/tunnel";
                CompletableFuture<Void> closed = new CompletableFuture<>();
                WebSocket.Builder builder = client.http().newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(15))
                        .header( "X-License-Key", settings.licenseKey())
                        .header( "X-Installation-Id", settings.installationId())
                        .header( "X-App-Version", version.get())
                        .header( "X-Remote-Id", settings.remoteId());
                String caps = caps();
                if (!caps.isEmpty()) builder.header("X-Remote-Caps", caps);
                // The 20-second wait outlasts the 15-second connect timeout, so the builder's own
                // timeout normally fires first.
                WebSocket ws = builder.buildAsync(URI.create(wss), new Listener(closed)).get(20, TimeUnit.SECONDS);
                socket = ws;
                connected = true;
                connectedSince = Instant.now();
                connectedCaps = caps;
                // Help-only: the remote switch or the license is off, so this
                // socket is open only for a help grant.
                helpOnlyLine = !settings.remoteEnabled() || !license.state().has("REMOTE");
                lastError = null;
                backoff = 2;

                // Hold the socket until it closes, the agent stops, or it goes stale.
                while (!closed.isDone() && !stopped && !stale(caps)) {
                    try {
                        closed.get(30, TimeUnit.SECONDS);
                    } catch (TimeoutException quiet) {
                        // After a quiet stretch, put bytes on the wire so a dead link is noticed.
                        try { send("{\"type\":\"ping\"}"); } catch (IOException dead) { break; }
                    }
                }
            } catch (Exception e) {
                // Failures from get() arrive wrapped, so the inner cause supplies the message.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                lastError = "Няма връзка за отдалечен достъп: " + cause.getMessage();
            } finally {
                // Every pass clears the socket before the backoff sleep, whether it ended by
                // close, stop, staleness, ping failure or error.
                close();
            }

            if (stopped) return;
            sleep(backoff);
            // The wait doubles 2, 4, 8, 16, 32 and then holds at 60 seconds. It resets to 2 after
            // any successful connect, and a normal closure also waits.
            backoff = Math.min(60, backoff * 2);
        }
    }

    private void close() {
        // The socket is detached before closing, so later sends fail with IOException instead of
        // writing to a closing socket.
        connected = false;
        WebSocket ws = socket;
        socket = null;
        if (ws != null) {
            try {
                // A graceful close gets 3 seconds; failure or timeout aborts the socket outright.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                ws.abort();
            }
        }
    }

    /**
     * Bound on one reassembled text message. Past this the message is dropped
     * and the socket closed, so a broken or hostile peer cannot grow the heap.
     */
    static final int MAX_MESSAGE_CHARS = 1 << 20;

    final class Listener implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();
        private final CompletableFuture<Void> closed;

        Listener(CompletableFuture<Void> closed) {
            this.closed = closed;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // The size is checked before appending, so the buffer never exceeds 1,048,576 chars.
            // On overflow the partial message is discarded and the socket is closed with 1009, the
            // WebSocket "message too big" status.
            if (text.length() + data.length() > MAX_MESSAGE_CHARS) {
                text.setLength(0);
                lastError = "Сървърът изпрати твърде голямо съобщение - връзката е затворена.";
                ws.sendClose(1009, "message too big");
                return null;
            }
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                onFrame(message);
            }
            // The JDK listener receives nothing further until more messages are requested. The
            // oversize branch above returns without this call, so no further text arrives on that
            // socket.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Anything other than a normal closure is recorded; the loop retries with backoff.
            if (statusCode != WebSocket.NORMAL_CLOSURE) {
                lastError = "Сървърът затвори връзката (" + statusCode
                        + (reason != null && !reason.isBlank() ? ": " + reason : "") + ").";
            }
            signalClosed();
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            lastError = "Връзката за отдалечен достъп прекъсна: " + error.getMessage();
            signalClosed();
        }

        private void signalClosed() {
            // Completing the future wakes the hold loop in loop() at once.
            connected = false;
            closed.complete(null);
        }
    }

    void onFrame(String message) {
        try {
            JsonNode frame = Json.MAPPER.readTree(message);
            if (frame.path("type").asText().equals("hello")) {
                // If hello has no remoteUrl, link becomes null and linkFor falls back to the URL
                // built from the settings.
                link = frame.path("remoteUrl").asText(null);
            } else if (frame.path("type").asText().equals("help")) {
                // Help frames go to the help line only; without a line they are dropped.
                HelpLine line = helpLine;
                if (line != null) handlers.submit(() -> line.onFrame(frame));
            } else if (frame.path("type").asText().equals("request")) {
                // A help-only socket answers no requests.
                if (helpOnlyLine) return;
                // Signed worker requests run on their own pool.
                if (sklad != null && frame.path("headers").path("Authorization").asText("")
                        .startsWith("CTRL36-HMAC-1 ")) {
                    skladHandlers.submit(() -> answerSigned(frame));
                    return;
                }
                // A request must never stall the socket that carries pings and later requests.
                handlers.submit(() -> answer(frame));
            }
        } catch (IOException badFrame) {
            // A frame we cannot read is not fatal to the tunnel, but it must not pass silently.
            lastError = "Неразбираемо съобщение от сървъра.";
        }
    }

    /** Signed answer on the sklad pool: decode, dispatch, chunk as usual. */
    void answerSigned(JsonNode frame) {
        answering.set(true);
        try {
        JsonNode headers = frame.path("headers");
        // An undecodable body gets a 400 reply and is never dispatched.
        byte[] body;
        // A missing or JSON-null body becomes zero bytes. Only text that is not valid base64
        // becomes null, which yields the 400 reply below.
        try {
            body = frame.hasNonNull("body")
                    ? Base64.getDecoder().decode(frame.path("body").asText()) : new byte[0];
        } catch (IllegalArgumentException notBase64) {
            body = null;
        }
        SkladRemote.Reply reply = body == null
                ? new SkladRemote.Reply(400, "application/json; charset=UTF-8",
                        "{\"message\":\"Заявката е с неочаквано съдържание.\",\"code\":\"BAD_BODY\"}"
                                .getBytes(StandardCharsets.UTF_8), null, false)
                : sklad.handle(new SkladRemote.Request(frame.path("method").asText("GET"),
                        frame.path("path").asText(""),
                        frame.path("query").isNull() ? null : frame.path("query").asText(null),
                        headers.path("Authorization").asText(null),
                        headers.path("Idempotency-Key").asText(null),
                        body, frame.path("wait").asInt(0), frame.path("gzip").asBoolean(false)));
        // The signature and the encoding, if any, ride the first frame.
        Map<String, Object> first = new LinkedHashMap<>();
        // Sig and encoding are placed only on the first frame, before data.
        if (reply.signature() != null) first.put("sig", reply.signature());
        if (reply.gzipped()) first.put("encoding", "gzip");
        sendParts(frame.path("id").asText(), new Reply(reply.status(), reply.contentType(), reply.body()), first);
        } finally {
            answeredOnThisThread();
        }
    }

    void answer(JsonNode frame) {
        answering.set(true);
        try {
        String id = frame.path("id").asText();
        Reply reply = handle(frame.path("method").asText("GET"),
                frame.path("path").asText(""),
                frame.path("query").isNull() ? null : frame.path("query").asText(null),
                frame.path("headers").path("Authorization").asText(null),
                frame.path("headers").path("Accept").asText(null));
        sendParts(id, reply, Map.of());
        } finally {
            answeredOnThisThread();
        }
    }

    /** Ends one answered frame's reentrancy window and settles a single deferred
     *  close for everything the window absorbed. */
    private void answeredOnThisThread() {
        // Pool threads are reused, so both thread-locals are removed rather than reset. A flag
        // left behind would defer or trigger a close on behalf of the next, unrelated frame.
        answering.remove();
        boolean deferred = Boolean.TRUE.equals(nudgeDeferred.get());
        nudgeDeferred.remove();
        if (deferred) nudgeNow();
    }

    /** Base64-chunks one reply across frames; {@code first} extras ride the
     *  first frame only. A failed send drops the rest of the reply. */
    private void sendParts(String id, Reply reply, Map<String, Object> first) {
        byte[] body = reply.body();
        int offset = 0;
        boolean firstFrame = true;
        // The do-while sends at least one frame, so an empty body still carries the status and
        // last=true. For a 100,000-byte body the frames hold 49,152, 49,152 and 1,696 bytes, and
        // only the third has last=true.
        do {
            int n = Math.min(PART, body.length - offset);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("type", "response");
            out.put("id", id);
            if (firstFrame) {
                out.put("status", reply.status());
                out.put("contentType", reply.contentType());
                out.putAll(first);
            }
            out.put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(body, offset, offset + n)));
            offset += n;
            out.put("last", offset >= body.length);
            try {
                send(Json.MAPPER.writeValueAsString(out));
            } catch (IOException dead) {
                // Once a part fails, later parts are not sent, and the peer never sees last=true
                // for this id.
                return;
            }
            firstFrame = false;
        } while (offset < body.length);
    }

    record Reply(int status, String contentType, byte[] body) {
        static Reply text(int status, String message) {
            return new Reply(status, "application/json; charset=UTF-8",
                    ("{\"message\":\"" + message.replace("\"", "'") + "\"}")
                            .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The gate: GETs from the fixed list or the UUID patterns, POSTs from the
     * action patterns; anything else is refused here.
     */
    static boolean allowed(String method, String path) {
        // A null path is refused, and any method other than GET or POST returns false.
        if (path == null) return false;
        if ("GET".equals(method)) {
            return ALLOWED.contains(path)
                    || ALLOWED_GET_PATTERNS.stream().anyMatch(p -> p.matcher(path).matches());
        }
        return "POST".equals(method)
                && ALLOWED_POST.stream().anyMatch(p -> p.matcher(path).matches());
    }

    /**
     * Forwards one gated request to the POS api and packages its reply. Only the
     * mobile page is forwarded; any other allowed path is answered 401. Returns
     * the bytes rather than a string so the body is not re-decoded.
     */
    Reply handle(String method, String path, String query, String auth, String accept) {
        if (!"GET".equals(method) && !"POST".equals(method))
            return Reply.text(405, "Отдалеченият достъп е само за преглед.");
        if (!allowed(method, path)) {
            // A POST outside its pinned actions is 405; anything else unlisted is 404.
            if ("POST".equals(method))
                return Reply.text(405, "Отдалеченият достъп е само за преглед.");
            return Reply.text(404, "Това не е достъпно от телефон извън магазина.");
        }
        // The PAGE is forwarded; other paths are refused, with the wording
        // depending on whether the device token is still known.
        if (!path.startsWith(PAGE)) {
            // "Device " is 7 characters. A missing or differently prefixed header gives a null
            // token to check.
            String token = auth != null && auth.startsWith("Device ") ? auth.substring(7).trim() : null;
            if (devices.check(token).isEmpty())
                return Reply.text(401, "Това устройство няма достъп - поискай нова връзка от касата (Настройки → Лиценз и сървър).");
            return Reply.text(401, UNSIGNED_STOPPED);
        }
        try {
            String full = query == null || query.isBlank() ? path : path + "?" + query;
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(gateway + full))
                    .timeout(Duration.ofSeconds(20));
            if ("POST".equals(method)) request.POST(HttpRequest.BodyPublishers.noBody());
            else request.GET();
            // Only Accept travels to the gateway. The phone's Authorization is never forwarded,
            // and a POST goes out with no body.
            if (accept != null) request.header("Accept", accept);
            HttpResponse<byte[]> response = client.http().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Without a Content-Type header the reply is labelled application/octet-stream.
            String type = response.headers().firstValue("Content-Type").orElse("application/octet-stream");
            return new Reply(response.statusCode(), type, response.body());
        } catch (IOException e) {
            return Reply.text(502, "Касата не отговаря: " + e.getMessage());
        } catch (InterruptedException e) {
            // This restores the interrupt flag after answering with 503.
            Thread.currentThread().interrupt();
            return Reply.text(503, "Прекъснато.");
        }
    }

    private void send(String text) throws IOException {
        sink.send(text);
    }

    private void sendOnSocket(String text) throws IOException {
        WebSocket ws = socket;
        if (ws == null) throw new IOException("няма връзка");
        // The JDK WebSocket refuses a new sendText while an earlier one is still pending. Up to
        // eight handler threads and the ping loop send concurrently, so each whole send, including
        // the wait of up to 20 seconds, is serialized here.
        synchronized (sendLock) {
            try {
                ws.sendText(text, true).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /** Where frame sends are routed. */
    interface FrameSink {
        void send(String text) throws IOException;
    }

    private static void sleep(long seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
