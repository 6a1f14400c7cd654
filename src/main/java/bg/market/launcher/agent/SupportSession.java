package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Следи единствената отворена сесия за помощ на агента и приема кадри от нея.
 *
 * <p>Доверие има на две стъпки. Първо документът на сесията трябва да е подписан с ключа
 *  за помощ и да е за тази инсталация и за текущото „Позволи помощ“.</p>
 *
 * <p>След това сесията носи собствения си ключ и само с него се приемат кадрите.</p> */
public final class SupportSession {

    /**
     * Must equal the "kind" that SupportSessionTool writes; a document with any other kind is
     * refused.
     */
    public static final String KIND = "support-session";

    /** Колко се търпи разминаване между часа на кадъра и часовника. */
    static final Duration SKEW = Duration.ofMinutes(2);

    private final Supplier<List<String>> keys;
    private final Supplier<String> installationId;
    private final HelpGrant grant;
    private final Clock clock;
    private Open open;
    /**
     * Highest seq accepted in the current session. It is zero while no session is open, so the
     * first frame needs a seq of at least 1.
     */
    private long lastSeq;

    private record Open(String sessionId, PublicKey key, Instant notAfter, String grantId) {}

    /** Кадър, който е минал всички проверки. */
    public record Frame(long seq, String action, JsonNode params) {}

    /** Сесии, които вече са се отваряли: номер → кога изтича. Без това един и същ документ
     *  може да отвори сесия повторно. */
    private final Supplier<String> loadUsed;
    private final Consumer<String> saveUsed;
    private String usedInMemory = "";

    /** С подадени функции паметта е записът: списък "номер@край", разделен с ";".
     *  Без тях паметта е само в процеса и рестарт на агента я губи. */
    public SupportSession(Supplier<List<String>> keys, Supplier<String> installationId,
                          HelpGrant grant, Clock clock) {
        this(keys, installationId, grant, clock, null, null);
    }

    public SupportSession(Supplier<List<String>> keys, Supplier<String> installationId,
                          HelpGrant grant, Clock clock,
                          Supplier<String> loadUsed, Consumer<String> saveUsed) {
        this.keys = keys;
        this.installationId = installationId;
        this.grant = grant;
        this.clock = clock;
        this.loadUsed = loadUsed != null ? loadUsed : () -> usedInMemory;
        this.saveUsed = saveUsed != null ? saveUsed : (value) -> usedInMemory = value;
        grant.onStop(this::forget);
    }

