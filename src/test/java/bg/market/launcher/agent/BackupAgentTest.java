/*
 * Tests BackupAgent against a real PostgreSQL, started once per class by TestPostgres. Every
 * database in PgTools.DATABASES gets a note table holding 'before'. agent() builds a BackupAgent
 * over settings in the per-test agent directory, with a StackControl that claims to manage
 * services and just runs the restore action in place. One test backs up, changes the data, and
 * restores first with a wrong and then with the right recovery code. The other checks which files
 * prune keeps. The databases are shared by both tests, while agentDir is fresh for each.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BackupAgentTest {

    private static TestPostgres pg;

    @TempDir
    Path agentDir;

    @BeforeAll
    static void startPostgres() throws Exception {
        pg = TestPostgres.start();
        for (String db : PgTools.DATABASES) {
            pg.sql(db, "CREATE TABLE note(text text); INSERT INTO note VALUES ('before')");
        }
    }

    @AfterAll
    static void stopPostgres() throws Exception {
        pg.close();
    }

    private BackupAgent agent(PgTools tools) {
        AgentSettings settings = new AgentSettings(agentDir.resolve("settings.properties"));
        // restartAround runs the action directly, so the restore happens without stopping
        // anything.
        StackControl stack = new StackControl() {
            @Override public boolean managesServices() { return true; }
            @Override public void restartAround(WhileStopped action) throws Exception { action.run(); }
        };
        return new BackupAgent(settings, new LicenseAgent(settings, new VendorClient(settings, () -> "1.0.0"),
                agentDir.resolve("license.json")), new VendorClient(settings, () -> "1.0.0"), tools,
                agentDir.resolve("backups"), agentDir.resolve("backup.key"), "1.0.0", stack);
    }

    @Test
    void backupThenLocalRestoreWithWrongAndRightCode() throws Exception {
        BackupAgent agent = agent(pg.tools());
        // make returns null on failure, and lastError then becomes the assertion message.
        Path made = agent.make("ръчен");
        assertNotNull(made, agent.state().lastError());
        String name = made.getFileName().toString();
        // The file name must parse back into a start time.
        assertNotNull(BackupAgent.startedAt(name));
        for (String db : PgTools.DATABASES) {
            pg.sql(db, "UPDATE note SET text = 'after'");
        }

        // A wrong code throws WrongCodeException and leaves the data as 'after'.
        assertThrows(BackupCrypto.WrongCodeException.class,
                () -> agent.restoreLocal(name, BackupCrypto.newRecoveryCode()));
        assertEquals("after", pg.sql(PgTools.DATABASES.get(0), "SELECT text FROM note"));

        // typed by hand: small letters, blanks instead of hyphens
        String code = agent.recoveryCode();
        // The code is accepted in lower case with blanks in place of hyphens, and every database
        // returns to 'before'.
        agent.restoreLocal(name, code.toLowerCase(Locale.ROOT).replace('-', ' '));
        for (String db : PgTools.DATABASES) {
            assertEquals("before", pg.sql(db, "SELECT text FROM note"), db);
        }
        // A restore keeps the same recovery code.
        assertEquals(code, agent.recoveryCode());
    }

    @Test
    void retentionLeavesARestoreDownloadOutOfTheCount() throws Exception {
        BackupAgent agent = agent(pg.tools());
        Path dir = Files.createDirectories(agent.dir());
        // Modification times are set one day apart in list order, so restore-abc falls between the
        // 0103 and 0104 backups.
        List<String> names = List.of("20250101-030000.mmsbak", "20250102-030000.mmsbak",
                "20250103-030000.mmsbak", "restore-abc.mmsbak", "20250104-030000.mmsbak");
        Instant at = Instant.parse("2025-01-01T01:00:00Z");
        for (String name : names) {
            Files.writeString(dir.resolve(name), "x");
            Files.setLastModifiedTime(dir.resolve(name), FileTime.from(at));
            at = at.plusSeconds(86_400);
        }
        // After pruning, the oldest dated file is gone and restore-abc is still there. local()
        // lists the rest newest first, by modification time.
        agent.prune();
        assertEquals(List.of("20250104-030000.mmsbak", "restore-abc.mmsbak", "20250103-030000.mmsbak",
                "20250102-030000.mmsbak"), agent.local().stream().map(BackupAgent.LocalBackup::file).toList());
    }
}
