package bg.market.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Chooses between the old and the new name of the data directory.
 *
 * <p>A till that already has a directory under the old name keeps using it,
 * so an upgraded till still finds its data; otherwise the new name is used.</p>
 */
final class DataRoots {

    static final String OLD = "MarketManagementSystem";
    static final String NEW = "CTRL36";

    private DataRoots() {
    }

    /** Which directory under {@code base} holds the till's data: the old one
     *  whenever it exists, otherwise the new name. */
    static Path pick(Path base) {
        Path old = base.resolve(OLD);
        // The old name wins even when a directory under the new name exists beside it.
        return Files.exists(old) ? old : base.resolve(NEW);
    }

    /**
     * Which LocalAppData directory to use. The old name is kept if it exists
     * under LocalAppData, or if ProgramData already has a directory under the
     * old name; otherwise the new name is used.
     */
    static Path user(Path localAppData, Path programData) {
        Path old = localAppData.resolve(OLD);
        // With a null programData, only LocalAppData decides.
        boolean installedBefore = programData != null
                && Files.exists(programData.resolve(OLD));
        // For example, MarketManagementSystem under ProgramData alone is enough to keep the old
        // name in LocalAppData.
        return (Files.exists(old) || installedBefore)
                ? old : localAppData.resolve(NEW);
    }
}
