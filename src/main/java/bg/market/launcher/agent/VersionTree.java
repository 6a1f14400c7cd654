package bg.market.launcher.agent;

import bg.market.boot.SignedManifest;
import bg.market.boot.Versions;
import bg.market.launcher.agent.update.Cleanup;
import bg.market.launcher.agent.update.FilesFetch;
import bg.market.launcher.agent.update.ReleaseManifest;
import bg.market.launcher.agent.update.UpdatePreparer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The version tree. Layout: app/&lt;version&gt;/ with the pointer files current.txt and
 * previous.txt:
 *
 * <pre>
 * data/app/&lt;version&gt;/{..., manifest.json, manifest.sig, start.properties}
 * data/app/current.txt, previous.txt
 * </pre>
 *
 * A version is laid out only if its manifest signature verifies against the trusted keys.
 * Its files are placed in a temporary folder, checked against the signed file list
 * ({@link OverlayCheck}) and only then moved into place. The manifest and signature are
 * stored next to the files, so an installed version can be checked later without the network.
 */
public final class VersionTree {

    public static final String FOLDER = "app";
    public static final String CURRENT = "current.txt";
    public static final String PREVIOUS = "previous.txt";
    public static final String START = "start.properties";

    /** The suffix of a folder a prepare is still filling. */
    static final String PREPARING = ".preparing";

    /** The suffix of a prepared folder waiting for the switch. */
    static final String READY = ".ready";

    /** Where a prepared version landed. */
    public record Result(String version, Path dir, boolean alreadyLaid, int linked) {
    }

    private final Path root;
    private final Supplier<List<String>> keys;

    public VersionTree(Path root, Supplier<List<String>> keys) {
        this.root = root;
        this.keys = keys;
    }

    public static VersionTree under(Path dataRoot) {
        return new VersionTree(dataRoot.resolve(FOLDER), TrustedKeys::release);
    }

    public Path root() {
        return root;
    }

    public Path dir(String version) {
        return root.resolve(version);
    }

    /** Lays out a version from the files fetched through {@code files}. */
    public Result prepare(String version, String manifestText, String signature, FilesFetch files)
            throws IOException {
        return lay(version, manifestText, signature, (m, temp) -> {
            FilesFetch.Plan plan = files.plan(m);
            Map<String, Path> sources = files.fetch(m, plan);
            int linked = files.layOut(m, sources, temp);
            return new Filled(linked, () -> files.forget(sources));
        });
    }

