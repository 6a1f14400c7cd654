package bg.market.launcher.agent;

import bg.market.launcher.agent.update.ReleaseManifest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A check of a locally chosen seed zip: its signed manifest beside it, the version and hash it names, the paths
 * inside it and the installer's files it must carry.
 */
public final class SeedCheck {

    /** What the installer puts on the disk, and without which a seed cannot start the programs. */
    static final List<String> NEEDED = List.of(
            "start.properties", "launcher.jar", "launcher-core.jar", "service-host.jar", "desktop-app.jar",
            "version.txt", "bin/CTRL36Service.exe", "bin/CTRL36Setup.exe",
            "runtime/bin/java.exe", "runtime/bin/javaw.exe", "pgsql/bin/pg_ctl.exe",
            "pgsql/bin/vcruntime140.dll", "pgsql/bin/vcruntime140_1.dll", "pgsql/bin/msvcp140.dll");

    private SeedCheck() {
    }

    /**
     * The check itself. Empty when the zip rests beside its signed manifest, comes from a trusted key, is the file
     * the manifest names, carries a manifest that fits this stub (minStub), no path in it is unsafe and the
     * installer's files are all in it - otherwise one line per thing wrong.
     *
     * @throws IOException when the zip itself cannot be read
     */
    public static List<String> problems(String version, Path zip, List<String> keys) throws IOException {
        List<String> problems = new ArrayList<>();
        // The sidecar names are the full zip path with a suffix, so seed.zip needs
        // seed.zip.manifest.json and seed.zip.manifest.sig in the same folder.
        Path manifest = Path.of(zip + ".manifest.json");
        Path signature = Path.of(zip + ".manifest.sig");
        // Without all three files nothing else can be checked, so this is the only problem
        // reported.
        if (!Files.isRegularFile(zip) || !Files.isRegularFile(manifest) || !Files.isRegularFile(signature)) {
            problems.add("the seed needs " + zip.getFileName() + " with its .manifest.json and .manifest.sig beside it");
            return problems;
        }
        String json = Files.readString(manifest, java.nio.charset.StandardCharsets.UTF_8);
        // Trimmed so a trailing newline in the signature file does not fail the check.
        String sig = Files.readString(signature, java.nio.charset.StandardCharsets.US_ASCII).trim();
        // A bad signature does not stop the check; the later checks still run so every problem is
        // listed at once.
        if (!TrustedKeys.verify(keys, json, sig)) {
            problems.add("the manifest is not signed by a trusted release key");
        }
        ReleaseManifest m = ReleaseManifest.parse(json);
        if (!version.equals(m.version())) {
            problems.add("the manifest is for " + m.version() + ", not for " + version);
        }
        // A manifest without a hash counts as a mismatch; hex case is ignored.
        if (m.sha256() == null || !m.sha256().equalsIgnoreCase(UpdateAgent.sha256(zip))) {
            problems.add("the zip is not the one the manifest names (sha256)");
        }
        // A manifest without minStub counts as 1. Anything above 1 fails, because this installer
        // only speaks start file protocol 1.
        int minStub = Json.MAPPER.readTree(json).path("minStub").asInt(1);
        if (minStub > 1) {
            problems.add("the release needs start file protocol " + minStub + ", the installer carries 1");
        }
        Set<String> names = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Only file names are collected, and they are matched exactly, so a seed whose
                // entries carry a "./" prefix or backslashes misses every needed file.
                if (entry.isDirectory()) {
                    continue;
                }
                String unsafe = VersionTree.unsafe(entry.getName());
                if (unsafe != null) {
                    problems.add(entry.getName() + " - the path " + unsafe);
                }
                names.add(entry.getName());
            }
            for (String needed : NEEDED) {
                if (!names.contains(needed)) {
                    problems.add(needed + " is not in the seed");
                }
            }
            // Only checked when the jar is present, so a missing jar is reported once, by the loop
            // above. The shim must hold Boot and must not also hold the launcher itself.
            if (names.contains("launcher.jar")
                    && (!holds(zipFile, "launcher.jar", "bg/market/boot/Boot.class")
                            || holds(zipFile, "launcher.jar", "bg/market/launcher/Launcher.class"))) {
                problems.add("launcher.jar is not the boot shim");
            }
            if (names.contains("launcher-core.jar") && !holds(zipFile, "launcher-core.jar", "bg/market/launcher/Launcher.class")) {
                problems.add("launcher-core.jar is not the launcher");
            }
            if (names.contains("start.properties")) {
                String start = new String(zipFile.getInputStream(zipFile.getEntry("start.properties")).readAllBytes(),
                        java.nio.charset.StandardCharsets.UTF_8);
                // Each line is stripped before comparing, but "stubProtocol = 1" with spaces
                // around the sign does not count.
                if (!start.lines().map(String::strip).toList().contains("stubProtocol=1")) {
                    problems.add("start.properties does not say stubProtocol=1 (the installer's start file)");
                }
            }
        }
        return problems;
    }

    /** Whether the jar inside the zip holds the given entry. */
    private static boolean holds(ZipFile zip, String jar, String entry) throws IOException {
        // The caller must have seen the jar in the zip first. The inner jar is read as a stream,
        // entry by entry, up to the first match.
        try (java.io.InputStream in = zip.getInputStream(zip.getEntry(jar));
                java.util.zip.ZipInputStream inner = new java.util.zip.ZipInputStream(in)) {
            ZipEntry e;
            while ((e = inner.getNextEntry()) != null) {
                if (e.getName().equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }
}