    /** Проверява подписания документ на сесията и я отваря; предишната сесия се забравя.
     *  Връща номера на новата сесия. */
    public synchronized String open(String document, String signature) {
        // The old session is dropped first, so any refusal below also leaves no session open.
        forget();
        HelpGrant.Grant allowed = grant.require();
        // The signature is checked over the raw document string before parsing, so the bytes must
        // be exactly the ones that were signed.
        if (document == null || signature == null
                || !bg.market.launcher.agent.TrustedKeys.verify(keys.get(), document, signature)) {
            throw new HelpRefusal(403, "Документът на сесията не е подписан с ключа за помощ.");
        }
        JsonNode doc;
        try {
            doc = Json.MAPPER.readTree(document);
        } catch (IOException e) {
            throw new HelpRefusal(403, "Документът на сесията не се чете.");
        }
        if (doc == null || !doc.isObject() || !KIND.equals(doc.path("kind").asText(null))) {
            throw new HelpRefusal(403, "Документът не е сесия за помощ.");
        }
        // Документ на сесия не бива да носи полета на лиценз.
        for (String licence : DriverApprovals.LICENCE_FIELDS) {
            if (doc.has(licence)) {
                throw new HelpRefusal(403, "Документът на сесията носи поле на лиценз.");
            }
        }
        // The comparison is exact with no trimming, so the issued installationId must match
        // character for character.
        if (!installationId.get().equals(doc.path("installationId").asText(""))) {
            throw new HelpRefusal(403, "Сесията е за друга каса.");
        }
        if (!allowed.id().equals(doc.path("grantId").asText(""))) {
            // Свеж подпис не е достатъчен: сесията трябва да е за текущото разрешение за помощ.
            throw new HelpRefusal(403, "Сесията е за друго „Позволи помощ“.");
        }
        Instant notAfter;
        try {
            notAfter = Instant.parse(doc.path("notAfter").asText(""));
        } catch (DateTimeParseException e) {
            throw new HelpRefusal(403, "Сесията няма край.");
        }
        // Сесията не живее по-дълго от разрешението, на което се крепи.
        if (notAfter.isAfter(allowed.until())) {
            notAfter = allowed.until();
        }
        // This runs after the cap, so a document whose grant has already ended is refused with
        // 409.
        if (!clock.instant().isBefore(notAfter)) {
            throw new HelpRefusal(409, "Позволението е изтекло.");
        }
        String sessionId = doc.path("sessionId").asText("");
        if (sessionId.isBlank()) {
            throw new HelpRefusal(403, "Сесията няма име.");
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode(doc.path("sessionKey").asText(""))));
        } catch (Exception e) {
            throw new HelpRefusal(403, "Сесията няма ключ.");
        }
        // used() has already dropped entries whose recorded end has passed.
        Map<String, Instant> used = used();
        if (used.containsKey(sessionId)) {
            // Документ, който веднъж е отворил сесия, не може да я отвори втори път.
            throw new HelpRefusal(403, "Тази сесия вече е отваряна - нужен е нов документ.");
        }
        used.put(sessionId, notAfter);
        StringBuilder kept = new StringBuilder();
        // The whole store is rewritten as "id@end" entries joined by ";", for example
        // "s-a@T1;s-b@T2". It is saved before the session becomes open.
        used.forEach((id, end) -> kept.append(kept.length() == 0 ? "" : ";").append(id).append('@').append(end));
        saveUsed.accept(kept.toString());
        open = new Open(sessionId, key, notAfter, allowed.id());
        // Sequence numbers restart with every session.
        lastSeq = 0;
        return sessionId;
    }

    /** Паметта на приетите сесии. Изтеклите се отрязват при четене. */
    private Map<String, Instant> used() {
        Map<String, Instant> used = new java.util.LinkedHashMap<>();
        Instant now = clock.instant();
        for (String entry : (loadUsed.get() == null ? "" : loadUsed.get()).split(";")) {
            // The split is on the last '@'. at <= 0 skips an entry with no '@' or no id, including
            // the single empty entry produced from an empty store.
            int at = entry.lastIndexOf('@');
            if (at <= 0) continue;
            try {
                Instant end = Instant.parse(entry.substring(at + 1));
                if (end.isAfter(now)) used.put(entry.substring(0, at), end);
            } catch (DateTimeParseException ignored) {
                // нечетим запис се пропуска
            }
        }
        return used;
    }

    /** Проверява кадъра срещу отворената сесия и връща съдържанието му. Ако сесията вече
     *  не е жива, тя се забравя. */
    public synchronized Frame check(JsonNode frame) {
        Open current = open;
        if (current == null) {
            throw new HelpRefusal(403, "Няма отворена сесия за помощ.");
        }
        Instant now = clock.instant();
        HelpGrant.Grant allowed = grant.active().orElse(null);
        // Frames are refused once no grant is active, another grant has replaced this one, or the
        // session end has passed. The session is dropped in that case.
        if (allowed == null || !allowed.id().equals(current.grantId())
                || !now.isBefore(current.notAfter())) {
            forget();
            throw new HelpRefusal(403, "Сесията за помощ е приключила.");
        }
        String payload = frame == null ? null : frame.path("payload").asText(null);
        String sig = frame == null ? null : frame.path("sig").asText(null);
        // The payload string is verified before it is parsed.
        if (payload == null || sig == null || !verifies(current.key(), payload, sig)) {
            throw new HelpRefusal(403, "Кадърът не е подписан с ключа на сесията.");
        }
        JsonNode p;
        try {
            p = Json.MAPPER.readTree(payload);
        } catch (IOException e) {
            throw new HelpRefusal(403, "Кадърът не се чете.");
        }
        if (!current.sessionId().equals(p.path("sessionId").asText(""))) {
            throw new HelpRefusal(403, "Кадърът е от друга сесия.");
        }
        // A missing or non-numeric seq reads as 0 and is always refused. Seq must strictly
        // increase, and gaps are allowed.
        long seq = p.path("seq").asLong(0);
        if (seq <= lastSeq) {
            throw new HelpRefusal(403, "Кадърът е повторен.");
        }
        Instant at;
        try {
            at = Instant.parse(p.path("at").asText(""));
        } catch (DateTimeParseException e) {
            throw new HelpRefusal(403, "Кадърът няма час.");
        }
        // The window applies in both directions: a frame exactly 2 minutes off passes, and one
        // 2m01s off is refused.
        if (Duration.between(at, now).abs().compareTo(SKEW) > 0) {
            throw new HelpRefusal(403, "Часът на кадъра е извън ±2 минути.");
        }
        // lastSeq advances only after every check has passed, so a refused frame does not use up
        // its number.
        lastSeq = seq;
        return new Frame(seq, p.path("action").asText(""), p.path("params"));
    }

    /** Часът, до който сесията е жива. {@code null}, когато няма такава. */
    public synchronized Instant notAfter() {
        return open == null ? null : open.notAfter();
    }

    /** Номерът на живата сесия. {@code null}, когато няма такава. */
    public synchronized String sessionId() {
        // isOpen() can drop an expired session as a side effect.
        return isOpen() ? open.sessionId() : null;
    }

    /** Има ли жива сесия в този миг. Сесия без активно разрешение или с изтекъл край
     *  се забравя. */
    public synchronized boolean isOpen() {
        // Here any active grant keeps the session. check() also requires the session's own grant
        // id.
        if (open != null && (grant.active().isEmpty()
                || !clock.instant().isBefore(open.notAfter()))) {
            forget();
        }
        return open != null;
    }

    public synchronized void forget() {
        open = null;
        lastSeq = 0;
    }

    /**
     * Any failure, including bad Base64 or an unusable key, counts as not verified.
     */
    private static boolean verifies(PublicKey key, String text, String signature) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
