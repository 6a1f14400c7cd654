/*
 * Checks that a RestoreSession opens an envelope sealed as a phone would seal it from the
 * session's QR text, and refuses a changed ciphertext or a value that is not a recovery code.
 * seal() parses the QR query, agrees an X25519 secret with the till's key, derives an AES key with
 * HKDF and encrypts code and shop under AES-GCM. Its associated data binds the envelope to that
 * QR.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RestoreEnvelopeTest {

    @Test
    void opensWhatThePhoneSealsAndRefusesATamperedOne() throws Exception {
        String code = BackupCrypto.newRecoveryCode();
        RestoreSession session = RestoreSession.create(Clock.systemUTC());
        // The QR text carries the session's install id and public key; the envelope sealed from it
        // opens to the same code and shop.
        RestoreEnvelope.Opened opened = session.open(seal(session.qrText("http://localhost", "каса"), code, "Магазин"));
        assertEquals(code, opened.code());
        assertEquals("Магазин", opened.shop());

        // A new session for each case, since each one holds its own key pair.
        RestoreSession next = RestoreSession.create(Clock.systemUTC());
        String envelope = seal(next.qrText("http://localhost", "каса"), code, "Магазин");
        // The pattern "ct":" is six characters long, so adding 8 points at the third character of
        // the ciphertext value.
        int at = envelope.indexOf("\"ct\":\"") + 8;
        // Swapping A and B there changes a ciphertext byte, so the GCM tag no longer matches and
        // open throws Invalid.
        String tampered = envelope.substring(0, at) + (envelope.charAt(at) == 'A' ? 'B' : 'A')
                + envelope.substring(at + 1);
        assertThrows(RestoreEnvelope.Invalid.class, () -> next.open(tampered));

        RestoreSession third = RestoreSession.create(Clock.systemUTC());
        // Sealed correctly, but 1234 is not a recovery code, so open refuses it as well.
        String notACode = seal(third.qrText("http://localhost", "каса"), "1234", "Магазин");
        assertThrows(RestoreEnvelope.Invalid.class, () -> third.open(notACode));
    }

    /** Seals the code the way the phone does, from the QR it scanned. */
    private static String seal(String qr, String code, String shop) throws Exception {
        Map<String, String> query = new HashMap<>();
        // Splits the query on & and each pair at its first =; base64url values need no URL
        // decoding.
        for (String pair : qr.substring(qr.indexOf('?') + 1).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Base64.Decoder b64 = Base64.getUrlDecoder();
        // i is the install id and k the till's public key, both base64url.
        byte[] installId = b64.decode(query.get("i"));
        byte[] tillKey = b64.decode(query.get("k"));
        // A one-off X25519 pair on the phone side; agreeing with the till's public key gives the
        // shared secret.
        KeyPair ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(RestoreEnvelope.publicKey(tillKey), true);
        // Install id as salt, shared secret as input, RestoreEnvelope.CONTEXT as info, 32 bytes
        // for AES-256.
        byte[] key = Hkdf.sha256(installId, agreement.generateSecret(), RestoreEnvelope.CONTEXT, 32);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // Associated data is CONTEXT, install id and till key in that order; the till must build
        // the same bytes or the tag fails.
        ByteArrayOutputStream aad = new ByteArrayOutputStream();
        aad.writeBytes(RestoreEnvelope.CONTEXT);
        aad.writeBytes(installId);
        aad.writeBytes(tillKey);
        cipher.updateAAD(aad.toByteArray());
        byte[] ct = cipher.doFinal(Json.MAPPER.writeValueAsBytes(Map.of("v", 1, "code", code, "shop", shop)));
        Base64.Encoder out = Base64.getUrlEncoder().withoutPadding();
        // Version 1, the ephemeral public key as e, the 12-byte nonce and the ciphertext with its
        // tag, all unpadded base64url.
        return Json.MAPPER.writeValueAsString(Map.of("v", 1,
                "e", out.encodeToString(RestoreEnvelope.publicBytes(ephemeral.getPublic())),
                "nonce", out.encodeToString(nonce), "ct", out.encodeToString(ct)));
    }
}
