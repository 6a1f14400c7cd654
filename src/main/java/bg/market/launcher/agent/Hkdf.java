/*
 * Derives keys with HKDF over HMAC-SHA256. The extract step hashes the input key material under
 * the salt into a pseudorandom key. The expand step chains HMAC blocks keyed by that key until at
 * least length bytes exist, then keeps the first length.
 */
package bg.market.launcher.agent;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

/** HKDF with HMAC-SHA256 (RFC 5869): extract, then expand. */
public final class Hkdf {

    private Hkdf() {
    }

    public static byte[] sha256(byte[] salt, byte[] ikm, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // An absent salt is a string of HashLen zeros.
        mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        // Each block is HMAC(prk, previous block | info | counter), and the first previous block
        // is empty. For example, length 64 takes two 32-byte blocks, and length 40 also takes two
        // but drops the last 24 bytes. A null info is skipped.
        for (int i = 1; out.size() < length; i++) {
            mac.update(block);
            if (info != null) mac.update(info);
            mac.update((byte) i);
            block = mac.doFinal();
            out.write(block, 0, block.length);
        }
        byte[] okm = out.toByteArray();
        return java.util.Arrays.copyOf(okm, length);
    }
}
