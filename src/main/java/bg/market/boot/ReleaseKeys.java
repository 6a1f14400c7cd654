package bg.market.boot;

import java.nio.file.Path;
import java.util.List;

// SKELETON: filled by issue 2.
public final class ReleaseKeys {
    private ReleaseKeys() {
    }

    public static List<String> compiled() {
        return List.of();
    }

    public static Path keyFolder(Path appRoot) {
        throw new UnsupportedOperationException("TODO");
    }

    public static List<String> withTestKey(List<String> compiled, Path root, String file) {
        throw new UnsupportedOperationException("TODO");
    }
}
