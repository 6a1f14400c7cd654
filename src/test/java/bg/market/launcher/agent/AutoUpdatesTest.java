/*
 * Tests automatic updates in two ways. The first test runs the vendor-stub jar as a separate java
 * process, serving release 1.1.0 from a temp data folder. It waits until the process accepts
 * connections and has written its public release key. It then builds a packaged 1.0.0 install
 * marked as a sandbox that trusts that key, and checks that updates are refused without a licence.
 * Finally it installs an UpdateApplier and polls updateState until 1.1.0 is prepared in the
 * overlay and passes OverlayCheck. The second test drives UpdateJournal alone, through an
 * interrupted apply and its recovery. TrustedKeys keeps its sandbox keys in global state, so the
 * finally block clears them as well as stopping the agent and the process.
 */
package bg.market.launcher.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.boot.ReleaseKeys;
import bg.market.launcher.agent.update.ApplyPlanner;
import bg.market.launcher.agent.update.UpdateApplier;
import bg.market.launcher.agent.update.UpdateHistory;
import bg.market.launcher.agent.update.UpdateJournal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Automatic updates of a packaged sandbox install against the vendor stand-in, run as its own process. */
class AutoUpdatesTest {

    @TempDir
    Path tmp;

    @Test
    void aPublishedReleaseIsFoundDownloadedVerifiedAndPrepared() throws Exception {
        // The port is found free and then closed, so the child process can bind it when it
        // receives it as an argument.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path vendorData = tmp.resolve("vendor");
        // createDirectories returns .../files/services; its parent, files, is the folder that
        // holds version.txt and services/.
        Path release = Files.createDirectories(vendorData.resolve("releases/1.1.0/files/services")).getParent();
        Files.writeString(release.resolve("version.txt"), "1.1.0");
        Files.writeString(release.resolve("services/sales-service.jar"), "a service of 1.1.0");
        // Starts the stub with the JVM running the tests. The jar path is relative to the working
        // directory, so the stub must already be built there. Its output goes to vendor.log.
        Process vendor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", Path.of("stubs/vendor/target/vendor-stub.jar").toAbsolutePath().toString(),
                String.valueOf(port), vendorData.toString())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("vendor.log").toFile()).start();
        Agent agent = null;
        try {
            Path key = vendorData.resolve("keys/test-release-key.pub");
            long until = System.currentTimeMillis() + 30_000;
            // Waits for both conditions: the port accepts a connection and the key file exists. It
            // fails early if the process dies or 30 s pass.
            while (!answers(port) || !Files.isRegularFile(key)) {
                assertTrue(vendor.isAlive() && System.currentTimeMillis() < until, "the vendor stand-in did not come up");
                Thread.sleep(100);
            }
            // a packaged install of 1.0.0 that is an update sandbox trusting the stand-in's release key
            Path appRoot = Files.createDirectories(tmp.resolve("install"));
            Files.writeString(appRoot.resolve("version.txt"), "1.0.0");
            // The marker's presence is what counts, so it is written empty.
            Files.writeString(appRoot.resolve(TrustedKeys.SANDBOX_MARKER), "");
            Files.copy(key, ReleaseKeys.keyFolder(appRoot).resolve(TrustedKeys.RELEASE_TEST_KEY));
            // Global state, reset to null in the finally block so later tests do not trust this
            // key.
            TrustedKeys.useSandboxKeysFrom(ReleaseKeys.keyFolder(appRoot));
            Path agentDir = Files.createDirectories(Agent.agentDir(tmp.resolve("data")));
            Files.writeString(agentDir.resolve("settings.properties"), "server=http://127.0.0.1:" + port + "\n");
            AppLayout layout = new AppLayout(appRoot, agentDir.resolve("app"), true);
            agent = new Agent(agentDir, layout, tmp.resolve("pgsql"), 1, new LocalJwt("auto-updates-test-secret-0123456789"),
                    "http://127.0.0.1:1", StackControl.NONE, tmp.resolve("logs"), List.of());
            // without a licence the plain check stays refused
            assertEquals("Лицензът не включва обновления.", ((UpdateAgent.State) agent.checkUpdates()).lastError());

            Path updates = agentDir.resolve("updates");
            // The applier keeps its journal and history under agentDir/updates. It reports through
            // no-op callbacks and uses the real sleeper and the UTC clock.
            agent.useApplier(new UpdateApplier(new UpdateApplier.Parts(layout, null, null, null, null,
                    new UpdateJournal(updates), new UpdateHistory(updates.resolve("history.jsonl")), updates,
                    null, (v, why) -> { }, (type, message) -> { }, UpdateApplier.KeepAwake.NONE,
                    UpdateApplier.Sleeper.REAL, Clock.systemUTC(), UpdateApplier.Timings.DEFAULT)),
                    tmp.resolve("pgdata"), () -> null);
            agent.checkUpdates();
            Map<String, Object> state;
            until = System.currentTimeMillis() + 30_000;
            // Polls instead of asserting at once, since the release is not required to be prepared
            // when checkUpdates returns. The last state is put in the failure message.
            while ((state = agent.updateState(false)).get("prepared") == null && System.currentTimeMillis() < until) {
                Thread.sleep(100);
            }
            assertEquals("1.1.0", state.get("prepared"), "update state: " + state);
            Path prepared = layout.overlayRoot().resolve("1.1.0");
            assertEquals("a service of 1.1.0",
                    Files.readString(prepared.resolve("services/sales-service.jar"), StandardCharsets.UTF_8));
            // The prepared overlay must verify against the release keys, which now include the
            // sandbox key.
            assertTrue(OverlayCheck.check(prepared, "1.1.0", TrustedKeys.release()).ok());
        } finally {
            // agent stays null if setup failed before it was built.
            if (agent != null) agent.stop();
            TrustedKeys.useSandboxKeysFrom(null);
            // Waits for the forced kill to finish, so the process has exited before the temp
            // directory is removed.
            vendor.destroyForcibly().waitFor();
        }
    }

    @Test
    void anApplyStoppedBeforeTheSwitchLeavesTheNextSwitchItsTrial() throws Exception {
        UpdateJournal journal = new UpdateJournal(tmp);
        journal.start("1.1.0", "1.0.0");
        journal.applying(ApplyPlanner.Strategy.S1);
        // stopped while the start file still named 1.0.0
        journal.write(UpdateJournal.recover(journal.read().orElseThrow(), "1.0.0", Instant.now()).write());
        journal.applying(ApplyPlanner.Strategy.S1);
        // stopped after the switch to 1.1.0
        assertEquals(UpdateJournal.Action.TRIAL_OF_NEW,
                UpdateJournal.recover(journal.read().orElseThrow(), "1.1.0", Instant.now()).action());
    }

    /**
     * True once a TCP connection to the port succeeds; the socket is closed again at once.
     */
    private static boolean answers(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
