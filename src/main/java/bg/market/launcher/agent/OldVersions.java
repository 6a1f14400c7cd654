package bg.market.launcher.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Removes an update the next one has replaced - its folder in the overlay and its leftovers
 * elsewhere (the host cache, the plan files and the downloads).
 *
 * <p>What is kept: the version the updater is now, the version the supervisor can turn
 * back to ({@code current-previous.txt}), the versions the parts use, the pointed ones
 * ({@code core.txt}, {@code core-previous.txt}), the version of a running service host and
 * the download that is ready to be unpacked. Everything else with a version older than the
 * current one goes.
 *
 * <p>When something cannot be removed - a program still holds the file or the folder -
 * it is left and tried again at the next start. Nothing is touched when the updater is not
 * running from the overlay.
 */
public final class OldVersions {

    /**
     * A version is two or more dot-separated number groups with an optional suffix, such as "1.4"
     * or "2.10.3-rc1". A name like "lib" or "7" never matches, so goes() never removes it.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+(-[0-9A-Za-z._]+)?");
    /** The plan file is called service-host-&lt;version&gt;.plan. */
    private static final Pattern PLAN = Pattern.compile("service-host-(.+)\\.plan");
    /** The downloaded zip of a version and its manifest files. */
    private static final Pattern DOWNLOAD = Pattern.compile("(.+?)\\.(zip|manifest\\.json|manifest\\.sig)");

    /**
     * How it went.
     *
     * @param deleted   the files and folders removed
     * @param leftInUse what is still there because something holds it - the next start will try again
     * @param kept      the versions that were kept
     */
    public record Result(List<Path> deleted, List<Path> leftInUse, Set<String> kept) {

        /** A message only when something was removed or left. */
        public Optional<String> summary() {
            // Returns nothing when the run neither removed nor left anything, so a quiet start
            // produces no message.
            if (deleted.isEmpty() && leftInUse.isEmpty()) return Optional.empty();
            return Optional.of("Old versions: " + deleted.size() + " removed"
                    + (leftInUse.isEmpty() ? "" : ", " + leftInUse.size() + " still in use (next time)")
                    + "; kept " + String.join(", ", kept) + ".");
        }
    }

    private OldVersions() {}

    public static Result prune(AppLayout layout, Path logDir, Path downloads) {
        List<Path> deleted = new ArrayList<>();
        List<Path> leftInUse = new ArrayList<>();
        // Checked before anything is read, so a run outside the overlay never builds the keep set
        // or lists a folder.
        if (!layout.packaged()) {
            // Not running from the overlay: nothing here is ours to remove.
            return new Result(deleted, leftInUse, Set.of());
        }
        String current = layout.version();
        // The keep set is built once, before the first deletion, so every pass below compares
        // against the same versions.
        Set<String> keep = keep(layout, logDir, downloads);
        Path overlay = layout.overlayRoot();
        for (Path dir : children(overlay)) {
            String name = dir.getFileName().toString();
            if (!Files.isDirectory(dir) || !goes(name, current, keep)) continue;
            // The stamp goes only when the whole folder went. A half-emptied folder keeps its
            // stamp until a later start finishes it.
            if (deleteTree(dir, deleted, leftInUse)) {
                // The trust stamp of the folder is of no use without the folder.
                deleteFile(overlay.resolve("verified-" + name + ".txt"), deleted, leftInUse);
            }
        }
        Path cache = logDir.resolve("host-cache");
        for (Path dir : children(cache)) {
            String name = dir.getFileName().toString();
            if (!Files.isDirectory(dir)) continue;
            // Legacy copies (a folder named lib or one with a .jar-stamp) go whatever their version.
            boolean legacy = name.equals("lib") || Files.exists(dir.resolve(".jar-stamp"));
            // Legacy copies skip the version test, so they go even when their name is not a
            // version.
            if (legacy || goes(name, current, keep)) deleteTree(dir, deleted, leftInUse);
        }
        for (Path file : children(logDir)) {
            Matcher plan = PLAN.matcher(file.getFileName().toString());
            // Group 1 is the version: "service-host-1.2.3.plan" gives "1.2.3".
            if (plan.matches() && Files.isRegularFile(file) && goes(plan.group(1), current, keep)) {
                deleteFile(file, deleted, leftInUse);
            }
        }
        for (Path file : children(downloads)) {
            // Group 1 is the version: "1.2.3.zip", "1.2.3.manifest.json" and "1.2.3.manifest.sig"
            // all give "1.2.3".
            Matcher download = DOWNLOAD.matcher(file.getFileName().toString());
            if (download.matches() && Files.isRegularFile(file) && goes(download.group(1), current, keep)) {
                deleteFile(file, deleted, leftInUse);
            }
        }
        return new Result(deleted, leftInUse, keep);
    }

