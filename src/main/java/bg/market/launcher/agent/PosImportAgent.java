/*
 * Agent component created from the app layout and the agent's own folder.
 */
package bg.market.launcher.agent;

import java.nio.file.Path;

/** The agent's part for importing another till program's data. */
public final class PosImportAgent {

    public PosImportAgent(AppLayout layout, Path agentDir) {
    }
}
