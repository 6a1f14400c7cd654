package bg.market.launcher.agent;

import java.nio.file.Path;

/** The import of another till program's data. Nothing in the launcher calls it yet. */
public final class PosImportAgent {

    private final AppLayout layout;
    private final Path agentDir;

    public PosImportAgent(AppLayout layout, Path agentDir) {
        this.layout = layout;
        this.agentDir = agentDir;
    }
}
