/*
 * Adapts BackupAgent to what the update applier needs for backups: finding the newest usable local
 * copy, making and restoring copies, and reporting the recorded writes together with the last
 * restore time.
 */
package bg.market.launcher.agent.update;

import bg.market.launcher.agent.BackupAgent;

import java.nio.file.Path;
import java.time.Instant;

public final class BackupCopies implements UpdateApplier.Copies {

    private final BackupAgent backups;
    private final PgWrites writes;

    public BackupCopies(BackupAgent backups, PgWrites writes) {
        this.backups = backups;
        this.writes = writes;
    }

    @Override
    public Instant lastBackupAt() {
        // Null when no local copy qualifies.
        UpdateApplier.Copy latest = latest();
        return latest == null ? null : latest.at();
    }

    @Override
    public UpdateApplier.Copy latest() {
        // Only copies started strictly after the last restore count, so one started at the same
        // instant is skipped.
        Instant restored = backups.lastRestoreAt();
        UpdateApplier.Copy best = null;
        for (var local : backups.local()) {
            Instant at = BackupAgent.startedAt(local.file());
            String note = backups.noteOf(local.file());
            // An entry whose start time or note cannot be read is never picked.
            if (at == null || note == null) continue;
            // copies taken right before a restore are not candidates
            if ("преди възстановяване".equals(note)) continue;
            if (restored != null && !at.isAfter(restored)) continue;
            if (best == null || at.isAfter(best.at())) {
                // file() is resolved against the backups folder to give a full path.
                best = new UpdateApplier.Copy(backupsDir().resolve(local.file()), at);
            }
        }
        return best;
    }

    @Override
    public UpdateApplier.Copy make(String note) {
        Path made = backups.make(note);
        // Null when the backup could not be made or its file name carries no start time.
        if (made == null) return null;
        Instant at = BackupAgent.startedAt(made.getFileName().toString());
        return at == null ? null : new UpdateApplier.Copy(made, at);
    }

    @Override
    public String lastError() {
        return backups.state().lastError();
    }

    @Override
    public void restore(Path copy) throws Exception {
        backups.restoreStopped(copy);
    }

    @Override
    public PreMigrationCopy.Writes writes() {
        return writes.read().withRestore(backups.lastRestoreAt());
    }

    private Path backupsDir() {
        return backups.dir();
    }
}
