package bg.market.launcher.agent;

import bg.market.boot.SignedManifest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Checks the updates laid in the overlay against their signed manifests, refusing a damaged
 * one and leaving one that cannot be read now for the next start.
 */
public final class OverlayCheck {

    /** The manifest's own files, which it does not list. */
    private static final Set<String> OWN = Set.of("manifest.json", "manifest.sig");

    private OverlayCheck() {}

    /**
     * The whole tree against its signed manifest; the reason it fails, or {@code null}.
     */
    public static String problem(Path dir, String expectedVersion, List<String> keys) {
        // An unreadable result also returns its reason here, so this cannot tell "try again" from
        // "damaged"; use check() for that.
        Finding finding = check(dir, expectedVersion, keys);
        return finding.problem();
    }

    /**
     * What is there to say about an update, divided into what speaks against it and what only
     * the moment withholds.
     *
     * @param problem    the reason, or {@code null} when there is none
     * @param unreadable true when the answer depends on reading that was not possible -
     *                   then the update is checked again rather than refused as damaged
     */
    public record Finding(String problem, boolean unreadable) {
        static final Finding OK = new Finding(null, false);

        public boolean ok() {
            return problem == null;
        }
    }

    public static Finding check(Path dir, String expectedVersion, List<String> keys) {
        SignedManifest manifest;
        try {
            // Only UnreadableException is marked for another try. Any other read failure of the
            // manifest counts as damage.
            manifest = SignedManifest.read(dir, keys);
        } catch (SignedManifest.UnreadableException e) {
            return new Finding(e.getMessage(), true);
        } catch (IOException e) {
            return new Finding(e.getMessage(), false);
        }
        // The folder name must equal the signed version, so a renamed or copied folder is refused.
        if (!expectedVersion.equals(manifest.version())) {
            return new Finding("the manifest is for version " + manifest.version()
                    + ", not " + expectedVersion, false);
        }
        // An empty list would let any tree pass, so it is refused.
        if (manifest.files().isEmpty()) {
            return new Finding("the manifest lists no files (made by a ReleaseTool from before 01.10.2026), "
                    + "so the version cannot be checked", false);
        }
        // Every file of the tree, each one against its entry.
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // Backslashes become "/", so names match the manifest keys on any platform.
                String relative = dir.relativize(file).toString().replace('\\', '/');
                // Only the manifest files at the root of the tree are skipped; the same names in a
                // subfolder are checked.
                if (OWN.contains(relative)) continue;
                SignedManifest.Problem problem = manifest.check(dir, relative);
                if (problem != null) return new Finding(problem.text(), problem.unreadable());
            }
        } catch (IOException | UncheckedIOException e) {
            // A failure of the reading, not a sign that the update is broken.
            return new Finding("the folder cannot be read: " + e.getMessage(), true);
        }
        // Every listed file that is unpacked must be there.
        for (String listed : manifest.files().keySet()) {
            // Only files for which UpdateAgent.unpacks is true must be present.
            if (!UpdateAgent.unpacks(listed)) continue;
            if (!Files.isRegularFile(dir.resolve(listed))) {
                return new Finding(listed + " is missing", false);
            }
        }
        return Finding.OK;
    }

    /** The pause between two tries of an unreadable check. */
    static long readPauseMillis = 2000L;

    /** How many times an unreadable update is checked within the same start. */
    static final int READ_TRIES = 3;

    /**
     * Checks, at the start of the updater, the overlay folders of every part that were not
     * checked with the same content before.
     *
     * <p>An unreadable check is tried again after a pause, up to {@link #READ_TRIES} times. When
     * it still cannot be read, the update is skipped for this start but not refused. A damaged
     * one is refused.
     */
    public static List<String> atStart(AppLayout layout, List<String> keys) {
        List<String> found = new ArrayList<>();
        if (!layout.packaged()) return found;
        // A folder used by more than one part is checked once.
        Set<Path> dirs = new LinkedHashSet<>();
        for (AppLayout.Part part : AppLayout.Part.values()) {
            layout.dir(part).ifPresent(dirs::add);
        }
        for (Path dir : dirs) {
            String version = dir.getFileName().toString();
            // The stamp is compared before any manifest work; a matching tree is not checked at
            // all.
            if (checkedAlready(layout.overlayRoot(), dir)) continue;   // the check is not free
            Finding finding = check(dir, version, keys);
            // At most READ_TRIES checks. With the defaults that is 3 checks and 2 pauses, about 4
            // seconds of waiting.
            for (int tried = 1; finding.unreadable() && tried < READ_TRIES; tried++) {
                pause();
                finding = check(dir, version, keys);
            }
            String problem = finding.problem();
            if (problem == null) {
                // Only a passing tree is stamped. Skipped and refused ones are checked again at
                // the next start.
                markChecked(layout.overlayRoot(), dir);
                found.add("update " + version + ": every file matches its signed manifest");
                continue;
            }
            if (finding.unreadable()) {
                layout.skipForThisStart(version);
                found.add("update " + version + " could not be checked now - " + problem
                        + "; not used for this start, checked again at the next one (not refused)");
                continue;
            }
            try {
                layout.refuse(version, problem);
            } catch (IOException e) {
                // Not marked means the next start finds it again.
                found.add("update " + version + " could not be marked refused: " + e.getMessage());
            }
            // refusedReports finds this line by " is REFUSED - " and removes this exact suffix.
            // Keep the wording in step with it.
            found.add("update " + version + " is REFUSED - " + problem
                    + "; the previous update or the installed program runs instead");
        }
        return found;
    }

    private static void pause() {
        try {
            Thread.sleep(readPauseMillis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the next try runs without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /** The trust stamp of a checked update, named by its version. */
    static Path stampFile(Path overlayRoot, String version) {
        // OldVersions.prune removes this same "verified-<version>.txt" name together with its
        // folder.
        return overlayRoot.resolve("verified-" + version + ".txt");
    }

    /**
     * Has this folder already passed a check with the same content. The stamp holds a measure of
     * the whole tree (the names, sizes and modification times of all the files), so any change in
     * the tree makes it checked again.
     *
     * <p>Not a protection against someone with access to the disk: such a one can rewrite the
     * stamp as well.
     */
    public static boolean checkedAlready(Path overlayRoot, Path dir) {
        Path stamp = stampFile(overlayRoot, dir.getFileName().toString());
        try {
            // When the tree cannot be measured, the comparison is against "-", which never equals
            // a hex digest, so the folder counts as unchecked.
            return Files.isRegularFile(stamp)
                    && Files.readString(stamp, StandardCharsets.US_ASCII).trim()
                    .equals(listing(dir).orElse("-"));
        } catch (IOException e) {
            return false;
        }
    }

    public static void markChecked(Path overlayRoot, Path dir) {
        // A failed stamp costs only the repeated check at the next start.
        listing(dir).ifPresent(listing -> {
            try {
                // No listing means no stamp is written.
                AppLayout.writeAtomically(stampFile(overlayRoot, dir.getFileName().toString()), listing + "\n");
            } catch (IOException ignored) {
            }
        });
    }

    /** A measure of the whole tree: names, sizes and the times of the modification of all the files, in a fixed order. */
    static Optional<String> listing(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Sorting makes the digest independent of walk order. Each file adds a line like
            // "lib/a.jar|1024|1700000000000\n". The stamp lies beside the folder, not in it, so
            // writing the stamp does not change the listing.
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                digest.update((dir.relativize(file).toString().replace('\\', '/') + "|"
                        + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return Optional.of(HexFormat.of().formatHex(digest.digest()));
        } catch (IOException | UncheckedIOException | NoSuchAlgorithmException e) {
            return Optional.empty();
        }
    }

    /**
     * Turns the refusals among the findings into report lines that name the version the
     * services run at start.
     */
    public static List<String> refusedReports(List<String> found, AppLayout layout) {
        List<String> messages = new ArrayList<>();
        for (String line : found) {
            if (!line.contains(" is REFUSED - ")) continue;
            // The base text comes from the refusal line built in atStart.
            messages.add(line.replace("; the previous update or the installed program runs instead", "")
                    + "; at start the services run version " + layout.version()
                    + (layout.currentName().isPresent() ? " (the previous update)" : " (the installation)"));
        }
        return messages;
    }
}