    /**
     * The versions that are not touched.
     */
    static Set<String> keep(AppLayout layout, Path logDir, Path downloads) {
        // Insertion order makes the summary list the current version first, and a version named
        // twice appears once.
        Set<String> keep = new LinkedHashSet<>();
        String installed = layout.installedVersion();
        // A pointed version counts only when it is newer than the installed one.
        Predicate<String> followed = version -> AppLayout.compare(version, installed) > 0;
        keep.add(layout.version());
        // The previous one is what the supervisor turns back to; lacking it, the installation.
        keep.add(layout.pointed("current-previous.txt").filter(followed).orElse(installed));
        // The versions the parts use.
        for (AppLayout.Part part : AppLayout.Part.values()) layout.name(part).ifPresent(keep::add);
        layout.pointed("core.txt").filter(followed).ifPresent(keep::add);
        layout.pointed("core-previous.txt").filter(followed).ifPresent(keep::add);
        // A core version passed in through the system properties.
        if (Boolean.getBoolean("launcher.core.overlay")) {
            // Boolean.getBoolean is true only when the property reads "true", ignoring case. A
            // blank version adds nothing.
            Optional.ofNullable(System.getProperty("launcher.core.version")).filter(v -> !v.isBlank()).ifPresent(keep::add);
        }
        // The version of a service host that is still running.
        runningHostVersion(logDir).ifPresent(keep::add);
        // The downloaded update that is ready to be unpacked.
        read(downloads.resolve("ready.txt")).ifPresent(keep::add);
        return keep;
    }

    /** Is this a version that is not kept and older than the current one? */
    static boolean goes(String version, String current, Set<String> keep) {
        // All three conditions must hold. A name that is not a version, a kept one, or one equal
        // to or newer than the current is never removed.
        return VERSION.matcher(version).matches()
                && !keep.contains(version)
                && AppLayout.compare(version, current) < 0;
    }

    /** The version recorded in the host's pid file, if there is one. */
    private static Optional<String> runningHostVersion(Path logDir) {
        // A missing pid file, or one without a non-empty version, keeps nothing extra.
        Path pid = logDir.resolve("host.pid");
        if (!Files.isRegularFile(pid)) return Optional.empty();
        Properties values = new Properties();
        try (BufferedReader in = Files.newBufferedReader(pid, StandardCharsets.ISO_8859_1)) {
            values.load(in);
            return Optional.ofNullable(values.getProperty("version")).map(String::trim).filter(v -> !v.isEmpty());
        } catch (IOException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private static Optional<String> read(Path file) {
        try {
            // A leading byte-order mark and surrounding whitespace are dropped. A file that is
            // empty after that counts as absent.
            return Files.isRegularFile(file)
                    ? Optional.of(Files.readString(file, StandardCharsets.UTF_8).replace("\ufeff", "").strip())
                    .filter(v -> !v.isEmpty()) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static List<Path> children(Path dir) {
        // A null, missing or unlistable folder gives an empty list, so that pass removes nothing.
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Empties a folder deepest first and registers it: a fully emptied one as deleted, otherwise in
     * the left list - it will be emptied again at the next start. A locked file is kept and does
     * not stop the rest.
     */
    private static boolean deleteTree(Path dir, List<Path> deleted, List<Path> leftInUse) {
        // The version file goes first, so a half-deleted folder no longer names a version.
        try {
            // If this fails, the walk below still tries the file again.
            Files.deleteIfExists(dir.resolve("version.txt"));
        } catch (IOException e) {
            // An orphaned version file is not worth holding the deletion back for.
        }
        boolean all = true;
        try (Stream<Path> walk = Files.walk(dir)) {
            // A path sorts before the paths inside it, so the reversed order removes the contents
            // before their folder. A folder that is not yet empty fails to delete and clears
            // "all".
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // One failure does not stop the rest; the remaining files are still removed.
                    all = false;
                }
            }
        } catch (IOException e) {
            // A walk that fails partway leaves the folder for the next start.
            all = false;
        }
        (all ? deleted : leftInUse).add(dir);
        return all;
    }

    private static void deleteFile(Path file, List<Path> deleted, List<Path> leftInUse) {
        try {
            // A file that is already gone counts neither as deleted nor as left.
            if (Files.deleteIfExists(file)) deleted.add(file);
        } catch (IOException e) {
            leftInUse.add(file);
        }
    }
}
