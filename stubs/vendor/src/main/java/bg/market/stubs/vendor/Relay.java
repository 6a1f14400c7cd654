// A stand-in for the vendor's server, not the server itself: the relay between phones and tills.
package bg.market.stubs.vendor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * The tunnel's WebSocket ({@code /v1/remote/tunnel}): a till's agent dials in with its
 * {@code X-Remote-Id} and is greeted with {@code hello{remoteUrl}}. A phone's HTTP request at
 * {@code <remoteUrl><path>} goes down as a {@code request} frame and is answered from the
 * {@code response} frames that come back under its id. A technician's help frames go down as
 * {@code help} frames, one at a time; the help line's answers come back as response frames that do
 * not carry the {@code id} field, and are taken as the answer of the help frame in flight.
 */
final class Relay extends WebSocketServer {

    private static final Pattern REMOTE_ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    /** One reply being put together from its frames. */
    private static final class Answer {
        final CompletableFuture<Answer> done = new CompletableFuture<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status;
        String contentType;
        String sig;
        String encoding;

        void add(JsonNode frame) {
            if (frame.has("status")) {
                status = frame.path("status").asInt();
                contentType = frame.path("contentType").asText("application/octet-stream");
                sig = frame.path("sig").asText(null);
                encoding = frame.path("encoding").asText(null);
            }
            body.writeBytes(Base64.getDecoder().decode(frame.path("data").asText("")));
            if (frame.path("last").asBoolean(false)) done.complete(this);
        }
    }

    private static final class Tunnel {
        final WebSocket socket;
        final String remoteId;
        final String installationId;
        final String version;
        final String caps;
        final Instant since = Instant.now();
        final Map<String, Answer> pending = new ConcurrentHashMap<>();
        volatile Answer help;

        Tunnel(WebSocket socket, String remoteId, String installationId, String version, String caps) {
            this.socket = socket;
            this.remoteId = remoteId;
            this.installationId = installationId;
            this.version = version;
            this.caps = caps;
        }
    }

    /** A help session opened with a document written by the core's SupportSessionTool. */
    private static final class HelpSession {
        final String sessionId;
        final PrivateKey key;
        long seq;

        HelpSession(String sessionId, PrivateKey key) {
            this.sessionId = sessionId;
            this.key = key;
        }
    }

    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    /** Kept per remote id, so a tunnel that reconnects keeps its session. */
    private final Map<String, HelpSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Object> helpLocks = new ConcurrentHashMap<>();
    private final String publicUrl;
    private final CountDownLatch started = new CountDownLatch(1);

