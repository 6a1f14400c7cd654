/*
 * Checks PhoneUnlock.check, which takes a device key, the request nonce, a sealed body from the
 * phone and the person, opens the seal and asks the shop's login endpoint whether the password
 * inside is right. A TinyHttp server plays that endpoint, giving 200 for one fixed username and
 * password pair and 401 otherwise, unless a test switches it to fail. sealed() builds bodies the
 * way a phone does, so each test shows one outcome: success, a wrong password, a seal for another
 * nonce, or a login that cannot answer.
 */
package bg.market.launcher.agent;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhoneUnlockTest {

    /**
     * 32 ASCII bytes, the raw device key fed into key derivation.
     */
    private static final byte[] DEVICE_KEY = "raw-device-key-of-thirty-two-by!".getBytes(StandardCharsets.US_ASCII);
    private static final String NONCE = "nonce-of-this-request-01";
    private static final People.Person ANNA = new People.Person("u-1", "anna", "Анна", "ADMIN", true, null);

    /**
     * Zero means the login works; any other value is the status it answers with instead.
     */
    private int loginDown;
    private HttpServer server;
    private PhoneUnlock unlock;

    @BeforeEach
    void start() throws Exception {
        // the shop's login: anna / right
        server = TinyHttp.serve(Map.of("/api/auth/login", (ex, body) -> loginDown != 0
                ? new Object[]{loginDown, Map.of("message", "down")}
                : "anna".equals(body.path("username").asText()) && "right".equals(body.path("password").asText())
                        ? new Object[]{200, Map.of("token", "t", "userId", "u-1", "role", "ADMIN")}
                        : new Object[]{401, Map.of("message", "Грешно име или парола")}));
        unlock = new PhoneUnlock(HttpClient.newHttpClient(), TinyHttp.url(server) + "/");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** The form the class comment states. */
    private static byte[] sealed(String nonce, String password) throws Exception {
        // The request nonce is the HKDF salt and the device key the input, with
        // PhoneUnlock.CONTEXT as info and 32 bytes out for AES-256; a different nonce gives a
        // different key.
        byte[] key = Hkdf.sha256(nonce.getBytes(StandardCharsets.UTF_8), DEVICE_KEY, PhoneUnlock.CONTEXT, 32);
        // A fresh random 12-byte IV for every seal, as AES-GCM needs.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The plaintext is a JSON object holding only the password; the ciphertext ends in the
        // 128-bit GCM tag.
        byte[] ct = cipher.doFinal(Json.MAPPER.writeValueAsBytes(Map.of("password", password)));
        var b64 = Base64.getUrlEncoder().withoutPadding();
        // Envelope version 1 with IV and ciphertext as unpadded base64url.
        return Json.MAPPER.writeValueAsBytes(Map.of("v", 1, "iv", b64.encodeToString(iv), "ct", b64.encodeToString(ct)));
    }

    @Test
    void theRightSecretSealedForThisRequestUnlocks() throws Exception {
        assertEquals(200, unlock.check(DEVICE_KEY, NONCE, sealed(NONCE, "right"), ANNA).status());
    }

    @Test
    void aWrongSecretOrABodySealedForAnotherNonceIsRefused() throws Exception {
        var wrong = unlock.check(DEVICE_KEY, NONCE, sealed(NONCE, "wrong"), ANNA);
        assertEquals(401, wrong.status());
        assertEquals("WRONG_SECRET", wrong.code());

        // Sealed under another nonce's key, so the GCM tag fails to match and the answer is 400
        // BAD_SEAL rather than a password verdict.
        var other = unlock.check(DEVICE_KEY, NONCE, sealed("nonce-of-another-request", "right"), ANNA);
        assertEquals(400, other.status());
        assertEquals("BAD_SEAL", other.code());
    }

    @Test
    void anUnreachableLoginIsRefusedAsCannotCheck() throws Exception {
        // The login answers 502; the agent turns that into 503 TILL_CANNOT_CHECK, not a
        // wrong-secret 401.
        loginDown = 502;
        var failing = unlock.check(DEVICE_KEY, NONCE, sealed(NONCE, "right"), ANNA);
        assertEquals(503, failing.status());
        assertEquals("TILL_CANNOT_CHECK", failing.code());

        // With the server gone the login cannot be reached at all, and the answer is the same 503.
        server.stop(0);
        var gone = unlock.check(DEVICE_KEY, NONCE, sealed(NONCE, "right"), ANNA);
        assertEquals(503, gone.status());
        assertEquals("TILL_CANNOT_CHECK", gone.code());
    }
}
