/*
 * Builds a release's file image in a version folder, reusing local files where it can. plan
 * filters the manifest, then lists local candidates for each file: the hash-named cache, files
 * that other roots' own manifests list under the same sha256, and the same relative path in each
 * root. fetch verifies those candidates and downloads the rest into the cache once per hash.
 * layOut or fill then places every file, linking where allowed, and rechecks it, and forget
 * finally drops the cache copies. The roots supplier is read afresh by plan and mayLink.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.UpdateAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class FilesFetch {

    public static final String CACHE = "files";

    private final Supplier<List<Path>> roots;
    /**
     * Downloaded files are stored here named by their sha256, so one download serves every path
     * with that hash.
     */
    private final Path cache;
    private final UpdateDownloader downloader;
    private final Request request;

    /**
     * Filters normalized manifest paths: UpdateAgent::unpacks by default, everything for
     * wholeTree.
     */
    private final Predicate<String> takes;

    @FunctionalInterface
    public interface Request {
        UpdateDownloader.Request of(ReleaseManifest manifest, String sha256,
                                    long size, Path target);
    }

    /**
     * Thrown when the manifest cannot describe the image or the server refuses a file.
     */
    public static final class Unavailable extends IOException {
        public Unavailable(String message) { super(message); }
    }

    public FilesFetch(Supplier<List<Path>> roots, Path cache,
                      UpdateDownloader downloader, Request request) {
        this(roots, cache, downloader, request, UpdateAgent::unpacks);
    }

    private FilesFetch(Supplier<List<Path>> roots, Path cache,
                       UpdateDownloader downloader, Request request,
                       Predicate<String> takes) {
        this.roots = roots;
        this.cache = cache;
        this.downloader = downloader;
        this.request = request;
        this.takes = takes;
    }

    public static FilesFetch wholeTree(Supplier<List<Path>> roots, Path cache,
                                       UpdateDownloader downloader,
                                       Request request) {
        // Takes every manifest entry, not only those UpdateAgent::unpacks accepts.
        return new FilesFetch(roots, cache, downloader, request, path -> true);
    }

    static Map<String, ReleaseManifest.FileEntry>
            image(ReleaseManifest manifest) throws Unavailable {
        return image(manifest, UpdateAgent::unpacks);
    }

    static Map<String, ReleaseManifest.FileEntry> image(
            ReleaseManifest manifest, Predicate<String> takes)
            throws Unavailable {
        Map<String, ReleaseManifest.FileEntry> out = new LinkedHashMap<>();
        for (var en : manifest.files().entrySet()) {
            // Backslashes become slashes, so "lib\app.jar" is filtered and keyed as "lib/app.jar".
            String path = en.getKey().replace('\\', '/');
            if (!takes.test(path)) continue;
            var e = en.getValue();
            // Every kept entry needs a 64-character lowercase hex sha256 and a non-negative size.
            // One bad entry fails the whole image.
            if (e.sha256() == null || !e.sha256().matches("[0-9a-f]{64}")
                    || e.size() < 0) {
                throw new Unavailable("the manifest lists " + path
                        + " without a sha256 and a size");
            }
            out.put(path, e);
        }
        // A filter that keeps nothing makes the image unavailable.
        if (out.isEmpty()) {
            throw new Unavailable("the manifest lists no files of the image");
        }
        return out;
    }

    public Plan plan(ReleaseManifest manifest) throws Unavailable {
        Map<String, ReleaseManifest.FileEntry> wanted =
                image(manifest, takes);

        Map<String, List<Path>> bySha = new LinkedHashMap<>();
        List<Path> folders = new ArrayList<>();
        // Each existing root is kept for same-path lookups, and its own manifest is indexed.
        for (Path root : roots.get()) {
            if (root == null || !Files.isDirectory(root)) continue;
            folders.add(root);
            indexOwnManifest(root, bySha);
        }

        Map<String, List<Path>> candidates = new LinkedHashMap<>();
        for (var e : wanted.entrySet()) {
            ReleaseManifest.FileEntry fe = e.getValue();
            List<Path> here = new ArrayList<>();

            Path cached = cache.resolve(fe.sha256());
            // Candidates are ordered cache first, then indexed copies, then same-path files. Only
            // sizes are checked here; hashes are checked in fetch.
            if (sized(cached, fe.size())) here.add(cached);

            for (Path file : bySha.getOrDefault(fe.sha256(), List.of())) {
                if (sized(file, fe.size()) && !here.contains(file))
                    here.add(file);
            }
            for (Path folder : folders) {
                Path same = folder.resolve(e.getKey()).normalize();
                // Keeps a manifest path containing .. from reaching outside the root.
                if (same.startsWith(folder.normalize())
                        && sized(same, fe.size()) && !here.contains(same))
                    here.add(same);
            }
            // Every wanted path gets a list, which may be empty.
            candidates.put(e.getKey(), List.copyOf(here));
        }
        return new Plan(manifest.version(), wanted, candidates);
    }

    private static void indexOwnManifest(Path root,
                                         Map<String, List<Path>> bySha) {
        Path manifest = root.resolve("manifest.json");
        // A root without a readable, parseable manifest is still searched by relative path in
        // plan.
        if (!Files.isRegularFile(manifest)) return;
        try {
            ReleaseManifest own = ReleaseManifest.parse(
                    Files.readString(manifest, StandardCharsets.UTF_8));
            own.files().forEach((path, entry) -> {
                Path file = root.resolve(path).normalize();
                // Entries are indexed by their declared hash, and nothing is hashed until fetch.
                if (file.startsWith(root.normalize())) {
                    bySha.computeIfAbsent(entry.sha256(),
                            k -> new ArrayList<>()).add(file);
                }
            });
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public Map<String, Path> fetch(ReleaseManifest manifest, Plan plan)
            throws IOException {
        Map<String, Path> sources = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();

        for (var e : plan.wanted().entrySet()) {
            Path found = null;
            for (Path candidate : plan.candidates()
                    .getOrDefault(e.getKey(), List.of())) {
                // The first candidate whose size and sha256 both match wins. Hashes compare
                // case-insensitively.
                if (matches(candidate, e.getValue())) {
                    found = candidate;
                    break;
                }
            }
            if (found != null) sources.put(e.getKey(), found);
            else missing.add(e.getKey());
        }

        Set<String> counted = new HashSet<>();
        long overall = 0;
        for (String path : missing) {
            ReleaseManifest.FileEntry e = plan.wanted().get(path);
            // The progress total counts each distinct hash once, so two paths sharing a 10 MB file
            // plus one 5 MB file give 15 MB.
            if (counted.add(e.sha256())) overall += e.size();
        }

        // Created even when nothing is missing.
        Files.createDirectories(cache);
        Set<String> fetched = new HashSet<>();
        long done = 0;
        for (String path : missing) {
            ReleaseManifest.FileEntry e = plan.wanted().get(path);
            Path target = cache.resolve(e.sha256());
            // A path whose hash was already fetched reuses that cache file without another
            // download.
            if (fetched.add(e.sha256())) {
                try {
                    downloader.download(
                            request.of(manifest, e.sha256(), e.size(), target),
                            done, overall);
                } catch (UpdateDownloader.Refused refused) {
                    // Only a refusal becomes Unavailable; other download errors propagate
                    // unchanged.
                    throw new Unavailable("the vendor's server gives no file "
                            + e.sha256() + " of " + manifest.version()
                            + " (" + refused.status() + ")");
                }
                // Downloaded data is not hashed here; lay checks it after placing.
                done += e.size();
            }
            sources.put(path, target);
        }
        return sources;
    }

    public static void fill(ReleaseManifest manifest,
                            Map<String, Path> sources, Path into)
            throws IOException {
        // Uses the default filter regardless of any instance, and always copies, never links.
        lay(image(manifest), sources, into, source -> false);
    }

    public int layOut(ReleaseManifest manifest, Map<String, Path> sources,
                      Path into) throws IOException {
        // Returns how many files ended up as hard links.
        return lay(image(manifest, takes), sources, into, this::mayLink);
    }

    private static int lay(Map<String, ReleaseManifest.FileEntry> files,
                           Map<String, Path> sources, Path into,
                           Predicate<Path> mayLink) throws IOException {
        // Paths are resolved against the absolute, normalized folder, and any path leading outside
        // it is refused.
        Path root = into.toAbsolutePath().normalize();
        int linked = 0;
        for (var e : files.entrySet()) {
            Path source = sources.get(e.getKey());
            if (source == null) {
                // Every image file must have a source, as fetch provides.
                throw new IOException(e.getKey() + " has no source");
            }
            Path target = root.resolve(e.getKey()).normalize();
            if (!target.startsWith(root)) {
                throw new IOException(e.getKey()
                        + " is outside the version folder");
            }
            Files.createDirectories(target.getParent());
            // Sources that may not be linked are copied. linkOrCopy may still copy when linking
            // fails.
            if (!mayLink.test(source)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else if (FileLinks.linkOrCopy(source, target)) {
                linked++;
            }
            // Every placed file is rehashed. A linked file shares its source's data, so a change
            // to the source shows up here too.
            if (!matches(target, e.getValue())) {
                throw new IOException(e.getKey()
                        + " changed while it was copied - prepared again later");
            }
        }
        return linked;
    }

    /**
     * Deletes only sources inside the cache. Files in other roots are left alone, and delete
     * errors are ignored.
     */
    public void forget(Map<String, Path> sources) {
        for (Path source : sources.values()) {
            if (source.toAbsolutePath().normalize()
                    .startsWith(cache.toAbsolutePath().normalize())) {
                try {
                    Files.deleteIfExists(source);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Cache files and files under a root that has its own manifest.json may be linked; anything
     * else is copied.
     */
    boolean mayLink(Path source) {
        Path file = source.toAbsolutePath().normalize();
        if (file.startsWith(cache.toAbsolutePath().normalize())) return true;
        for (Path root : roots.get()) {
            if (root == null
                    || !Files.isRegularFile(root.resolve("manifest.json")))
                continue;
            if (file.startsWith(root.toAbsolutePath().normalize())) return true;
        }
        return false;
    }

    public static UpdatePreparer.Source source(ReleaseManifest manifest,
                                               Map<String, Path> sources) {
        return new UpdatePreparer.Source() {
            // Accepts any requested version without checking it.
            @Override
            public void check(String requested, ReleaseManifest self) {
            }

            @Override
            public void fill(Path into) throws IOException {
                FilesFetch.fill(manifest, sources, into);
            }
        };
    }

    /**
     * True only for a regular file of exactly that size. An I/O error counts as no match.
     */
    private static boolean sized(Path file, long size) {
        try {
            return Files.isRegularFile(file) && Files.size(file) == size;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean matches(Path file, ReleaseManifest.FileEntry e) {
        try {
            // Size is tested first, so files of the wrong size are never hashed.
            return sized(file, e.size())
                    && UpdateAgent.sha256(file).equalsIgnoreCase(e.sha256());
        } catch (IOException ex) {
            return false;
        }
    }

    public record Plan(String version,
                       Map<String, ReleaseManifest.FileEntry> wanted,
                       Map<String, List<Path>> candidates) {

        /**
         * Bytes still to download: the entries with no candidate, counting each distinct hash
         * once. A path with any candidate counts as present, even though fetch may later reject
         * that candidate by hash.
         */
        public long missingBytes() {
            Set<String> seen = new HashSet<>();
            long bytes = 0;
            for (var f : wanted.entrySet()) {
                if (!candidates.getOrDefault(f.getKey(), List.of()).isEmpty())
                    continue;
                if (seen.add(f.getValue().sha256())) {
                    bytes += f.getValue().size();
                }
            }
            return bytes;
        }
    }
}
