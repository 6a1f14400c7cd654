/*
 * Wires together the two pieces behind restoring with a phone: a RecoveryCodeGiver that hands out
 * the recovery code, and a RestoreFlow that carries out the restore. Both share the same
 * BackupAgent, the vendor client's HttpClient and the local JWT. The giver reads the code from the
 * backups, the firm name from company.json in the agent directory, and the computer name. The flow
 * gets the server address from settings and probes the installation through RestoreProbes. Its
 * Backups adapter forwards licence, newest remote id, code and restore calls to BackupAgent, and
 * its work is scheduled on one daemon thread.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Сглобява даването на кода за възстановяване и възстановяването с телефона.
 */
final class PhoneRestore {

    private final RecoveryCodeGiver giver;
    private final RestoreFlow flow;

    PhoneRestore(AgentSettings settings, BackupAgent backups, PgTools pg, VendorClient client,
                 LocalJwt jwt, String gateway, Path agentDir, Clock clock) {
        HttpClient http = client.http();

        this.giver = new RecoveryCodeGiver(
                () -> {
                    // The supplier cannot throw checked exceptions, so an IOException from reading
                    // the stored code is rethrown as UncheckedIOException.
                    try {
                        return backups.recoveryCode();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                },
                () -> firm(agentDir.resolve("company.json")),
                PhoneRestore::computerName,
                new AgentDiary(jwt, http, gateway));

        // A single thread runs scheduled restore steps one at a time, and as a daemon it does not
        // keep the JVM alive on exit.
        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "agent-restore-phone");
                    t.setDaemon(true);
                    return t;
                });

        this.flow = new RestoreFlow(
                clock,
                settings::server,
                PhoneRestore::computerName,
                new RestoreHandoffClient(settings::server, http),
                RestoreProbes.installation(pg, http, gateway, () -> jwt.mint("Възстановяване с телефона")),
                new RestoreFlow.Backups() {
                    @Override
                    public boolean hasLicence() {
                        // A blank licence key counts as having no licence.
                        return !settings.licenseKey().isBlank();
                    }

                    @Override
                    public String latestId() throws IOException {
                        return RestoreProbes.newest(backups.remote());
                    }

                    @Override
                    public void setCode(String code) throws IOException {
                        backups.setRecoveryCode(code);
                    }

                    @Override
                    public String code() throws IOException {
                        return backups.recoveryCode();
                    }

                    @Override
                    public void restore(String id, String code) throws Exception {
                        backups.restoreFromServer(id, code);
                    }
                },
                worker);
    }

    RecoveryCodeGiver giver() {
        return giver;
    }

    RestoreFlow flow() {
        return flow;
    }

    /**
     * Any failure yields an empty string rather than an exception: a missing file, unreadable or
     * invalid JSON, or a missing or null "firm" field.
     */
    static String firm(Path file) {
        try {
            if (!Files.isRegularFile(file)) return "";
            JsonNode node = Json.MAPPER.readTree(Files.readString(file));
            return node.path("firm").asText("");
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** Името на компютъра – от COMPUTERNAME, иначе мрежовото име. {@code null} не връща никога. */
    static String computerName() {
        // COMPUTERNAME is a Windows variable; where it is absent or blank, the network host name
        // is used instead.
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) {
            try {
                // A failed lookup throws UnknownHostException, an IOException, which leaves the
                // name empty so the fixed label below applies.
                name = InetAddress.getLocalHost().getHostName();
            } catch (IOException ignored) {
                name = "";
            }
        }
        return name == null || name.isBlank() ? "каса" : name;
    }
}