    /** Lays out a version from a zip package; entries not in the signed list are skipped. */
    public Result prepareFromZip(String version, String manifestText, String signature, Path zip)
            throws IOException {
        return lay(version, manifestText, signature, (m, temp) -> {
            Map<String, ReleaseManifest.FileEntry> listed = tree(m);
            try (var in = new ZipInputStream(Files.newInputStream(zip))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // An unsafe name refuses the whole package even if it is not listed, because
                    // this check comes before the listing check.
                    String unsafe = unsafe(entry.getName());
                    if (unsafe != null) {
                        throw new UpdatePreparer.Refused("Пакетът на версия " + version
                                + " съдържа „" + entry.getName() + "“ - пътят " + unsafe + ".");
                    }
                    if (!listed.containsKey(entry.getName())) {
                        continue;
                    }
                    Path target = temp.resolve(entry.getName()).normalize();
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry. A duplicate entry name overwrites the earlier
                    // copy, and the check afterwards decides.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return new Filled(0, () -> {
            });
        });
    }

    /** What a filler put into the folder, and what to run once the folder is in place. */
    private record Filled(int linked, Runnable after) {
    }

    @FunctionalInterface
    private interface Filler {
        Filled fill(ReleaseManifest manifest, Path temp) throws IOException;
    }

    /**
     * The shared outline of both prepares: verify the signature first, vet the file tree,
     * fill a temporary folder, store the manifest pair, re-check, move into place — and
     * only then run {@code filler.after}.
     */
    private Result lay(String version, String manifestText, String signature, Filler filler)
            throws IOException {
        if (!Versions.isPlain(version)) {
            throw new UpdatePreparer.Refused("„" + version + "“ не е номер на версия.");
        }
        // The signature is verified before the manifest is parsed, so unsigned text is never
        // parsed. A missing signature is refused outright.
        if (signature == null || !TrustedKeys.verify(keys.get(), manifestText, signature)) {
            throw new UpdatePreparer.Refused("Версия " + version
                    + " не е подписана от доставчика - не се подрежда.");
        }
        ReleaseManifest m = ReleaseManifest.parse(manifestText);
        // The signed manifest must name this same version, so a validly signed manifest cannot be
        // laid out under another version's name.
        if (!version.equals(m.version())) {
            throw new UpdatePreparer.Refused("Подписаният manifest е за версия "
                    + m.version() + ", не за " + version + ".");
        }
        // Called only for its checks: bad paths, hashes or an empty list are refused before any
        // folder is touched.
        tree(m);
        // A sealed folder is returned as already laid, with 0 linked.
        if (sealed(version)) {
            // A sealed version folder is kept as it is.
            return new Result(version, dir(version), true, 0);
        }
        // A prepared folder for this version that still passes the check is reused.
        Path dir = ready(version);
        if (Files.isDirectory(dir)) {
            OverlayCheck.Finding there = check(dir, version);
            if (there.ok()) {
                return new Result(version, dir, true, 0);
            }
            // An unreadable check aborts with a plain IOException so the caller can retry later. A
            // plain mismatch falls through and the folder is rebuilt.
            if (there.unreadable()) {
                throw new IOException("Версия " + version
                        + " не може да се провери сега (" + there.problem() + ") - по-късно.");
            }
        }
        Path temp = root.resolve(version + PREPARING);
        // Clears a folder left by an interrupted prepare, so nothing stale joins the new files.
        Cleanup.deleteTree(temp);
        Files.createDirectories(temp);
        Filled filled = filler.fill(m, temp);
        // The manifest pair is written after filling and before the check, because the check reads
        // the signed manifest from the folder itself. unsafe refuses these two names, so no filler
        // can have placed files under them.
        Files.writeString(temp.resolve("manifest.json"),
                manifestText, StandardCharsets.UTF_8);
        Files.writeString(temp.resolve("manifest.sig"),
                signature.strip(), StandardCharsets.US_ASCII);

        // The filled folder is checked against the signed list before it replaces anything.
        OverlayCheck.Finding finding = check(temp, version);
        if (!finding.ok()) {
            Cleanup.deleteTree(temp);
            if (finding.unreadable()) {
                throw new IOException("Версия " + version
                        + " не може да се провери сега (" + finding.problem() + ") - по-късно.");
            }
            throw new UpdatePreparer.Refused("Версия " + version
                    + " не съвпада с подписания си списък на файловете: " + finding.problem());
        }
        // Between the delete and the move no ready folder exists. Both paths are under root, so
        // the atomic move stays in one directory.
        Cleanup.deleteTree(dir);
        Files.move(temp, dir, StandardCopyOption.ATOMIC_MOVE);
        // after runs only once the folder is in place. If filling, the check or the move fails, it
        // never runs, and fetched sources are not forgotten.
        filled.after().run();
        return new Result(version, dir, false, filled.linked());
    }

    /** Re-verify an installed version against its signed file list — no network. */
    public OverlayCheck.Finding check(String version) {
        return check(dir(version), version);
    }

    /** Where a prepared folder for {@code version} waits for the switch. */
    public Path ready(String version) {
        return root.resolve(version + READY);
    }

    /**
     * A version is sealed when its folder holds a manifest but a probe file cannot be
     * created in it because access is denied.
     */
    public boolean sealed(String version) {
        Path dir = dir(version);
        if (!Versions.isPlain(version) || !Files.isRegularFile(dir.resolve("manifest.json"))) {
            return false;
        }
        // The pid in the probe name keeps two processes from probing with the same file. Any
        // failure other than access denied, including a leftover probe, counts as not sealed.
        Path probe = dir.resolve(".seal-probe-" + ProcessHandle.current().pid());
        try {
            Files.createFile(probe);
            Files.deleteIfExists(probe);
            return false;
        } catch (AccessDeniedException denied) {
            return true;
        } catch (IOException ambiguous) {
            return false;
        }
    }

    /**
     * Runs {@link OverlayCheck}, then makes sure every listed path is a safe path inside the
     * folder and exists there as a regular file.
     */
    OverlayCheck.Finding check(Path dir, String version) {
        OverlayCheck.Finding finding = OverlayCheck.check(dir, version, keys.get());
        if (!finding.ok()) {
            return finding;
        }
        try {
            for (String listed : SignedManifest.read(dir, keys.get()).files().keySet()) {
                // Listed paths are vetted again because a folder on disk may hold a manifest that
                // was never passed through tree.
                if (unsafe(listed) != null) {
                    return new OverlayCheck.Finding(
                            "the manifest lists " + listed + " - not a path inside the folder", false);
                }
                if (!Files.isRegularFile(dir.resolve(listed))) {
                    return new OverlayCheck.Finding(listed + " is missing", false);
                }
            }
        } catch (SignedManifest.UnreadableException unreadable) {
            // Unreadable means retry later; any other IOException is treated as a mismatch.
            return new OverlayCheck.Finding(unreadable.getMessage(), true);
        } catch (IOException unreadable) {
            return new OverlayCheck.Finding(unreadable.getMessage(), false);
        }
        return finding;
    }

    /** Every version folder on disk that holds a manifest, newest first. */
    public List<Path> versionFolders() {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return out;
        }
        try (var dirs = Files.list(root)) {
            dirs.filter(Files::isDirectory)
                    .filter(d -> Versions.isPlain(d.getFileName().toString()))
                    .filter(d -> Files.isRegularFile(d.resolve("manifest.json")))
                    .sorted((a, b) -> AppLayout.compare(
                            b.getFileName().toString(), a.getFileName().toString()))
                    .forEach(out::add);
        } catch (IOException | RuntimeException unreadable) {
            // an unreadable root yields what was collected so far
        }
        return out;
    }

    public Optional<String> current() {
        return pointer(CURRENT);
    }

    public Optional<String> previous() {
        return pointer(PREVIOUS);
    }

    /** Points current at {@code version}; the old current, if different, becomes previous. */
    public void switchTo(String version) throws IOException {
        if (!Versions.isPlain(version) || !Files.isRegularFile(dir(version).resolve("manifest.json"))) {
            throw new IOException("Версия " + version + " не е подредена в " + root + ".");
        }
        Optional<String> now = current();
        // previous is rewritten only when the version changes, so switching to the current version
        // twice keeps previous intact. It is written before current.
        if (now.isPresent() && !now.get().equals(version)) {
            AppLayout.writeAtomically(root.resolve(PREVIOUS), now.get() + "\n");
        }
        AppLayout.writeAtomically(root.resolve(CURRENT), version + "\n");
    }

    private Optional<String> pointer(String name) {
        try {
            Path file = root.resolve(name);
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            // A BOM and surrounding whitespace are dropped. Content that is not a plain version
            // counts as no pointer.
            String value = Files.readString(file, StandardCharsets.UTF_8).replace("\uFEFF", "").strip();
            return Versions.isPlain(value) ? Optional.of(value) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * The version folder's start.properties as key=value pairs; blank lines, {@code #}
     * comments and lines without a key are skipped.
     */
    public java.util.Map<String, String> start(String version) throws IOException {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        for (String line : Files.readAllLines(dir(version).resolve(START), StandardCharsets.UTF_8)) {
            String text = line.replace("\uFEFF", "").strip();
            int eq = text.indexOf('=');
            // eq <= 0 skips lines without '=' and lines starting with it, so "=x" is skipped and "
            // a = b " gives a -> b. A repeated key keeps its first position but takes the last
            // value.
            if (text.isEmpty() || text.startsWith("#") || eq <= 0) {
                continue;
            }
            out.put(text.substring(0, eq).strip(), text.substring(eq + 1).strip());
        }
        return out;
    }

    /**
     * The manifest's file list, vetted: every path must be safe and every file must have a
     * sha256 and a size; an empty list is refused, since nothing could be verified.
     */
    public static Map<String, ReleaseManifest.FileEntry> tree(ReleaseManifest m) throws UpdatePreparer.Refused {
        Map<String, ReleaseManifest.FileEntry> out = new LinkedHashMap<>();
        for (Map.Entry<String, ReleaseManifest.FileEntry> f : m.files().entrySet()) {
            String path = f.getKey();
            String unsafe = unsafe(path);
            if (unsafe != null) {
                throw new UpdatePreparer.Refused("Версия " + m.version()
                        + " не се подрежда: пътят „" + path + "“ в манифеста " + unsafe + ".");
            }
            ReleaseManifest.FileEntry e = f.getValue();
            // The hash must be exactly 64 lowercase hex characters. A size of 0 is allowed.
            if (e.sha256() == null || !e.sha256().matches("[0-9a-f]{64}") || e.size() < 0) {
                throw new UpdatePreparer.Refused("Версия " + m.version()
                        + " не се подрежда: " + path + " е без sha256 и размер.");
            }
            out.put(path, e);
        }
        // An empty list is refused because the later check would then have nothing to compare.
        if (out.isEmpty()) {
            throw new UpdatePreparer.Refused("Версия " + m.version()
                    + " не изброява файловете си - не може да се провери.");
        }
        return out;
    }

    /**
     * Why {@code path} is not a safe relative path inside the version folder, or {@code null}
     * when it is. Backslashes, colons, NUL, absolute paths, empty, "." and ".." parts and the
     * names of the manifest pair are all refused.
     */
    static String unsafe(String path) {
        if (path == null || path.isEmpty()) {
            return "е празен";
        }
        // A colon covers drive letters such as "C:"; a backslash would act as a separator on
        // Windows.
        if (path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf('\0') >= 0) {
            return "съдържа \\, : или нулев знак";
        }
        if (path.startsWith("/")) {
            return "е абсолютен";
        }
        // The -1 keeps trailing empty parts, so "a/" and "a//b" are caught. Without it, "a/" would
        // split to just ["a"].
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return "излиза извън папката на версията или има празна част";
            }
        }
        // Only the top-level names are refused; "sub/manifest.json" passes.
        if (path.equals("manifest.json") || path.equals("manifest.sig")) {
            return "е името на самия манифест";
        }
        return null;
    }

}
