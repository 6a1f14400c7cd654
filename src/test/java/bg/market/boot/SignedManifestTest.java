/*
 * Tests signature checks and the signed manifest with a fresh Ed25519 key pair for each test
 * instance. The first test shows that Signatures.verify answers false, not an exception, for any
 * change to the text, key or signature. The second writes a manifest and its signature into a temp
 * folder and reads them back through SignedManifest.read. It then checks files against the
 * manifest, breaks the signature and finally removes the manifest.
 */
package bg.market.boot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SignedManifestTest {

    private final KeyPair pair = keyPair();
    /**
     * The trusted list holds the public key's X.509 encoding in Base64.
     */
    private final List<String> keys = List.of(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

    @Test
    void signatureHoldsOnlyForTheExactTextAndAKnownKey() throws Exception {
        String document = "{\"version\":\"2.6.10\"}";
        String signature = sign(document);
        assertTrue(Signatures.verify(keys, document, signature));
        // One trailing space is enough to fail, so the text is compared byte for byte.
        assertFalse(Signatures.verify(keys, document + " ", signature));
        // A key generated here on the spot is not the one that signed.
        assertFalse(Signatures.verify(List.of(Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded())),
                document, signature));
        // An unparseable signature, an unparseable key and a null text all give false rather than
        // throwing.
        assertFalse(Signatures.verify(keys, document, "not base64!"));
        assertFalse(Signatures.verify(List.of("garbage"), document, signature));
        assertFalse(Signatures.verify(keys, null, signature));
    }

    @Test
    void manifestVerifiesAndChecksEachFile(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/a.jar"), "jar");
        Files.writeString(dir.resolve("extra.txt"), "extra");
        String sha = Signatures.sha256(dir.resolve("lib/a.jar"));
        // The manifest names the file with a backslash and an upper-case hash. The expected map
        // below shows that read turns these into a forward-slash key and the hash in the form
        // sha256 returns.
        String text = "{\"version\":\"2.6.10\",\"files\":[{\"path\":\"lib\\\\a.jar\",\"sha256\":\""
                + sha.toUpperCase(Locale.ROOT) + "\",\"size\":3}]}";
        Files.writeString(dir.resolve("manifest.json"), text);
        Files.writeString(dir.resolve("manifest.sig"), sign(text));

        SignedManifest manifest = SignedManifest.read(dir, keys);
        assertEquals("2.6.10", manifest.version());
        assertEquals(Map.of("lib/a.jar", new SignedManifest.Entry(sha, 3)), manifest.files());
        assertNull(manifest.check(dir, "lib/a.jar"));
        assertNotNull(manifest.problemWith(dir, "extra.txt"));

        // The size stays three bytes while the content differs, so only the hash can catch the
        // change. The problem reported is a content one, not unreadability.
        Files.writeString(dir.resolve("lib/a.jar"), "JAR");
        SignedManifest.Problem changed = manifest.check(dir, "lib/a.jar");
        assertFalse(changed.unreadable());

        // A bad signature and a missing manifest are damage, not a moment's unreadability.
        Files.writeString(dir.resolve("manifest.json"), text.replace("2.6.10", "2.6.11"));
        IOException forged = assertThrows(IOException.class, () -> SignedManifest.read(dir, keys));
        assertFalse(forged instanceof SignedManifest.UnreadableException);
        assertThrows(IOException.class, () -> SignedManifest.read(dir, List.of()));
        Files.delete(dir.resolve("manifest.json"));
        IOException missing = assertThrows(IOException.class, () -> SignedManifest.read(dir, keys));
        assertFalse(missing instanceof SignedManifest.UnreadableException);
    }

    private String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
