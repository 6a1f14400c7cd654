/*
 * Checks Ed25519 signatures and computes SHA-256 digests of files, as stateless static helpers.
 * verify tries each key in turn over the UTF-8 bytes of the text. It turns every decoding or
 * crypto failure into false, so callers only ever see yes or no. sha256 streams a file through a
 * digest and returns lowercase hex, the form SignedManifest compares against.
 */
package bg.market.boot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/** Ed25519 signatures over exact texts, and the SHA-256 of files. */
public final class Signatures {
    private Signatures() {
    }

    /**
     * True when any of the keys (base64 X.509 Ed25519 public keys) verifies the base64 signature
     * over the exact UTF-8 text of the document. Null or malformed input gives false, never a throw.
     */
    public static boolean verify(List<String> keys, String document, String signatureBase64) {
        if (keys == null || document == null || signatureBase64 == null) {
            return false;
        }
        byte[] signature;
        try {
            // Decoded once, outside the key loop; surrounding whitespace such as a trailing
            // newline in a .sig file is stripped first, and invalid Base64 ends in false.
            signature = Base64.getDecoder().decode(signatureBase64.strip());
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        // The exact bytes are signed, with no normalising of line endings or whitespace, so any
        // change to the text makes every key fail.
        byte[] text = document.getBytes(StandardCharsets.UTF_8);
        for (String key : keys) {
            try {
                // A key that is not Base64 or not an X.509 Ed25519 key throws here and is skipped
                // by the catch below.
                PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key.strip())));
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(publicKey);
                verifier.update(text);
                // The first key that verifies wins; an empty key list falls through to false.
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (Exception unusable) {
                // A key or signature that cannot be used verifies nothing; the next key is tried.
            }
        }
        return false;
    }

    /** The SHA-256 of the file, as lowercase hex. */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is turned into an unchecked
            // exception rather than burdening callers.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            // Read in 64 KiB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
