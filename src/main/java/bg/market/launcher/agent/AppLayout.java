package bg.market.launcher.agent;

import bg.market.boot.Versions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the managed app lives per part, and which version of each wins.
 *
 * <pre>
 * appRoot/                           the installed version (fallback)
 * overlayRoot/
 *     &lt;version&gt;/                   one folder per delivered version
 *     current.txt                    the services part's pointer
 *     current-previous.txt           the services version used before
 *     desktop.txt / core.txt         the other parts' pointers
 *     core-previous.txt              the core version used before
 *     refused-&lt;version&gt;.txt         marks a version that is bypassed
 * </pre>
 */
public final class AppLayout {
    public static final String DEV_VERSION = "0.1.0-dev";

    public static final String SERVICES_POINTER = "current.txt";
    public static final String SERVICES_PREVIOUS = "current-previous.txt";
    public static final String DESKTOP_POINTER = "desktop.txt";
    public static final String CORE_POINTER = "core.txt";
    public static final String CORE_PREVIOUS = "core-previous.txt";

    /** Which moving part of the managed app - each has its own pointer. */
    public enum Part {
        /** service-host and the services it hosts. */
        SERVICES(SERVICES_POINTER),
        /** the desktop app. */
        DESKTOP(DESKTOP_POINTER),
        /** the launcher core. */
        CORE(CORE_POINTER);

        private final String pointer;
        Part(String pointer) {
            this.pointer = pointer;
        }
        public String pointer() {
            return pointer;
        }
    }

    private final Path appRoot;
    private final Path overlayRoot;
    /** When false, no overlay is ever used. */
    private final boolean packaged;

    public AppLayout(Path appRoot, Path overlayRoot, boolean packaged) {
        this.appRoot = appRoot;
        this.overlayRoot = overlayRoot;
        this.packaged = packaged;
    }

    public boolean packaged() {
        return packaged;
    }

    public Path appRoot() {
        return appRoot;
    }

    public Path overlayRoot() {
        return overlayRoot;
    }

    /** The services part's overlay; empty means the installed version. */
    public Optional<Path> current() {
        return dir(Part.SERVICES);
    }

    /** This part's overlay in force: pointed to, inside the overlay root, having a
        {@code version.txt}, not refused or skipped, and newer than the installed
        version. Empty means the installed version. */
    public Optional<Path> dir(Part part) {
        // An unpackaged layout always runs the installed version.
        if (!packaged) {
            return Optional.empty();
        }
        // Only the services part, and the desktop when it borrows the services pointer, fall back
        // to the previous version. A refused desktop or core version with its own pointer gives
        // the installed one.
        Optional<String> named = pointed(part.pointer());
        // Without a pointer of its own the desktop follows the services pointer.
        boolean followsServices = part == Part.SERVICES;
        if (named.isEmpty() && part == Part.DESKTOP) {
            named = pointed(SERVICES_POINTER);
            followsServices = true;
        }
        Optional<Path> found = named.flatMap(this::usable);
        // A refused services version falls back to the previous one.
        if (found.isEmpty() && followsServices && named.isPresent() && isRefused(named.get())) {
            // Only a refused marker leads here. A version skipped for this start, missing its
            // folder or not newer gives the installed version instead. A previous pointer naming
            // the refused version is ignored, and the previous version must itself pass every
            // check.
            String refused = named.get();
            Optional<String> previous = pointed(SERVICES_PREVIOUS)
                    .filter(v -> !v.equals(refused));
            return previous.flatMap(this::usable);
        }
        return found;
    }

    private boolean isRefused(String version) {
        return Files.exists(overlayRoot.resolve(refusedMarker(version)));
    }

