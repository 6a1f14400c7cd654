package bg.market.launcher;

import java.util.List;

/**
 * Settings that keep an idle Java process from hoarding memory.
 *
 * A G1 heap only gives memory back when a collection happens.
 */
final class LeanMemory {

    private LeanMemory() {}

    /** Ten minutes between periodic collections of an idle heap. */
    static final int IDLE_GC_MS = 600_000;

    /** The lowest {@code MaxHeapFreeRatio} ever passed. */
    static final int MIN_FREE_RATIO = 40;

    /** The two JVM flags an idle process is given. {@code -Dlauncher.services.idleGcMs=0} switches the periodic collection off. */
    static List<String> idleHeapReturn() {
        int intervalMs = Integer.getInteger("launcher.services.idleGcMs", IDLE_GC_MS);
        // Zero or a negative value drops both flags, not only the interval.
        if (intervalMs <= 0) return List.of();
        // The ratio is clamped to 40..100. For example, 20 becomes 40 and 150 becomes 100.
        int maxFree = Math.min(100, Math.max(MIN_FREE_RATIO,
                Integer.getInteger("launcher.services.maxHeapFreeRatio", MIN_FREE_RATIO)));
        return List.of("-XX:G1PeriodicGCInterval=" + intervalMs,
                "-XX:MaxHeapFreeRatio=" + maxFree);
    }
}
