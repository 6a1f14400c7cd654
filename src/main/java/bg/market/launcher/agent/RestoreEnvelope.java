/*
 * Opens a restore envelope addressed to this phone. The sender's ephemeral X25519 public key is
 * combined with this phone's private key, and the shared secret goes through HKDF-SHA256 together
 * with the install id and CONTEXT to give a 32-byte AES-GCM key. The authenticated data binds
 * CONTEXT, the install id and this phone's public key. privateKey, publicKey and publicBytes
 * convert between raw 32-byte little-endian keys and JCA key objects, and digits derives a
 * six-digit check number from a key and an install id. open reports every unreadable, unauthentic
 * or malformed envelope as Invalid, and returns a code only if BackupCrypto.keyFromCode accepts
 * its format.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Пликът за възстановяване: ефемерен X25519 ключ, обща тайна, HKDF-SHA256
 * и AES-256-GCM. Отваря се само с частния ключ на получателя.
 */
final class RestoreEnvelope {

    /** Контекстът за HKDF, за хеша на цифрите и за AAD. */
    static final byte[] CONTEXT = "ctrl36-restore-v1".getBytes(StandardCharsets.US_ASCII);

    /** Най-големият приет плик в байтове. */
    static final int MAX_BYTES = 4096;

    /** Най-много знаци за името на магазина в плика. */
    private static final int MAX_SHOP_CHARS = 200;

    /** Отвореният плик; toString не показва кода. */
    record Opened(String code, String shop) {
        /**
         * The record's default toString would print the code, so it is replaced and the shop is
         * left out as well.
         */
        @Override public String toString() {
            return "Opened[code=***]";
        }
    }

    /** Плик, който не може да се отвори или е с грешно съдържание. */
    static final class Invalid extends Exception {
        Invalid(String reason) { super(reason); }
    }

    private RestoreEnvelope() {}

    /** Частен X25519 ключ от суровите му байтове. */
    static PrivateKey privateKey(byte[] raw) {
        try {
            return KeyFactory.getInstance("XDH")
                    .generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, raw));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Публичен X25519 ключ от 32 байта в little-endian ред. */
    static PublicKey publicKey(byte[] raw) {
        if (raw.length != 32) {
            throw new IllegalArgumentException("X25519: публичният ключ е 32 байта");
        }
        // BigInteger очаква big-endian: обръщаме байтовете и чистим най-старшия бит.
        byte[] big = new byte[32];
        for (int n = 0; n < 32; n++) big[n] = raw[31 - n];
        // The top bit of the last little-endian byte is not part of the u-coordinate; after the
        // reversal it sits in big[0] and is cleared so that BigInteger reads only the coordinate.
        big[0] &= 0x7f;
        try {
            return KeyFactory.getInstance("XDH")
                    .generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, big)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Публичният ключ като 32 байта в little-endian ред. */
    static byte[] publicBytes(PublicKey key) {
        byte[] big = ((XECPublicKey) key).getU().toByteArray();
        byte[] out = new byte[32];
        // toByteArray can return 33 bytes with a leading sign byte, or fewer than 32 bytes.
        // Reading from its end keeps only the lowest 32 bytes, so a u that fits in 31 bytes leaves
        // out[31] as zero.
        for (int n = 0; n < big.length && n < 32; n++) out[n] = big[big.length - 1 - n];
        return out;
    }

    /** Шест цифри за сверяване, от първите 32 бита на SHA-256. */
    static String digits(byte[] key, byte[] installId) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(CONTEXT);
            sha.update(key);
            sha.update(installId);
            byte[] hash = sha.digest();
            // The first four hash bytes form an unsigned big-endian number from 0 to 2^32-1, so a
            // long cannot overflow. For example, bytes 00 0F 42 40 give 1,000,000, and 1,000,000 %
            // 1,000,000 prints as "000000".
            long number = ((hash[0] & 0xFFL) << 24) | ((hash[1] & 0xFFL) << 16)
                    | ((hash[2] & 0xFFL) << 8) | (hash[3] & 0xFFL);
            return String.format("%06d", number % 1_000_000L);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Отваря плика с частния ключ на този телефон. */
    static Opened open(PrivateKey kPrivate, byte[] kPublic, byte[] installId, String envelope)
            throws Invalid {
        // Null is rejected together with oversize input, and the limit counts UTF-8 bytes rather
        // than characters.
        if (envelope == null || envelope.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new Invalid("плик над 4096 байта");
        }
        try {
            JsonNode node = Json.MAPPER.readTree(envelope);
            // Only an integer 1 is accepted; a string "1" fails isInt.
            if (node == null || !node.path("v").isInt() || node.path("v").asInt() != 1) {
                throw new Invalid("плик от друга версия");
            }
            // A missing field decodes to an empty array and then fails the length check, while bad
            // Base64 throws IllegalArgumentException and ends in the generic catch.
            byte[] ephemeral = Base64.getUrlDecoder().decode(node.path("e").asText(""));
            byte[] nonce     = Base64.getUrlDecoder().decode(node.path("nonce").asText(""));
            byte[] ct        = Base64.getUrlDecoder().decode(node.path("ct").asText(""));
            // 16 bytes is the minimum because the 128-bit GCM tag alone takes that much.
            if (ephemeral.length != 32 || nonce.length != 12 || ct.length < 16) {
                throw new Invalid("плик с неточни полета");
            }
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(kPrivate);
            agreement.doPhase(publicKey(ephemeral), true);
            byte[] key = Hkdf.sha256(installId, agreement.generateSecret(), CONTEXT, 32);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // The AAD must match the sender's byte for byte, so an envelope made for another
            // install id or public key fails the tag check.
            cipher.updateAAD(concat(CONTEXT, installId, kPublic));
            // A wrong key, a wrong AAD or a changed ciphertext all end here as
            // AEADBadTagException.
            byte[] plain = cipher.doFinal(ct);
            JsonNode text = Json.MAPPER.readTree(new String(plain, StandardCharsets.UTF_8));
            if (text == null || !text.path("v").isInt() || text.path("v").asInt() != 1) {
                throw new Invalid("текст от друга версия");
            }
            String code = text.path("code").isTextual() ? text.path("code").asText() : "";
            try {
                // Само проверка на формата на кода.
                BackupCrypto.keyFromCode(code);
            } catch (IOException | RuntimeException bad) {
                throw new Invalid("кодът не е с формата на код за възстановяване");
            }
            String shop = text.path("shop").isTextual() ? text.path("shop").asText() : "";
            // The shop name is cut to MAX_SHOP_CHARS characters instead of being refused.
            return new Opened(code, shop.length() > MAX_SHOP_CHARS
                    ? shop.substring(0, MAX_SHOP_CHARS) : shop);
        } catch (Invalid deep) {
            // Invalid from the inner checks is rethrown with its own reason, so the generic catch
            // below does not replace it.
            throw deep;
        } catch (AEADBadTagException bad) {
            throw new Invalid("плик, който не се отваря");
        } catch (IOException | GeneralSecurityException | RuntimeException other) {
            throw new Invalid("плик, който не се чете");
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
