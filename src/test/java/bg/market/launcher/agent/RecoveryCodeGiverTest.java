/*
 * Follows a manager phone's request for the recovery code end to end. First it shows RemoteAgent
 * wants no tunnel while the licence lacks REMOTE. Then a signed GET is handled by SkladRemote
 * against a fake shop gateway that answers user lookups with an active ADMIN and records audit
 * events. The test can then see both the code handed out and the single diary entry that handing
 * it out causes.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RecoveryCodeGiverTest {

    @TempDir
    Path agentDir;

    @Test
    void managerPhoneGetsTheCodeBehindTheRelayGate() throws Exception {
        // The relay gate: without a REMOTE licence no tunnel is wanted, so no phone reaches the till.
        AgentSettings settings = new AgentSettings(agentDir.resolve("settings.properties"));
        // Remote is switched on in the settings, so only the missing REMOTE feature keeps wanted()
        // false.
        settings.setRemoteEnabled(true);
        VendorClient client = new VendorClient(settings, () -> "1.0.0");
        // No vendor has answered yet, so the licence state has no features.
        LicenseAgent license = new LicenseAgent(settings, client, agentDir.resolve("license.json"));
        DeviceTokens devices = new DeviceTokens(agentDir.resolve("devices.json"));
        LocalJwt jwt = new LocalJwt(JwtSecret.ephemeral());
        assertFalse(license.state().has("REMOTE"));
        assertFalse(new RemoteAgent(settings, license, client, devices, jwt, "http://127.0.0.1:1", "1.0.0").wanted());

        // What a signed request the relay hands on meets: SkladRemote.handle.
        String userId = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
        List<JsonNode> diary = new CopyOnWriteArrayList<>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any /api/users/ lookup answers with the same active ADMIN, whose id matches the device's
        // user below.
        gateway.createContext("/api/users/", exchange -> {
            byte[] body = Json.MAPPER.writeValueAsBytes(Map.of("id", userId, "username", "ivan",
                    "fullName", "Иван Петров", "role", "ADMIN", "active", true));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Every audit event body is kept in diary and answered with 204 and no body.
        gateway.createContext("/api/audit-events", exchange -> {
            diary.add(Json.MAPPER.readTree(exchange.getRequestBody()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        gateway.start();
        try {
            String url = "http://127.0.0.1:" + gateway.getAddress().getPort();
            HttpClient http = HttpClient.newHttpClient();
            // remote-1 is the till id the request is signed for; it must equal the third field of
            // the canonical string below.
            SkladRemote sklad = new SkladRemote(devices, new People(http, jwt, url), jwt,
                    new IdempotencyStore(agentDir.resolve("idempotency"), Clock.systemUTC()),
                    new SignedRequests(Clock.systemUTC()), http, url, () -> "remote-1", Map::of, Clock.systemUTC());
            String code = BackupCrypto.newRecoveryCode();
            // The giver hands out the fresh code, reports Каса 1 as the shop name and writes its
            // diary entry through the gateway.
            sklad.recoveryCode(new RecoveryCodeGiver(() -> code, () -> "", () -> "Каса 1",
                    new AgentDiary(jwt, http, url)));

            // A manager-app device token for the user; its token, decoded from base64url, is the
            // signing key.
            DeviceTokens.Issued phone = devices.ready(DeviceTokens.APP_MANAGER, userId, null);
            String install = "phone-install-0001";
            String nonce = "nonce-0000000001";
            long ts = Clock.systemUTC().instant().getEpochSecond();
            // The canonical string must match what handle rebuilds from the request: device id,
            // install id, till id, method, path, the SHA-256 of the empty body, then timestamp and
            // nonce.
            String canon = SignedRequests.canon(phone.device().id(), install, "remote-1", "GET",
                    ManagerRoutes.RECOVERY_CODE, "", SignedRequests.sha256Hex(new byte[0]), "", ts, nonce);
            String sig = SignedRequests.sign(Base64.getUrlDecoder().decode(phone.token()), canon);
            // The header repeats the device id, install id, timestamp and nonce of the canonical
            // string, so changing any one of them makes the signature fail.
            SkladRemote.Reply reply = sklad.handle(new SkladRemote.Request("GET", ManagerRoutes.RECOVERY_CODE,
                    null, SignedRequests.SCHEME + " id=" + phone.device().id() + ", inst=" + install + ", ts=" + ts
                            + ", nonce=" + nonce + ", sig=" + sig, null, null, 0, false));

            // On failure the reply body is shown as the assertion message.
            assertEquals(200, reply.status(), new String(reply.body(), StandardCharsets.UTF_8));
            JsonNode answer = Json.MAPPER.readTree(reply.body());
            assertEquals(code, answer.path("code").asText());
            assertEquals("Каса 1", answer.path("shop").asText());
            // Handing out the code writes exactly one audit event, of the giver's type.
            assertEquals(1, diary.size());
            assertEquals(RecoveryCodeGiver.DIARY_TYPE, diary.get(0).path("type").asText());
        } finally {
            gateway.stop(0);
        }
    }
}
