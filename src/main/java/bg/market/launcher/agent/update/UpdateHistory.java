package bg.market.launcher.agent.update;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

// SKELETON: filled by issue 2.
public final class UpdateHistory {

    public record Entry(Instant at, String from, String to, String strategy, String phase, String result,
                        String error, long durationMs, long downtimeMs) {
    }

    public UpdateHistory(Path file) {
    }

    public void append(Entry entry) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public List<Entry> all() {
        throw new UnsupportedOperationException("TODO");
    }

    public List<Entry> last(int count) {
        throw new UnsupportedOperationException("TODO");
    }
}
