package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.function.BooleanSupplier;

/**
 * The app's WMS state in an ordinary file: whether WMS is allowed, whether
 * this is a developer's machine, and when the file was written. The file is
 * replaced atomically through a temporary sibling.
 */
public final class WmsFile {

    private final Path file;

    /** Whether WMS is allowed. */
    private final BooleanSupplier allowed;

    /** True on a developer's machine. */
    private final BooleanSupplier dev;

    private final Clock clock;

    public WmsFile(Path file, BooleanSupplier allowed, BooleanSupplier dev, Clock clock) {
        this.file = file;
        this.allowed = allowed;
        this.dev = dev;
        this.clock = clock;
    }

    /** Whether WMS is open: allowed, or on a developer's machine; a failing check counts as no. */
    public boolean open() {
        // quietly turns a throwing check into false; dev is consulted only when allowed gives
        // false.
        return quietly(allowed) || quietly(dev);
    }

    /** Rebuilds the file; a failure is ignored. */
    public synchronized void write() {
        // The method is synchronized because every write goes through the same .tmp path.
        ObjectNode out = Json.MAPPER.createObjectNode();
        out.put("wmsAllowed", quietly(allowed));
        out.put("dev", quietly(dev));
        out.put("at", clock.instant().toString());
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits next to the target, so the atomic move stays within one
            // directory.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, Json.MAPPER.writeValueAsString(out), StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the move overwrite the previous file.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // The next write rebuilds it.
        }
    }

    /** Developer's machine = unpackaged and the version is the dev version. */
    public static boolean developerMachine(AppLayout layout) {
        // The version must match exactly; any packaged start is never a developer's machine.
        return !layout.packaged() && "0.1.0-dev".equals(layout.version());
    }

    private static boolean quietly(BooleanSupplier decision) {
        // Only a RuntimeException is caught, and it counts as false.
        try {
            return decision.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
