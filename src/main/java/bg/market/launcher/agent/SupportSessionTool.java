/*
 * Issues a support-session document for one installation and one grant. It generates a fresh
 * Ed25519 session key pair and a random session id, then builds a JSON document whose kind matches
 * SupportSession.KIND. It signs the exact UTF-8 text of that document with the support private
 * key, which is read from a PEM file. session.json gets the document string with its Base64
 * signature, session-key.pk8 gets the Base64 PKCS#8 private session key, and the session id is
 * returned.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;

/** Издава документ за сесия за помощ: session.json с документа, подписан с ключа за помощ,
 *  и session-key.pk8 с частния ключ на сесията, с който се подписват кадрите. */
public final class SupportSessionTool {

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    private SupportSessionTool() {}

    public static String write(String installationId, String grantId, int hours,
                               Path supportPrivatePem, Path outDir, Instant now) throws Exception {
        if (installationId == null || installationId.isBlank()
                || grantId == null || grantId.isBlank()) {
            throw new IllegalArgumentException(
                    "Нужни са инсталацията и номерът на „Позволи помощ“ (grantId) от таблото.");
        }
        // A session lasts from 1 to 24 hours; 0 or 25 is refused before any key is generated.
        if (hours < 1 || hours > 24) {
            throw new IllegalArgumentException("Сесията е от 1 до 24 часа.");
        }
        KeyPair session = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Nine random bytes give 18 hex digits, so an id is "s-" followed by 18 hex characters.
        byte[] id = new byte[9];
        RANDOM.nextBytes(id);
        String sessionId = "s-" + HexFormat.of().formatHex(id);
        // Truncating to whole seconds keeps the timestamps free of fractions: with hours = 3 and a
        // time of 10:15:42.7Z, notAfter becomes 13:15:42Z.
        Instant issued = now.truncatedTo(java.time.temporal.ChronoUnit.SECONDS);

        ObjectNode doc = Json.MAPPER.createObjectNode();
        doc.put("kind", "support-session");
        doc.put("installationId", installationId.strip());
        doc.put("grantId", grantId.strip());
        doc.put("sessionId", sessionId);
        doc.put("sessionKey", Base64.getEncoder().encodeToString(session.getPublic().getEncoded()));
        doc.put("issuedAt", issued.toString());
        doc.put("notAfter", issued.plus(Duration.ofHours(hours)).toString());
        // The signature covers this exact string, and it is stored as a string field so its bytes
        // stay unchanged.
        String document = Json.MAPPER.writeValueAsString(doc);

        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(privateKey(supportPrivatePem));
        signature.update(document.getBytes(StandardCharsets.UTF_8));

        ObjectNode out = Json.MAPPER.createObjectNode();
        out.put("document", document);
        out.put("signature", Base64.getEncoder().encodeToString(signature.sign()));

        // The directory is created if missing, and existing files in it are overwritten.
        Files.createDirectories(outDir);
        Files.writeString(outDir.resolve("session.json"),
                Json.MAPPER.writeValueAsString(out), StandardCharsets.UTF_8);
        Files.writeString(outDir.resolve("session-key.pk8"),
                Base64.getEncoder().encodeToString(session.getPrivate().getEncoded()) + "\n",
                StandardCharsets.US_ASCII);
        return sessionId;
    }

    private static PrivateKey privateKey(Path pem) throws Exception {
        // Strips the dash-delimited armour lines and all whitespace, which leaves the Base64
        // PKCS#8 body.
        String text = Files.readString(pem, StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
    }
}
