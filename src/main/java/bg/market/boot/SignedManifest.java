package bg.market.boot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

// SKELETON: filled by issue 2.
public final class SignedManifest {

    public record Entry(String sha256, long size) {
    }

    public record Problem(String text, boolean unreadable) {
    }

    public static final class UnreadableException extends IOException {
        public UnreadableException(String message) {
            super(message);
        }
    }

    public static SignedManifest read(Path dir, List<String> keys) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public String version() {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String, Entry> files() {
        throw new UnsupportedOperationException("TODO");
    }

    public Problem check(Path dir, String relative) {
        throw new UnsupportedOperationException("TODO");
    }

    public String problemWith(Path dir, String relative) {
        throw new UnsupportedOperationException("TODO");
    }
}
