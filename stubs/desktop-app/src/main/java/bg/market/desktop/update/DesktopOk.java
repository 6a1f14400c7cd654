package bg.market.desktop.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

/**
 * STAND-IN part of the till (the real desktop till is not in this repository): the marker the
 * launcher's cold-start guard waits for, {@code <handover>/desktop-ok-<safe version>.txt},
 * written once the till is up. Its presence in a jar tells the guard that the jar writes it.
 */
public final class DesktopOk {

    private DesktopOk() {
    }

    /** Letters, digits, dots, underscores and dashes stay; the rest becomes '_' (as the guard names it). */
    static String safe(String version) {
        return version.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static Path write(Path handoverDir, String version) throws IOException {
        Files.createDirectories(handoverDir);
        Path marker = handoverDir.resolve("desktop-ok-" + safe(version) + ".txt");
        Path temp = marker.resolveSibling(marker.getFileName() + ".tmp");
        Files.writeString(temp, Instant.now() + " till " + ProcessHandle.current().pid() + " is up"
                + System.lineSeparator(), StandardCharsets.UTF_8);
        Files.move(temp, marker, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return marker;
    }
}
