package bg.market.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The till's home folder in the user profile: the old folder name while it exists, otherwise the new one.
 */
public final class TillHome {

    /** Previous till folder. */
    public static final String OLD = ".market-pos";

    /** New till folder. */
    public static final String NEW = ".ctrl36";

    private TillHome() {}

    /** The till's folder within {@code profile}: the previous one if it exists, otherwise the new one. */
    public static Path in(Path profile) {
        Path old = profile.resolve(OLD);
        // The old folder wins while it exists. The new one is returned without checking or
        // creating it.
        return Files.exists(old) ? old : profile.resolve(NEW);
    }

    /** The till's folder in the current user's home. */
    public static Path dir() {
        // Read on every call, so a changed user.home takes effect at once.
        return in(Path.of(System.getProperty("user.home")));
    }
}
