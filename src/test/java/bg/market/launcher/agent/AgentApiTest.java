/*
 * Runs the agent's HTTP API end to end, over real sockets. A one-time setup starts a loopback
 * HttpServer that records every request into vendorSaw and answers 403. It writes the agent's
 * settings to point at that server, along with a devices.json holding one device that waits for
 * approval. It then builds an Agent with no stack control and serves AgentApi on a free port. Each
 * test sends requests through call or request, reads JSON replies with json, and checks two
 * things: the status each kind of refusal maps to, and the effects on the agent's state. All tests
 * share one agent and one vendor server, so a change one test makes, such as removing the waiting
 * device, is seen by the others.
 */
package bg.market.launcher.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.launcher.agent.update.TillLink;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API against the Agent as agent-only mode builds it: a vendor that refuses everything, no shop. */
class AgentApiTest {

    @TempDir
    static Path tmp;

    /**
     * Each request the vendor server handles is added as "METHOD path body". Nothing clears the
     * queue, so calls from earlier tests may still be waiting in it.
     */
    static final BlockingQueue<String> vendorSaw = new LinkedBlockingQueue<>();
    static final HttpClient http = HttpClient.newHttpClient();
    /**
     * The same LocalJwt is handed to the Agent and to AgentApi, so person tokens minted in a test
     * verify at the API.
     */
    static final LocalJwt jwt = new LocalJwt("agent-api-test-secret-0123456789abcdef");
    static Agent agent;
    static int port;

