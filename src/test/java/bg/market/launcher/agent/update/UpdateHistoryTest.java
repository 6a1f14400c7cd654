package bg.market.launcher.agent.update;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UpdateHistoryTest {

    @Test
    void twoInstancesOnOneFileShareTheOrder(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("updates/history.jsonl");
        UpdateHistory applier = new UpdateHistory(file);
        UpdateHistory agent = new UpdateHistory(file);
        applier.append(entry("1.0", "1.1"));
        agent.append(entry("1.1", "1.2"));
        applier.append(entry("1.2", "1.3"));

        assertEquals(List.of("1.1", "1.2", "1.3"), agent.all().stream().map(UpdateHistory.Entry::to).toList());
        assertEquals(List.of("1.3", "1.2"), applier.last(2).stream().map(UpdateHistory.Entry::to).toList());
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), agent.last(1).get(0).at());
    }

    private static UpdateHistory.Entry entry(String from, String to) {
        return new UpdateHistory.Entry(Instant.parse("2026-01-02T03:04:05Z"), from, to, "S1", "DONE", "COMMITTED",
                null, 1200, 300);
    }
}