    public Optional<String> pointed(String pointerFile) {
        Path pointer = overlayRoot.resolve(pointerFile);
        try {
            if (!Files.isRegularFile(pointer)) {
                return Optional.empty();
            }
            // The byte-order mark and surrounding whitespace are removed, so a pointer saved with
            // either still names its folder. A blank or unreadable pointer counts as none.
            String name = Files.readString(pointer, StandardCharsets.UTF_8).replace("\uFEFF", "").strip();
            return name.isEmpty() ? Optional.empty() : Optional.of(name);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private Optional<Path> usable(String version) {
        // Normalising first lets a name like "../x" resolve outside the root and be rejected by
        // the check below.
        Path dir = overlayRoot.resolve(version).normalize();
        // A pointer must stay inside the overlay root.
        if (!dir.startsWith(overlayRoot.normalize())
                || !Files.exists(dir.resolve("version.txt"))) {
            return Optional.empty();
        }
        // The checks use the normalised folder name, so "a/../1.2.0" is judged as "1.2.0".
        if (Files.exists(overlayRoot.resolve(refusedMarker(dir.getFileName().toString())))
                || skippedNow.contains(dir.getFileName().toString())) {
            return Optional.empty();
        }
        // An overlay not newer than the installed version is ignored.
        String installed = read(appRoot.resolve("version.txt"));
        // The folder name is compared, not the overlay's own version.txt. An equal version is
        // ignored too, and without an installed version.txt any overlay passes.
        if (installed != null
                && compare(dir.getFileName().toString(), installed) <= 0) {
            return Optional.empty();
        }
        return Optional.of(dir);
    }

    /** The jar of service {@code name}: from the overlay, or the installed one. */
    public Path serviceJar(String name, Path installed) {
        // The fallback is per file. An overlay without this jar still serves the others, and this
        // one comes from the installation.
        return current()
                .map(d -> d.resolve("services").resolve(name + ".jar"))
                .filter(Files::exists)
                .orElse(installed);
    }

    /** The config repository shipped with the services overlay, if any. */
    public Optional<Path> configRepo() {
        return current()
                .map(d -> d.resolve("config-repo"))
                .filter(Files::isDirectory);
    }

    public Path serviceHostJar(Path installed) {
        return current()
                .map(d -> d.resolve("service-host.jar"))
                .filter(Files::exists)
                .orElse(installed);
    }

    public Path desktopJar(Path installed) {
        return dir(Part.DESKTOP)
                .map(d -> d.resolve("desktop-app.jar"))
                .filter(Files::exists)
                .orElse(installed);
    }

    public Path launcherCoreJar(Path installed) {
        return dir(Part.CORE)
                .map(d -> d.resolve("launcher-core.jar"))
                .filter(Files::exists)
                .orElse(installed);
    }

    public String version() {
        // If version.txt vanished since the check, read gives null, map yields empty and the
        // installed version is reported.
        return current()
                .map(d -> read(d.resolve("version.txt")))
                .orElseGet(this::installedVersion);
    }

    public String desktopVersion() {
        return dir(Part.DESKTOP)
                .map(d -> read(d.resolve("version.txt")))
                .orElseGet(this::installedVersion);
    }

    public String coreVersion() {
        return dir(Part.CORE)
                .map(d -> read(d.resolve("version.txt")))
                .orElseGet(this::installedVersion);
    }

    public String installedVersion() {
        String v = read(appRoot.resolve("version.txt"));
        // Without an installed version.txt the layout reports DEV_VERSION.
        return v == null ? DEV_VERSION : v;
    }

    /** Points both the services and the desktop at this version. */
    public void use(String version) throws IOException {
        useServices(version);
        useDesktop(version);
    }

    /** Points the services at this version. The version in use before, if
        different, is remembered as the previous one. */
    public void useServices(String version) throws IOException {
        // before is the overlay in force, not the raw pointer. If the pointer names an unusable
        // version, before is empty and the previous pointer is deleted. Pointing again at the same
        // version keeps the old previous one.
        Optional<String> before = currentName();
        if (!before.equals(Optional.ofNullable(version))) {
            // The previous pointer goes first, so a failure here leaves the services pointer as it
            // was.
            point(SERVICES_PREVIOUS, before.orElse(null));
        }
        point(SERVICES_POINTER, version);
    }

    /** Points the desktop at this version; no previous version is kept. */
    public void useDesktop(String version) throws IOException {
        // A null version deletes the pointer, after which the desktop follows the services pointer
        // again.
        point(DESKTOP_POINTER, version);
    }

    /**
     * Points the core at this version. The previous pointer gets the core that
     * is running now, as told by the {@code launcher.core.*} system properties,
     * or else the version the core pointer named before.
     */
    public void useCore(String version) throws IOException {
        useCore(version,
                System.getProperty("launcher.core.version"),
                System.getProperty("launcher.core.overlay"));
    }

    void useCore(String version, String runningVersion, String runningOverlay) throws IOException {
        // Only "true", in any case, means the running core came from an overlay. A running
        // installed core clears the previous pointer, and re-pointing at the running version
        // leaves it unchanged.
        if (runningVersion != null && !runningVersion.isBlank() && runningOverlay != null) {
            if (!Boolean.parseBoolean(runningOverlay)) {
                point(CORE_PREVIOUS, null);
            } else if (!runningVersion.equals(version)) {
                point(CORE_PREVIOUS, runningVersion);
            }
        } else {
            // Without both properties the old core pointer is used, even if it named an unusable
            // version.
            Optional<String> before = pointed(CORE_POINTER);
            if (before.isPresent() && !before.get().equals(version)) {
                point(CORE_PREVIOUS, before.get());
            }
        }
        point(CORE_POINTER, version);
    }

    public Optional<String> currentName() {
        return current().map(d -> d.getFileName().toString());
    }

    /** The folder name of this part's overlay in force. */
    public Optional<String> name(Part part) {
        return dir(part).map(d -> d.getFileName().toString());
    }

    /** File name of the marker for a refused version. */
    public static String refusedMarker(String version) {
        // The version goes into the name as given.
        return "refused-" + version + ".txt";
    }

    /** Versions bypassed until this process ends. */
    private final Set<String> skippedNow =
            ConcurrentHashMap.newKeySet();

    /**
     * Held in memory only, so the version is usable again after a restart. No refused marker is
     * written, so the previous-version fallback does not apply.
     */
    public void skipForThisStart(String version) {
        skippedNow.add(version);
    }

    /**
     * Marks a version as refused, with the time and reason. The version's
     * folder itself is left in place.
     */
    public void refuse(String version, String reason) throws IOException {
        Files.createDirectories(overlayRoot);
        // Only the file's existence counts when choosing a version; the time and reason are for
        // reading.
        writeAtomically(overlayRoot.resolve(refusedMarker(version)),
                Instant.now() + " " + reason + "\n");
    }

    private void point(String pointerFile, String version) throws IOException {
        Files.createDirectories(overlayRoot);
        Path pointer = overlayRoot.resolve(pointerFile);
        if (version == null) {
            // A null version deletes the pointer, retried like a write.
            deleteWithRetry(pointer);
        } else {
            writeAtomically(pointer, version);
        }
    }

    /**
     * Writes the text to a temp file next to the target, forces it to disk and
     * moves it into place atomically.
     */
    public static void writeAtomically(Path target, String text) throws IOException {
        // The process id in the temp name keeps two processes writing the same target from sharing
        // a temp file.
        Path temp = target.resolveSibling(
                target.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
        try (var channel = FileChannel.open(temp,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            while (bytes.hasRemaining()) {
                channel.write(bytes);
            }
            // Forced before the move so the file that replaces the target already has its content
            // on disk.
            channel.force(true);
        }
        // Retried: another process may briefly hold the target.
        FileSystemException last = null;
        // Only FileSystemException is retried: 15 attempts with pauses of 25, 50, ... up to 250
        // ms, about 2.6 s in all. After that the temp file is removed and the last error thrown.
        for (int attempt = 0; attempt < 15; attempt++) {
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (FileSystemException sharingViolation) {
                last = sharingViolation;
                pause(attempt);
            }
        }
        Files.deleteIfExists(temp);
        throw last;
    }

    private static void deleteWithRetry(Path file) throws IOException {
        FileSystemException last = null;
        // Same retry schedule as writeAtomically; a file that is already gone counts as success.
        for (int attempt = 0; attempt < 15; attempt++) {
            try {
                Files.deleteIfExists(file);
                return;
            } catch (FileSystemException sharingViolation) {
                last = sharingViolation;
                pause(attempt);
            }
        }
        throw last;
    }

    private static void pause(int attempt) {
        try {
            // Growing pause, at most 250 ms.
            Thread.sleep(Math.min(250L, 25L * (attempt + 1)));
        } catch (InterruptedException e) {
            // The restored flag makes later sleeps throw at once, so the remaining attempts run
            // without pauses.
            Thread.currentThread().interrupt();
        }
    }

    private static String read(Path file) {
        try {
            return Files.exists(file)
                    ? Files.readString(file, StandardCharsets.UTF_8).replace("\uFEFF", "").trim()
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Version order as defined by {@link Versions}. */
    public static int compare(String a, String b) {
        return Versions.compare(a, b);
    }
}