    @BeforeAll
    static void start() throws IOException {
        // The vendor stand-in notes each call and refuses it; issues are answered only after 3 s.
        HttpServer vendor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads the whole request body before answering, so that the body can be
        // recorded together with the method and path.
        vendor.createContext("/", ex -> {
            vendorSaw.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The issue test needs this 3 s delay on /v1/issues: its 2 s bound can only hold if
            // the API answers without waiting for this call.
            if (ex.getRequestURI().getPath().equals("/v1/issues")) sleep(3000);
            byte[] body = "{\"message\":\"отказано\"}".getBytes(StandardCharsets.UTF_8);
            // Every vendor call fails with 403, so every route that needs the vendor sees a
            // refusal.
            ex.sendResponseHeaders(403, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // A cached pool lets other vendor requests be handled while one handler sleeps on
        // /v1/issues.
        vendor.setExecutor(Executors.newCachedThreadPool());
        vendor.start();
        Path agentDir = Agent.agentDir(tmp);
        Files.createDirectories(agentDir);
        // The server key points the agent at the vendor server's ephemeral port.
        Files.writeString(agentDir.resolve("settings.properties"),
                "server=http://127.0.0.1:" + vendor.getAddress().getPort() + "\n");
        // a warehouse phone that has scanned its QR and waits for the manager
        Files.writeString(agentDir.resolve("devices.json"), "[{\"id\":\"waiting1\",\"name\":\"Склад 1\","
                + "\"createdAt\":\"2025-01-01T00:00:00Z\",\"app\":\"SKLAD\",\"signKey\":\"k\",\"installId\":\"i\","
                + "\"boundAt\":\"2025-01-01T00:01:00Z\",\"askApproval\":true}]");
        agent = new Agent(agentDir, new AppLayout(tmp.resolve("app"), agentDir.resolve("app"), false),
                tmp.resolve("pgsql"), freePort(), jwt, "http://127.0.0.1:" + freePort(),
                StackControl.NONE, tmp.resolve("logs"), List.of());
        port = freePort();
        new AgentApi(agent, jwt).start(port);
    }

    @Test
    void refusalsGetTheStatusOfTheirKind() throws Exception {
        // An unknown path gives 404. A known path with the wrong method gives 405, with an Allow
        // header naming the accepted method. An empty licence key gives 400, with a readable
        // message.
        assertEquals(404, call("GET", "/agent/nothing", null).statusCode());
        HttpResponse<String> wrongMethod = call("GET", "/agent/setLicense", null);
        assertEquals(405, wrongMethod.statusCode());
        assertEquals("POST", wrongMethod.headers().firstValue("Allow").orElse(""));
        HttpResponse<String> noKey = call("POST", "/agent/setLicense", "{\"licenseKey\":\"\"}");
        assertEquals(400, noKey.statusCode());
        assertTrue(json(noKey).path("message").asText().startsWith("Въведи лицензния ключ"));
        // Without a bearer token the help allowance route answers 401.
        assertEquals(401, call("POST", "/agent/help/allow", "{\"hours\":1}").statusCode());
        // the licence stand-in refuses, so no phone can be readied
        assertEquals(409, call("POST", "/agent/readyDevice", null).statusCode());
        HttpResponse<String> restore = call("POST", "/agent/phoneRestore/resume", null);
        assertEquals(409, restore.statusCode());
        assertEquals("NOT_WAITING", json(restore).path("code").asText());
        // The vendor answers 403, but the API reports 502: a failing upstream is not passed
        // through as the client's own refusal.
        assertEquals(502, call("GET", "/agent/deviceLibrary", null).statusCode());
        // store() would say 400; the cap is the HTTP layer's own
        String tooBig = "x".repeat(SettingsPackage.MAX_BYTES + 1);
        assertEquals(413, call("POST", "/agent/tillSettingsPackage", tooBig).statusCode());
        assertEquals(400, call("POST", "/agent/tillSettingsPackage", "not a zip").statusCode());
    }

    @Test
    void aHelpReplyIsWrittenAsItIs() throws Exception {
        // Calls the help actions directly with the same body. Status, Content-Type and raw bytes
        // must then all match, which shows the API writes the Reply unchanged. The byte[] handler
        // keeps the body from being decoded as text.
        HelpRoutes.Reply direct = agent.help().actions().result(Json.MAPPER.readTree("{\"id\":\"none\"}"));
        HttpResponse<byte[]> viaApi = http.send(request("POST", "/agent/helpTaskResult", "{\"id\":\"none\"}").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(direct.status(), viaApi.statusCode());
        assertEquals(direct.contentType(), viaApi.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(direct.body(), viaApi.body());
        // A token the agent never issued gets 403.
        assertEquals(403, call("POST", "/agent/helpFrame", "{\"token\":\"guessed\"}").statusCode());
    }

    @Test
    void theIssueIsAnsweredAtOnceAndSentInTheBackground() throws Exception {
        long started = System.nanoTime();
        HttpResponse<String> answer = call("POST", "/agent/issue",
                "{\"type\":\"TILL_CRASH\",\"message\":\"падна\",\"stackTrace\":\"\"}");
        assertEquals(200, answer.statusCode());
        // The limit is 2 s while the vendor holds /v1/issues for 3 s, so a 200 this fast shows the
        // send happens off the request thread.
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2));
        String sent;
        // Skips other recorded calls, possibly from other tests, until the issue POST shows up.
        // Each poll waits up to 10 s, and a null result fails the test.
        do {
            sent = vendorSaw.poll(10, TimeUnit.SECONDS);
            assertNotNull(sent, "the issue never reached the vendor");
        } while (!sent.startsWith("POST /v1/issues"));
        assertTrue(sent.contains("TILL_CRASH"));
    }

    @Test
    void theDeskAnswersForTheSignedInPerson() throws Exception {
        String bearer = "Bearer " + jwt.mintPerson("6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f", "ivan", "Иван", "ADMIN", null, 60);
        // With no Authorization header the desk answers 401. The same path with the bearer token
        // lists the device that devices.json marks as waiting.
        assertEquals(401, call("GET", DeviceApprovals.DESK, null).statusCode());
        JsonNode list = json(call("GET", DeviceApprovals.DESK, null, "Authorization", bearer));
        assertEquals("waiting1", list.path("requests").path(0).path("id").asText());
        HttpResponse<String> approve = call("POST", DeviceApprovals.DESK + "/waiting1/approve", null, "Authorization", bearer);
        assertTrue(json(approve).path("approved").asBoolean());
        // approvedBy takes the display name passed to mintPerson.
        assertEquals("Иван", device("waiting1").approvedBy());
        // Removal keeps the record: device() still finds it, and stoppedAt is now set.
        assertTrue(json(call("POST", "/agent/devices/remove", "{\"id\":\"waiting1\"}")).path("removed").asBoolean());
        assertNotNull(device("waiting1").stoppedAt());
    }

    /**
     * orElseThrow fails the test if no device with that id is on record.
     */
    static DeviceTokens.Device device(String id) {
        return agent.devices().all().stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void backupSettingsAndRestoreInputs() throws Exception {
        // A malformed recovery code is refused with 400.
        assertEquals(400, call("POST", "/agent/restore", "{\"code\":\"abc\"}").statusCode());
        // The backup settings come back echoed in the reply.
        JsonNode backup = json(call("POST", "/agent/settings/setBackup", "{\"enabled\":true,\"hour\":3}"));
        assertEquals(3, backup.path("hour").asInt());
        assertTrue(backup.path("enabled").asBoolean());
        assertTrue(json(call("POST", "/agent/settings/confirmRecoveryCode", null)).path("confirmed").asBoolean());
        // Cancelling when no phone restore is in progress reports IDLE.
        assertEquals("IDLE", json(call("POST", "/agent/phoneRestore/cancel", null)).path("state").asText());
    }

    @Test
    void theTillsBackgroundRoutesTakeOnlyTheTill() throws Exception {
        // A heartbeat without a till header gets 403. With X-Market-Till it gets 200.
        // asBoolean(true) turns a missing field into true, so the assertFalse also needs the field
        // to be present.
        assertEquals(403, call("POST", "/agent/tillHeartbeat", null).statusCode());
        HttpResponse<String> beat = call("POST", "/agent/tillHeartbeat", null, "X-Market-Till", "1");
        assertEquals(200, beat.statusCode());
        assertFalse(json(beat).path("holdRequested").asBoolean(true));
        // The header named by TillLink.HEADER_NEW is also accepted. The hold is answered, but not
        // granted.
        HttpResponse<String> hold = call("POST", "/agent/tillHold", "{\"held\":true,\"pid\":7}", TillLink.HEADER_NEW, "1");
        assertFalse(json(hold).path("granted").asBoolean(true));
        // An unknown update mode gives 400. A known one is stored and echoed.
        assertEquals(400, call("POST", "/agent/updateSettings", "{\"mode\":\"sometimes\"}").statusCode());
        assertEquals("closedOnly",
                json(call("POST", "/agent/updateSettings", "{\"mode\":\"closedOnly\"}")).path("mode").asText());
    }

    @Test
    void catalogCallsReachTheVendor() throws Exception {
        // Both catalog routes go to the vendor, whose 403 comes back as 502. The query is sent
        // already percent-encoded.
        assertEquals(502, call("GET", "/agent/catalogSearch?query=%D1%85%D0%BB%D1%8F%D0%B1", null).statusCode());
        assertEquals(502, call("GET", "/agent/articleLibraryLookup?barcode=3800000000001", null).statusCode());
    }

    /**
     * Extra headers come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = request(method, path, body);
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String method, String path, String body) {
        // The 30 s timeout turns a hung route into a failure instead of a blocked test. A null
        // body sends no body at all.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    static JsonNode json(HttpResponse<String> response) throws IOException {
        return Json.MAPPER.readTree(response.body());
    }

    /**
     * Binds port 0, reads the port the OS chose and closes the socket, so the port is free only at
     * that moment.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, because the handler lambda cannot throw
     * InterruptedException.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