    /** {@code publicUrl}: the base phones use, or null to take the Host the till dialled. */
    Relay(String publicUrl) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.publicUrl = publicUrl;
        setReuseAddr(true);
    }

    /** Starts the WebSocket server and answers the port it took. */
    int startAndWait() throws InterruptedException {
        start();
        started.await();
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String remoteId = handshake.getFieldValue("X-Remote-Id").strip();
        if (!handshake.getResourceDescriptor().startsWith("/v1/remote/tunnel")) {
            socket.close(1008, "unknown path");
            return;
        }
        if (!REMOTE_ID.matcher(remoteId).matches() || handshake.getFieldValue("X-License-Key").isBlank()) {
            socket.close(1008, "X-Remote-Id and X-License-Key are needed");
            return;
        }
        Tunnel tunnel = new Tunnel(socket, remoteId, handshake.getFieldValue("X-Installation-Id"),
                handshake.getFieldValue("X-App-Version"), handshake.getFieldValue("X-Remote-Caps"));
        socket.setAttachment(tunnel);
        Tunnel old = tunnels.put(remoteId, tunnel);
        if (old != null) old.socket.close(1000, "replaced");
        String base = publicUrl != null ? publicUrl : "http://" + handshake.getFieldValue("Host");
        ObjectNode hello = VendorStub.MAPPER.createObjectNode();
        hello.put("type", "hello");
        hello.put("remoteUrl", base + "/r/" + remoteId + "/");
        socket.send(hello.toString());
        System.out.println("tunnel open: " + remoteId + " (installation " + tunnel.installationId
                + ", caps '" + tunnel.caps + "')");
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        Tunnel tunnel = socket.getAttachment();
        if (tunnel == null) return;
        try {
            JsonNode frame = VendorStub.MAPPER.readTree(message);
            if (!"response".equals(frame.path("type").asText())) return; // ping and the like
            String id = frame.path("id").asText(null);
            Answer answer = id != null ? tunnel.pending.get(id) : tunnel.help;
            if (answer != null) answer.add(frame);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("tunnel " + tunnel.remoteId + ": unreadable frame: " + e.getMessage());
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Tunnel tunnel = socket.getAttachment();
        if (tunnel == null) return;
        tunnels.remove(tunnel.remoteId, tunnel);
        tunnel.pending.values().forEach(a -> a.done.completeExceptionally(new IOException("the till went away")));
        Answer help = tunnel.help;
        if (help != null) help.done.completeExceptionally(new IOException("the till went away"));
        System.out.println("tunnel closed: " + tunnel.remoteId + " (" + code + ")");
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("tunnel: " + e.getMessage());
    }

    /** A phone's request at {@code /r/<remoteId>/<path>}, sent down the tunnel and answered from it. */
    void forward(HttpExchange ex, String remoteId, String path) throws IOException {
        Tunnel tunnel = tunnels.get(remoteId);
        if (tunnel == null) {
            VendorStub.refuse(ex, 503, "Касата не е свързана в момента - опитай отново след малко.");
            return;
        }
        int wait = 0;
        try {
            String header = ex.getRequestHeaders().getFirst("X-Wait");
            if (header != null) wait = Integer.parseInt(header.strip());
        } catch (NumberFormatException ignored) {
            // no wait
        }
        String id = UUID.randomUUID().toString();
        ObjectNode frame = VendorStub.MAPPER.createObjectNode();
        frame.put("type", "request");
        frame.put("id", id);
        frame.put("method", ex.getRequestMethod());
        frame.put("path", path);
        frame.put("query", ex.getRequestURI().getRawQuery());
        ObjectNode headers = frame.putObject("headers");
        for (String name : List.of("Authorization", "Accept", "Idempotency-Key")) {
            String value = ex.getRequestHeaders().getFirst(name);
            if (value != null) headers.put(name, value);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) frame.put("body", Base64.getEncoder().encodeToString(body));
        frame.put("wait", wait);
        String encodings = ex.getRequestHeaders().getFirst("Accept-Encoding");
        frame.put("gzip", encodings != null && encodings.contains("gzip"));
        Answer answer = new Answer();
        tunnel.pending.put(id, answer);
        try {
            tunnel.socket.send(frame.toString());
            Answer done = answer.done.get(Math.max(30, wait + 15), TimeUnit.SECONDS);
            ex.getResponseHeaders().set("Content-Type", done.contentType);
            if (done.sig != null) ex.getResponseHeaders().set("X-Signature", done.sig);
            if ("gzip".equals(done.encoding)) ex.getResponseHeaders().set("Content-Encoding", "gzip");
            VendorStub.bytes(ex, done.status, done.body.toByteArray());
        } catch (TimeoutException e) {
            VendorStub.refuse(ex, 504, "Касата не отговори навреме.");
        } catch (Exception e) {
            VendorStub.refuse(ex, 502, "Касата не отговори: " + e.getMessage());
        } finally {
            tunnel.pending.remove(id);
        }
    }

    /** The tunnels now connected. */
    List<Map<String, Object>> list() {
        List<Map<String, Object>> out = new ArrayList<>();
        tunnels.values().forEach(t -> {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("remoteId", t.remoteId);
            one.put("installationId", t.installationId);
            one.put("version", t.version);
            one.put("caps", t.caps);
            one.put("since", t.since.toString());
            one.put("helpSession", sessions.containsKey(t.remoteId) ? sessions.get(t.remoteId).sessionId : null);
            out.add(one);
        });
        return out;
    }

    /**
     * Opens a help session on the till: {@code dir} holds the {@code session.json} and
     * {@code session-key.pk8} that SupportSessionTool wrote.
     */
    void openHelp(HttpExchange ex, String remoteId, Path dir) throws Exception {
        JsonNode session = VendorStub.MAPPER.readTree(Files.readString(dir.resolve("session.json"), StandardCharsets.UTF_8));
        String document = session.path("document").asText();
        PrivateKey key = Keys.privateKey(Files.readString(dir.resolve("session-key.pk8"), StandardCharsets.US_ASCII));
        String sessionId = VendorStub.MAPPER.readTree(document).path("sessionId").asText();
        ObjectNode frame = VendorStub.MAPPER.createObjectNode();
        frame.put("document", document);
        frame.put("signature", session.path("signature").asText());
        Answer answer = help(ex, remoteId, frame);
        if (answer == null) return;
        if (answer.status == 200) sessions.put(remoteId, new HelpSession(sessionId, key));
        VendorStub.bytes(ex, answer.status, answer.body.toByteArray());
    }

    /** One action of the open help session, signed with the session's key. */
    void helpAction(HttpExchange ex, String remoteId, String action, JsonNode params) throws Exception {
        HelpSession session = sessions.get(remoteId);
        if (session == null) {
            VendorStub.refuse(ex, 409, "No help session is open on " + remoteId + ".");
            return;
        }
        ObjectNode payload = VendorStub.MAPPER.createObjectNode();
        synchronized (session) {
            payload.put("sessionId", session.sessionId);
            payload.put("seq", ++session.seq);
        }
        payload.put("at", Instant.now().toString());
        payload.put("action", action);
        payload.set("params", params == null ? VendorStub.MAPPER.createObjectNode() : params);
        String text = payload.toString();
        ObjectNode frame = VendorStub.MAPPER.createObjectNode();
        frame.put("payload", text);
        frame.put("sig", Keys.sign(session.key, text));
        Answer answer = help(ex, remoteId, frame);
        if (answer != null) VendorStub.bytes(ex, answer.status, answer.body.toByteArray());
    }

    /** Sends one help frame and waits for its answer; null when it was answered here already. */
    private Answer help(HttpExchange ex, String remoteId, ObjectNode frame) throws Exception {
        Tunnel tunnel = tunnels.get(remoteId);
        if (tunnel == null || tunnel.caps == null || !tunnel.caps.contains("h1")) {
            VendorStub.refuse(ex, 409, "The till " + remoteId + " has no tunnel open for help (no h1).");
            return null;
        }
        synchronized (helpLocks.computeIfAbsent(remoteId, k -> new Object())) {
            frame.put("type", "help");
            frame.put("id", UUID.randomUUID().toString());
            Answer answer = new Answer();
            tunnel.help = answer;
            try {
                tunnel.socket.send(frame.toString());
                Answer done = answer.done.get(60, TimeUnit.SECONDS);
                ex.getResponseHeaders().set("Content-Type", done.contentType);
                return done;
            } catch (TimeoutException e) {
                VendorStub.refuse(ex, 504, "The help line did not answer.");
                return null;
            } finally {
                tunnel.help = null;
            }
        }
    }
}
