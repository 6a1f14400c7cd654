package bg.market.launcher.agent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <b>HMAC подпис на заявките</b> и защитата от повторение.
 *
 * <p>{@code Authorization: CTRL36-HMAC-1 id=…, inst=…, ts=…, nonce=…, sig=…}.
 */
public final class SignedRequests {

    /** Схемата в хедъра и първият ред на канона. */
    public static final String SCHEME = "CTRL36-HMAC-1";

    /** Първият ред на подписа на отговора. */
    static final String ANSWER_SCHEME = "CTRL36-HMAC-1-R";

    /** Допустимото разминаване на часовника, в секунди. */
    static final int WINDOW_SECONDS = 300;

    /** Най-много помнени nonce-ове по подразбиране. */
    static final int MAX_NONCES = 100_000;

    /** Колко дълго се помни видян nonce. */
    private static final Duration NONCE_KEPT = Duration.ofMinutes(10);

    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9]{1,64}$");
    /**
     * This one pattern checks both inst and nonce, so both must be 16 to 64 urlsafe characters.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{16,64}$");
    /**
     * An HMAC-SHA256 result is 32 bytes, and unpadded Base64 of 32 bytes is always 43 characters
     * (32 × 4 / 3 ≈ 42.7, rounded up).
     */
    private static final Pattern SIGNATURE = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /**
     * At most 12 digits keeps Long.parseLong in parse from overflowing, so it never throws there.
     */
    private static final Pattern TS = Pattern.compile("^[0-9]{1,12}$");

    private final Clock clock;
    private final int maxNonces;

    /**
     * @param id идентификатор на устройството
     * @param installId идентификатор на инсталацията
     * @param ts unix-секунди
     * @param nonce 16-64 знака urlsafe Base64
     * @param sig 32 байта urlsafe Base64 - 43 знака
     */
    public record Header(String id, String installId, long ts, String nonce, String sig) { }

    /** Резултатът от проверката. */
    public enum Check { OK, BAD_SIGNATURE, CLOCK, REPLAY, BUSY }

    /** Видени nonce-ове и до кога се помнят. */
    private final Map<String, Instant> nonces = new HashMap<>();

    /**
     * Uses the default limit of MAX_NONCES entries.
     */
    public SignedRequests(Clock clock) { this(clock, MAX_NONCES); }

    /** С избран лимит на помнените nonce-ове. */
    SignedRequests(Clock clock, int maxNonces) {
        this.clock = clock;
        this.maxNonces = maxNonces;
    }

    /** Разчита хедъра; празно при друга схема, празен или повторен ключ, липсващо или невалидно поле. */
    public static Optional<Header> parse(String authorization) {
        if (authorization == null || !authorization.startsWith(SCHEME + " ")) return Optional.empty();
        Map<String, String> fields = new LinkedHashMap<>();
        // Only the first '=' splits key from value. A value containing a comma produces a part
        // with no '=', so the whole header is rejected.
        for (String part : authorization.substring(SCHEME.length() + 1).split(",")) {
            String f = part.trim();
            int eq = f.indexOf('=');
            // празен ключ или повторено поле
            if (eq <= 0 || fields.put(f.substring(0, eq), f.substring(eq + 1)) != null) return Optional.empty();
        }
        String id = fields.get("id"), inst = fields.get("inst"), ts = fields.get("ts"),
                nonce = fields.get("nonce"), sig = fields.get("sig");
        // The size check rejects any header with extra fields, even when all five known fields are
        // present and valid.
        if (fields.size() != 5 || id == null || !DEVICE_ID.matcher(id).matches()
                || inst == null || !TOKEN.matcher(inst).matches()
                || ts == null || !TS.matcher(ts).matches()
                || nonce == null || !TOKEN.matcher(nonce).matches()
                || sig == null || !SIGNATURE.matcher(sig).matches()) return Optional.empty();
        return Optional.of(new Header(id, inst, Long.parseLong(ts), nonce, sig));
    }

    /** Каноничният текст на заявката: {@link #requestPart} и след него ts и nonce. */
    public static String canon(String deviceId, String installId, String remoteId, String method, String path,
                               String query, String bodySha256, String idempotencyKey, long ts, String nonce) {
        return requestPart(deviceId, installId, remoteId, method, path, query, bodySha256, idempotencyKey)
                + "\n" + ts + "\n" + nonce;
    }

    /** Редовете на канона без ts и nonce; липсващите query и ключ за идемпотентност са празни редове. */
    public static String requestPart(String deviceId, String installId, String remoteId,
                                     String method, String path, String query, String bodySha256,
                                     String idempotencyKey) {
        // A null query and an empty query produce the same canonical text, so they get the same
        // signature. The same holds for the idempotency key.
        return String.join("\n", SCHEME, deviceId, installId, remoteId, method, path,
                query == null ? "" : query, bodySha256, idempotencyKey == null ? "" : idempotencyKey);
    }

    /** HMAC-SHA256 → urlsafe Base64 без =. */
    public static String sign(byte[] key, String message) {
        return B64URL.encodeToString(hmac(key, message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Подписът на отговора върху {@code ANSWER_SCHEME \n deviceId \n requestNonce \n status \n sha256}
     * на некомпресираното тяло.
     */
    public static String answerSignature(byte[] key, String deviceId, String requestNonce, int status,
                                         byte[] uncompressedBody) {
        return sign(key, ANSWER_SCHEME + "\n" + deviceId + "\n" + requestNonce + "\n" + status
                + "\n" + sha256Hex(uncompressedBody));
    }

    /** SHA-256 в hex; {@code null} се брои за празно тяло. */
    public static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes == null ? new byte[0] : bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // SHA-256 е в JDK, това тук не се чупи
        }
    }

    // VERIFY & REPLAY CACHE

    /** Проверява подписа, часовника и повторението; запомня nonce-а само при успех. */
    public synchronized Check verify(Header header, byte[] key, String canon) {
        // The signature is checked before the clock and the nonce. An unsigned request can never
        // add an entry to the nonce cache.
        byte[] expected = hmac(key, canon.getBytes(StandardCharsets.UTF_8));
        byte[] presented;
        try { presented = Base64.getUrlDecoder().decode(header.sig()); }
        catch (IllegalArgumentException e) { return Check.BAD_SIGNATURE; }
        // MessageDigest.isEqual also returns false when the lengths differ.
        if (!MessageDigest.isEqual(expected, presented)) return Check.BAD_SIGNATURE;

        Instant now = clock.instant();
        // The timestamp must be within 300 s either way of the server clock. For example, ts 1000
        // fails at now 1301 but passes at now 1300.
        if (Math.abs(header.ts() - now.getEpochSecond()) > WINDOW_SECONDS) return Check.CLOCK;

        // nonce-ът се помни за всяко устройство поотделно
        String seen = header.id() + ":" + header.nonce();
        // containsKey ignores the expiry time. An expired nonce that has not been removed yet is
        // still reported as REPLAY.
        if (nonces.containsKey(seen)) return Check.REPLAY;

        // при пълна памет първо се махат изтеклите; ако пак е пълна - отказ
        if (nonces.size() >= maxNonces) {
            // An entry counts as expired once its time is at or before now.
            nonces.values().removeIf(until -> !until.isAfter(now));
            if (nonces.size() >= maxNonces) return Check.BUSY;
        }
        // The expiry is measured from the server clock, not from the request's ts.
        nonces.put(seen, now.plus(NONCE_KEPT));
        return Check.OK;
    }

    /** Маха изтеклите nonce-ове. */
    public synchronized void purge() {
        Instant now = clock.instant();
        nonces.values().removeIf(until -> !until.isAfter(now));
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // HmacSHA256 е в JDK, това тук не се чупи
        }
    }
}
