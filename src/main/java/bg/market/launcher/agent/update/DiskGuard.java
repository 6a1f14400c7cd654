/*
 * Checks, for the download, prepare and apply stages of an update, whether the disk holding a path
 * has enough free space. Each check returns a verdict with the bytes needed and free, plus a
 * DISK_LOW code and a Bulgarian message when space is short. Free space comes from a replaceable
 * probe, and sizeOf measures folders so callers can pass data sizes in. A probe failure reads as
 * -1 free and always fails the check.
 */
package bg.market.launcher.agent.update;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class DiskGuard {

    public static final String DISK_LOW = "DISK_LOW";

    public static final long MB = 1024L * 1024L;

    public static final long GB = 1024L * MB;

    static final long RESERVE = 2 * GB;

    private static final float JOURNAL_FACTOR = 5f;

    public enum Stage { DOWNLOAD, PREPARE, APPLY }

    public record Verdict(Stage stage, boolean ok, long neededBytes,
                          long freeBytes) {

        public String code() {
            return ok ? null : DISK_LOW;
        }

        public String message() {
            if (ok) return null;
            // A negative need only comes from apply when the database size is unknown.
            if (neededBytes < 0) {
                return "Размерът на базата не може да се измери, а без него не се знае "
                        + "колко място е нужно за обновлението. Касата работи с текущата версия.";
            }
            return "Няма достатъчно място на диска за обновлението: нужни "
                    + neededBytes / MB + " MB, свободни "
                    + Math.max(0, freeBytes) / MB
                    + " MB. Касата работи с текущата версия.";
        }
    }

    @FunctionalInterface
    public interface FreeSpace { long usable(Path path) throws IOException; }

    private final Path where;
    private final FreeSpace free;

    public DiskGuard(Path where) {
        this(where, DiskGuard::usableSpace);
    }

    /**
     * Same as the plain constructor, but the default probe is passed through
     * UpdateHooks.freeSpace.
     */
    public static DiskGuard withHooks(Path where) {
        return new DiskGuard(where, UpdateHooks.freeSpace(DiskGuard::usableSpace));
    }

    public DiskGuard(Path where, FreeSpace free) {
        this.where = where;
        this.free = free;
    }

    public Verdict download(long missingBytes) {
        // Double the missing bytes plus a 2 GB reserve, so 300 MB missing needs 600 + 2048 = 2648
        // MB.
        return verdict(Stage.DOWNLOAD, 2 * Math.max(0, missingBytes) + RESERVE);
    }

    public Verdict prepare(long unpackedBytes) {
        // Unpacked size plus 1 GB of headroom. A negative size counts as zero.
        return verdict(Stage.PREPARE, Math.max(0, unpackedBytes) + GB);
    }

    public Verdict apply(long postgresDataBytes) {
        // A data folder that cannot be measured fails the check with need -1 instead of a guessed
        // figure.
        if (postgresDataBytes < 0)
            return new Verdict(Stage.APPLY, false, -1, freeBytes());

        // A fifth of the data folder on top of the reserve, so 10 GB of data needs 2 + 2 = 4 GB.
        long need = RESERVE + postgresDataBytes / (long) JOURNAL_FACTOR;
        return verdict(Stage.APPLY, need);
    }

    public long freeBytes() {
        try {
            return free.usable(where);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private Verdict verdict(Stage stage, long needed) {
        long now = freeBytes();
        // Fails when free space is unknown (-1), so a broken probe never passes.
        return new Verdict(stage, now >= 0 && now >= needed, needed, now);
    }

    public static long sizeOf(Path root) {
        // A missing folder counts as 0 bytes, and -1 means some entry could not be read. Only
        // regular files are summed.
        if (root == null || !Files.exists(root)) return 0;

        long[] total = {0};
        boolean[] failed = {false};

        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file,
                                                 BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) total[0] += attrs.size();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file,
                                                       IOException e) {
                    // Files that vanish during the walk do not make the size unknown.
                    if (!(e instanceof NoSuchFileException)) failed[0] = true;
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException e) {
            return -1;
        }

        return failed[0] ? -1 : total[0];
    }

    private static long usableSpace(Path where) throws IOException {
        Path p = where.toAbsolutePath();
        while (p != null && !Files.exists(p)) p = p.getParent();
        if (p == null) throw new IOException("no such disk: " + where);
        return Files.getFileStore(p).getUsableSpace();
    }
}
