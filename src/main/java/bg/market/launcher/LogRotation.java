package bg.market.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the launcher's and the services' log files from growing without bound.
 *
 * The launcher opens every service log in append mode - so a service in a restart loop, or simply a long run of chatty
 * lines, keeps growing it. Rotation happens when a process is started, never while a log is being written.
 */
final class LogRotation {

    /** The size at which {@code <service>.log} is rotated away: 20 MiB. */
    static final long DEFAULT_MAX_BYTES = 20L * 1024 * 1024;

    /** How many rotated generations ({@code .log.1} … {@code .log.3}) are kept behind the live file. */
    static final int DEFAULT_KEEP = 3;

    private LogRotation() {}

    /** Rotates {@code log} when it has reached the limit. A file that does not exist is simply not rotated. */
    static void rotateIfLarge(Path log) {
        rotateIfLarge(log, DEFAULT_MAX_BYTES, DEFAULT_KEEP);
    }

    /**
     * Moves {@code log} to {@code log.1} when it has reached {@code maxBytes}. Everything already at {@code .keep} and older
     * is dropped, so the directory holds at most {@code keep + 1} files per service forever.
     *
     * Rotation must never stop the thing it is protecting: a log directory that cannot be cleaned up is a reason to keep the
     * old file, not to fail the start of a service. Every filesystem error is logged and swallowed.
     */
    static void rotateIfLarge(Path log, long maxBytes, int keep) {
        try {
            // With the default limit, rotation begins at exactly 20,971,520 bytes.
            if (!Files.isRegularFile(log) || Files.size(log) < maxBytes) return;
            // With keep 3, .log.3 is deleted, .2 moves to .3, .1 to .2, and the live file to .1.
            Files.deleteIfExists(numbered(log, keep));
            // Moving from the highest number down means no generation is overwritten before it has
            // moved.
            for (int i = keep - 1; i >= 1; i--) {
                Path from = numbered(log, i);
                if (Files.exists(from))
                    Files.move(from, numbered(log, i + 1), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(log, numbered(log, 1), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            System.out.println("[launcher] cannot rotate " + log + ": " + e.getMessage());
        }
    }

    private static Path numbered(Path log, int n) {
        return log.resolveSibling(log.getFileName() + "." + n);
    }
}
