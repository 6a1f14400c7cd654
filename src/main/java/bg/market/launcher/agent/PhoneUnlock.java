/*
 * Opens a password sealed for one device and one request, then asks the shop's login whether it is
 * right, and turns every outcome into a Result of status, code and message. open parses the
 * envelope, derives the key through key and decrypts it. check maps a bad envelope to 400, an
 * unreachable or failing login to 503, a 2xx answer to 200 and any other answer to 401.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Unlocks a remembered session on a manager's phone: the person's password is checked by the
 * shop's own login.
 *
 * <p>The body crosses the vendor's relay, so it is sealed to this device and this request:
 * <pre>
 * body  = {"v": 1, "iv": b64url(12 bytes), "ct": b64url(AES-256-GCM ciphertext with its 16-byte tag)}
 * key   = Hkdf.sha256(salt = UTF-8 of the request's nonce, ikm = the raw device key,
 *                     info = {@link #CONTEXT}, 32 bytes)
 * plain = {"password": "..."} in UTF-8, no AAD
 * </pre>
 * A body sealed for another device or another request's nonce fails the GCM tag and is refused as
 * unreadable.
 */
final class PhoneUnlock {

    /** The HKDF info: the request scheme with "-UNLOCK", as the answer scheme adds "-R". */
    static final byte[] CONTEXT = (SignedRequests.SCHEME + "-UNLOCK").getBytes(StandardCharsets.US_ASCII);

    /** The shop's login, which checks the person's password. */
    static final String LOGIN = "/api/auth/login";

    /** 200 is unlocked; otherwise the code and message of the refusal. */
    record Result(int status, String code, String message) {
    }

    /**
     * A single shared instance, because the success result carries no code or message.
     */
    private static final Result UNLOCKED = new Result(200, null, null);

    private final HttpClient http;
    private final String gateway;

    PhoneUnlock(HttpClient http, String gateway) {
        this.http = http;
        // Trailing slashes are stripped so that LOGIN is appended without a double slash.
        this.gateway = gateway.replaceAll("/+$", "");
    }

    /** Opens the body with the key of this device and request and checks the password. Never throws a checked exception. */
    Result check(byte[] deviceKey, String requestNonce, byte[] body, People.Person person) {
        String password;
        try {
            password = open(deviceKey, requestNonce, body);
        } catch (IOException | GeneralSecurityException | RuntimeException unreadable) {
            return new Result(400, "BAD_SEAL", "Заявката за отключване не се прочете. Опитай пак.");
        }
        Map<String, Object> login = new LinkedHashMap<>();
        // The username comes from the person, not from the sealed body, so the body can supply
        // only the password.
        login.put("username", person.username());
        login.put("password", password);
        HttpResponse<String> reply;
        try {
            // The login needs no token; it is the check itself.
            reply = http.send(HttpRequest.newBuilder(URI.create(gateway + LOGIN))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(Json.MAPPER.writeValueAsBytes(login)))
                    .build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            return cannotCheck();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return new Result(503, "TILL_CANNOT_CHECK", "Прекъснато.");
        }
        // Any 2xx status counts as a correct password.
        if (reply.statusCode() / 100 == 2) {
            return UNLOCKED;
        }
        // A server error means the password could not be checked, not that it is wrong.
        if (reply.statusCode() >= 500) {
            return cannotCheck();
        }
        // What remains, 3xx and 4xx answers, is read as a wrong password.
        return new Result(401, "WRONG_SECRET", "Грешна парола.");
    }

    /** The password from the sealed body; throws when the body is not sealed for this key. */
    static String open(byte[] deviceKey, String requestNonce, byte[] body)
            throws IOException, GeneralSecurityException {
        JsonNode sealed = Json.MAPPER.readTree(body);
        // A version other than 1 is refused before any decoding, including a body without "v",
        // which reads as 0.
        if (sealed == null || sealed.path("v").asInt() != 1) {
            throw new IOException("плик от друга версия");
        }
        byte[] iv = Base64.getUrlDecoder().decode(sealed.path("iv").asText(""));
        byte[] ct = Base64.getUrlDecoder().decode(sealed.path("ct").asText(""));
        // The IV must be exactly the 12 bytes given to GCM, and the ciphertext must hold at least
        // the 16-byte tag. For example, a 10-byte ct cannot hold a tag and is refused.
        if (iv.length != 12 || ct.length < 16) {
            throw new IOException("плик с неточни полета");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(deviceKey, requestNonce), "AES"),
                new GCMParameterSpec(128, iv));
        // doFinal checks the tag before returning anything, so a key for another device or another
        // nonce throws AEADBadTagException here.
        JsonNode plain = Json.MAPPER.readTree(cipher.doFinal(ct));
        // The password must be a JSON string; a number or null is refused.
        if (plain == null || !plain.path("password").isTextual()) {
            throw new IOException("няма парола");
        }
        return plain.path("password").asText();
    }

    /** The AES-256 key of this device and request. */
    static byte[] key(byte[] deviceKey, String requestNonce) throws GeneralSecurityException {
        // The nonce's UTF-8 bytes are the salt, so the same device key gives a different AES key
        // for every request.
        return Hkdf.sha256(requestNonce.getBytes(StandardCharsets.UTF_8), deviceKey, CONTEXT, 32);
    }

    private static Result cannotCheck() {
        return new Result(503, "TILL_CANNOT_CHECK", "Касата не може да провери паролата в момента."
                + " Опитай пак след малко.");
    }
}
