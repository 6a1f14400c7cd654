/*
 * Runs LicenseAgent and the Agent around it against a fake vendor HTTP server on the loopback
 * address, so every licence check travels over real HTTP. Each test gets a fresh temp folder whose
 * settings.properties points at that server. The vendor records each request's path and
 * licence-key header in asked. It answers the licence path with the status and body held in
 * licenseStatus and licenseBody, which a test may change between refreshes. The tests cover an
 * unlicensed start, key validation, a key pushed in a telemetry answer, untrusted verdicts and a
 * clock that must not run backwards.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseAgentTest {

    /**
     * The vendor's default refusal text; tests compare the agent's state and license.json against
     * it to show the vendor's own message is kept.
     */
    static final String REFUSAL = "Ключът не е познат.";

    @TempDir
    Path dir;

    HttpServer vendor;
    /**
     * Base URL of the fake vendor, set once the server knows its port.
     */
    String server;
    /** "path key" of every licence request the vendor got. */
    final List<String> asked = new CopyOnWriteArrayList<>();
    /** What GET /v1/license answers: status and body. */
    volatile int licenseStatus = 403;
    /**
     * Defaults to a 403 refusal, so unless a test changes it no key is ever licensed.
     */
    volatile String licenseBody = Json.MAPPER.createObjectNode().put("message", REFUSAL).toString();

    @BeforeEach
    void vendor() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        vendor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        vendor.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // When a request carries no licence key the entry ends in the text null, since
            // getFirst gives null and concatenation prints it.
            asked.add(path + " " + exchange.getRequestHeaders().getFirst("X-License-Key"));
            int status = 404;
            String body = "{\"message\":\"няма\"}";
            // Only the licence path and the telemetry path get real answers; every other path is a
            // 404 with a JSON message.
            if (path.equals(LicenseAgent.PATH)) {
                status = licenseStatus;
                body = licenseBody;
            } else if (path.equals("/v1/telemetry")) {
                status = 200;
                // The telemetry answer carries a licence key, which the agent is expected to take
                // up and check.
                body = "{\"license\":{\"key\":\"lic_sent\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length must be the UTF-8 byte count, not the string length, because the bodies
            // hold Cyrillic text.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        vendor.start();
        server = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + vendor.getAddress().getPort();
        // The agent reads its vendor address from this file, so it must exist before any Agent or
        // AgentSettings is built.
        Files.writeString(dir.resolve("settings.properties"), "server=" + server + "\n");
    }

    @AfterEach
    void stop() {
        vendor.stop(0);
    }

    Agent agent() {
        // Every call makes a new Agent over the same folder, so settings, license.json and
        // wms.json carry over between them.
        Path app = dir.resolve("app");
        return new Agent(dir, new AppLayout(app, app.resolve("overlay"), false), app.resolve("pgsql"), 1,
                new LocalJwt("a-secret-only-for-this-test-0123456789"), server, StackControl.NONE,
                dir.resolve("logs"), List.of());
    }

    LicenseAgent license(String key, Clock clock) {
        AgentSettings settings = new AgentSettings(dir.resolve("settings.properties"));
        // A null key leaves the settings without a licence, as on a fresh install.
        if (key != null) settings.setLicense(null, key);
        return new LicenseAgent(settings, new VendorClient(settings, () -> "1.0.0"),
                dir.resolve("license.json"), clock);
    }

    @Test
    void startWithNoKeyIsUnlicensedFreeAndWritesWmsClosed() throws IOException {
        Agent agent = agent();
        // Start then stop, so the licence check and the WMS file write have run once before the
        // status is read.
        agent.start();
        agent.stop();
        Map<String, Object> status = agent.status();
        assertFalse(((LicenseAgent.State) status.get("license")).licensed());
        assertEquals(false, ((Map<?, ?>) status.get("edition")).get("paid"));
        assertEquals(false, ((Map<?, ?>) status.get("edition")).get("wmsAllowed"));
        JsonNode wms = Json.MAPPER.readTree(dir.resolve("wms.json").toFile());
        // The default of true means a missing wmsAllowed field fails the test just as a true one
        // would.
        assertFalse(wms.path("wmsAllowed").asBoolean(true));
    }

    @Test
    void keyIsCheckedThenTheVendorsRefusalKeepsThePaidJobsShut() throws IOException {
        Agent agent = agent();
        // A blank key and one without the lic_ prefix are refused with these messages before any
        // request goes out, as the asked check below confirms.
        assertEquals("Въведи лицензния ключ (започва с lic_).",
                assertThrows(IllegalArgumentException.class, () -> agent.setLicense(server, " ")).getMessage());
        assertEquals("Лицензният ключ започва с lic_ - провери го.",
                assertThrows(IllegalArgumentException.class, () -> agent.setLicense(server, "abc")).getMessage());

        LicenseAgent.State state = (LicenseAgent.State) agent.setLicense(server, "lic_refused").get("license");
        // Exactly one licence request, carrying the key in the X-License-Key header.
        assertEquals(List.of(LicenseAgent.PATH + " lic_refused"), asked);
        assertFalse(state.licensed());
        assertEquals(REFUSAL, state.message());
        // The refusal text is also written to license.json, so it outlasts a restart.
        assertEquals(REFUSAL, Json.MAPPER.readTree(dir.resolve("license.json").toFile()).path("message").asText());

        // the remote line, the plain update check and the backup upload refuse
        assertEquals("Лицензът не включва достъп от телефон извън магазина.",
                assertThrows(IllegalStateException.class, agent::readyDevice).getMessage());
        // Each paid job refuses with its own message while the licence is refused.
        assertEquals("Лицензът не включва обновления.", ((UpdateAgent.State) agent.checkUpdates()).lastError());
        Files.createDirectories(agent.backups().dir());
        Files.writeString(agent.backups().dir().resolve("copy.mmsbak"), "x");
        // A backup file exists, so only the licence keeps the upload from starting; the unchanged
        // asked list shows nothing more reached the vendor.
        agent.backups().tick();
        assertFalse(agent.backups().running());
        assertEquals(List.of(LicenseAgent.PATH + " lic_refused"), asked);
    }

    @Test
    void aKeySentByTheVendorIsCheckedLikeTheScheduledRefresh() throws Exception {
        Agent agent = agent();
        agent.start();
        try {
            // Removing the file makes its reappearance the signal that the refresh for the new key
            // has finished.
            Files.delete(dir.resolve("wms.json"));
            // an update-mode switch sends telemetry at once; its answer carries a new key, and the
            // refresh's listener writes the WMS file again when it is done
            agent.updateSettings("off", null);
            // Polls every 50 ms for at most 10 seconds; the assertions below then show whether the
            // file came back in time.
            long until = System.currentTimeMillis() + 10_000;
            while (!Files.exists(dir.resolve("wms.json")) && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
        } finally {
            agent.stop();
        }
        // The key from the telemetry answer replaced the stored one and was itself sent to the
        // licence path.
        assertEquals("lic_sent", agent.settings().licenseKey());
        assertTrue(asked.contains(LicenseAgent.PATH + " lic_sent"));
        // The vendor still answers 403, so the new key gets the same refusal.
        assertEquals(REFUSAL, ((LicenseAgent.State) agent.status().get("license")).message());
    }

    @Test
    void verdictForAnotherKeyOrWithABadSignatureIsNotTrusted() {
        // A verdict document shaped as the vendor sends it, but bound by its hash to lic_other
        // while the agent holds lic_mine.
        String document = Json.MAPPER.createObjectNode()
                .put("licenseKeySha256", LicenseAgent.sha256("lic_other"))
                .put("edition", "paid")
                .put("trustUntil", "2999-01-01T00:00:00Z")
                .put("paidUntil", "2999-01-01")
                .set("features", Json.MAPPER.valueToTree(List.of("REMOTE", "WMS"))).toString();
        licenseStatus = 200;
        // The signature AAAA does not belong to this document, so with the wrong key hash as well
        // the verdict must end as NOT_TRUSTED and the edition stay free.
        licenseBody = Json.MAPPER.createObjectNode().put("document", document)
                .put("signature", "AAAA").toString();
        LicenseAgent license = license("lic_mine", Clock.systemUTC());
        license.refresh();
        assertFalse(license.state().licensed());
        assertEquals(LicenseAgent.NOT_TRUSTED, license.state().message());
        assertFalse(license.edition().paid());

        // Second case: the key hash now matches lic_mine and the signature is 88 base64
        // characters, 64 bytes once decoded, yet it was not made for this document, so REMOTE
        // stays off and WMS is not allowed.
        licenseBody = Json.MAPPER.createObjectNode()
                .put("document", document.replace(LicenseAgent.sha256("lic_other"), LicenseAgent.sha256("lic_mine")))
                .put("signature", "A".repeat(86) + "==").toString();
        license.refresh();
        assertFalse(license.state().has("REMOTE"));
        assertEquals(LicenseAgent.NOT_TRUSTED, license.state().message());
        assertFalse(license.wms("1.0.0").allowed());
    }

    @Test
    void theClockNeverGoesBackPastItsMarkAcrossRestarts() {
        Instant noon = Instant.parse("2030-05-01T12:00:00Z");
        // The first agent's now() equals its fixed clock and leaves a mark in the shared temp
        // folder.
        assertEquals(noon, license(null, Clock.fixed(noon, ZoneOffset.UTC)).now());
        // a restart with the machine clock set back three hours
        LicenseAgent restarted = license(null, Clock.fixed(noon.minusSeconds(3 * 3600), ZoneOffset.UTC));
        // A new agent over the same folder with its clock three hours back, at 09:00, still
        // reports noon, the mark the first one left.
        assertEquals(noon, restarted.now());
    }
}
