package bg.market.launcher;

import java.io.IOException;

interface Database {

    /** Checks that the database binaries are present and usable. */
    void verifyBinaries();

    /** Is a database instance already running? */
    boolean isAlreadyRunning() throws IOException, InterruptedException;

    /** Is the data directory already initialized? */
    boolean isInitialized();

    /**
     * This can throw InterruptedException, so callers must handle interruption.
     */
    void initDb() throws IOException, InterruptedException;

    Process start() throws IOException;

    /** Waits until the started database accepts work, at most {@code timeoutSeconds}. */
    void waitUntilReady(Process pgProcess, int timeoutSeconds)
            throws IOException, InterruptedException;

    /** Makes sure the role and the databases exist. */
    void ensureRoleAndDatabases() throws IOException, InterruptedException;

    /** Stops the database. */
    void stop();
}
