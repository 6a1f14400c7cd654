/*
 * Places a file at a target as a hard link when the source and the target's folder share a file
 * store. Otherwise, or when linking is refused, it copies instead, and the return value is true
 * only for a link. Linker and Volumes let the linking call and the volume test be replaced.
 */
package bg.market.launcher.agent.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FileLinks {

    private FileLinks() {}

    public static boolean linkOrCopy(Path source, Path target)
            throws IOException {
        return linkOrCopy(source, target, Files::createLink, FileLinks::sameVolume);
    }

    static boolean linkOrCopy(Path source, Path target, Linker link)
            throws IOException {
        return linkOrCopy(source, target, link, FileLinks::sameVolume);
    }

    static boolean linkOrCopy(Path source, Path target, Linker link,
                              Volumes volumes)
            throws IOException {
        // Removed first because a link cannot be created over an existing file.
        Files.deleteIfExists(target);

        boolean sameVolume;
        try {
            sameVolume = volumes.same(source, target.getParent());
        } catch (IOException e) {
            // A volume that cannot be read counts as different, so the file is copied.
            sameVolume = false;
        }

        if (sameVolume) {
            try {
                link.link(target, source);
                return true;
            } catch (IOException | UnsupportedOperationException
                    | SecurityException refused) {
                // Clears anything a failed link left behind before copying.
                Files.deleteIfExists(target);
            }
        }

        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        return false;
    }

    @FunctionalInterface
    public interface Linker {
        void link(Path target, Path existing) throws IOException;
    }

    @FunctionalInterface
    public interface Volumes {
        boolean same(Path first, Path second) throws IOException;
    }

    public static boolean sameVolume(Path first, Path second)
            throws IOException {
        return Files.getFileStore(first).equals(Files.getFileStore(second));
    }
}
