/*
 * Once seven days have passed since an update was committed, prunes old versions and deletes
 * leftover staging folders and partial downloads whose version is not newer than the running one.
 * run checks the due time and whether the layout is packaged, hands pruning to OldVersions, then
 * sweeps the overlay root and the downloads folder by file-name pattern and returns what it
 * removed.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.OldVersions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Cleanup {

    public static final Duration AFTER = Duration.ofDays(7L);

    private static final Pattern PREPARING = Pattern.compile("(.+)\\.preparing");

    private static final Pattern PART = Pattern.compile("(.+)\\.zip\\.part");

    public record Result(OldVersions.Result versions, List<Path> leftovers) {}

    private Cleanup() {}

    public static boolean due(Instant committedAt, Instant now) {
        // Due at exactly seven days: a commit at 10:00 on one day is due from 10:00 seven days
        // later. A null commit time is never due.
        return committedAt != null && !now.isBefore(committedAt.plus(AFTER));
    }

    public static Optional<Result> run(AppLayout layout, Path logWatchDir,
                                       Path downloadsDir,
                                       Instant committedAt, Instant now) {
        if (!due(committedAt, now) || !layout.packaged())
            return Optional.empty();

        OldVersions.Result versions =
            OldVersions.prune(layout, logWatchDir, downloadsDir);

        String current = layout.version();
        List<Path> leftovers = new ArrayList<>();
        leftovers(layout.overlayRoot(), PREPARING, current, leftovers);
        leftovers(downloadsDir, PART, current, leftovers);

        return Optional.of(new Result(versions, leftovers));
    }

    private static void leftovers(Path root, Pattern naming, String current,
                                  List<Path> removed) {
        if (root == null || !Files.isDirectory(root)) return;
        List<Path> children;
        try (Stream<Path> list = Files.list(root)) {
            children = list.toList();
        } catch (IOException e) {
            return;
        }
        for (Path p : children) {
            Matcher m = naming.matcher(p.getFileName().toString());
            if (!m.matches()) continue;
            // Group 1 is the version, so "2.4.0.preparing" and "2.4.0.zip.part" both give "2.4.0".
            // Anything newer than the current version is kept.
            if (AppLayout.compare(m.group(1), current) > 0) continue;
            try {
                deleteTree(p);
                // Only fully deleted paths are reported. A partly deleted tree throws and is left
                // out of the list.
                removed.add(p);
            } catch (IOException ignored) {
            }
        }
    }

    public static void deleteTree(Path target) throws IOException {
        if (target == null || !Files.exists(target)) return;
        IOException first = null;
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse path order deletes children before their folders. Every entry is tried, and
            // the first failure is rethrown at the end.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    if (first == null) first = e;
                }
            }
        }
        if (first != null) throw first;
    }
}
