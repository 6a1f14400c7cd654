/*
 * Builds seed zips in a temp folder, each with a signed manifest beside it, and checks the list
 * SeedCheck.problems returns for a version, a zip and the trusted release keys. seed() writes the
 * entries first, then hashes the finished zip into a manifest naming version 2.0.0 and signs it
 * with Ed25519. One good seed and three broken ones each yield no problem or exactly one expected
 * problem.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SeedCheckTest {

    @TempDir
    Path dir;

    @Test
    void aSeedZipIsCheckedAgainstItsSignedManifest() throws Exception {
        KeyPair release = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The trusted keys are standard base64 of each public key's encoded form.
        List<String> keys = List.of(Base64.getEncoder().encodeToString(release.getPublic().getEncoded()));
        Path good = seed("good.zip", release, SeedCheck.NEEDED);
        assertEquals(List.of(), SeedCheck.problems("2.0.0", good, keys));
        // The same seed checked for 2.1.0 fails only on the version.
        assertEquals(List.of("the manifest is for 2.0.0, not for 2.1.0"), SeedCheck.problems("2.1.0", good, keys));

        // All needed entries but pg_ctl.exe, so exactly that one is reported.
        Path missing = seed("missing.zip", release,
                SeedCheck.NEEDED.stream().filter(n -> !n.equals("pgsql/bin/pg_ctl.exe")).toList());
        assertEquals(List.of("pgsql/bin/pg_ctl.exe is not in the seed"), SeedCheck.problems("2.0.0", missing, keys));

        // A correctly built seed signed by a key outside the trusted list.
        Path stranger = seed("stranger.zip", KeyPairGenerator.getInstance("Ed25519").generateKeyPair(), SeedCheck.NEEDED);
        assertEquals(List.of("the manifest is not signed by a trusted release key"),
                SeedCheck.problems("2.0.0", stranger, keys));
    }

    private Path seed(String name, KeyPair signer, List<String> entries) throws Exception {
        Path zip = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                switch (entry) {
                    // The two jars must hold these class entries and start.properties must set
                    // stubProtocol; every other entry holds just its own name as content.
                    case "launcher.jar" -> out.write(jarWith("bg/market/boot/Boot.class"));
                    case "launcher-core.jar" -> out.write(jarWith("bg/market/launcher/Launcher.class"));
                    case "start.properties" -> out.write("stubProtocol=1\n".getBytes(StandardCharsets.UTF_8));
                    default -> out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        // Hash and size are taken after the zip stream has closed, so they cover the finished
        // file.
        String manifest = "{\"version\":\"2.0.0\",\"sha256\":\"" + UpdateAgent.sha256(zip) + "\",\"size\":" + Files.size(zip) + "}";
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(signer.getPrivate());
        signature.update(manifest.getBytes(StandardCharsets.UTF_8));
        // Manifest and signature sit next to the zip as name.manifest.json and name.manifest.sig;
        // the signature is standard base64 plus a newline.
        Files.writeString(Path.of(zip + ".manifest.json"), manifest);
        Files.writeString(Path.of(zip + ".manifest.sig"), Base64.getEncoder().encodeToString(signature.sign()) + "\n");
        return zip;
    }

    private static byte[] jarWith(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream jar = new ZipOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }
}
