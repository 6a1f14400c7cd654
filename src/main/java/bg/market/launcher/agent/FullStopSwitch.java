/*
 * Decides whether a release can be applied by replacing jars or needs a whole-version switch, and
 * drives that switch through injected Steps. decide() first checks the start-file protocol against
 * the release's minStub, then classifies the file differences between the running and the new
 * manifest with ReleaseDiff. step() advances at most one phase per call: it seals the version,
 * then, once the moment is allowed and the pre-migration copy succeeds, it stops everything,
 * points to the new version and exits. tillsInTheWay() supplies a reason to wait, based on till
 * heartbeats, and afterSwitchDone() checks for a marker file.
 */
package bg.market.launcher.agent;

import bg.market.boot.SignedManifest;
import bg.market.launcher.agent.update.ReleaseManifest;
import bg.market.launcher.agent.update.TillLink;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FullStopSwitch {

    public enum Need {
        NONE,

        WHOLE,

        HELD,

        FAILED
    }

    public record Decision(Need need,
                           Set<ReleaseDiff.Kind> kinds,
                           String why) {
        /**
         * Whether everything must stop is judged by ReleaseDiff from the changed kinds alone,
         * independent of need.
         */
        public boolean fullStop() {
            return ReleaseDiff.fullStop(kinds);
        }
    }

    public enum Phase {

        SEALING,

        WAITING,

        SWITCHED
    }

    public interface Steps {

        boolean sealed(String version);

        boolean ready(String version);

        void layOut(String version) throws IOException;

        void askSystemToSeal() throws IOException;

        boolean copyBeforeMigrations(String version) throws IOException;

        void stopEverything();

        void point(String version) throws IOException;

        void exit(int code);
    }

    // Kinds of change that do not by themselves need a whole-version switch.
    private static final Set<ReleaseDiff.Kind> JARS = EnumSet.of(
            ReleaseDiff.Kind.SERVICES, ReleaseDiff.Kind.CORE, ReleaseDiff.Kind.DESKTOP);

    /**
     * Process exit code passed to Steps.exit right after the new version is pointed to.
     */
    public static final int EXIT_SWITCH = 70;

    private final Steps steps;

    public FullStopSwitch(Steps steps) {
        this.steps = steps;
    }

    /**
     * Accepts 1 to 999 with no leading zero after stripping; "12" gives 12, while "0", "012",
     * "1000", text or null give 0, which decide() reads as no start file.
     */
    public static int stubProtocol(String environment) {
        if (environment == null || !environment.strip().matches("[1-9][0-9]{0,2}")) {
            return 0;
        }
        return Integer.parseInt(environment.strip());
    }

    public static int stubProtocol() {
        return stubProtocol(System.getenv("CTRL36_STUB_PROTOCOL"));
    }

    public static int minStub(String manifestText) {
        try {
            // Both a missing minStub field and unparsable manifest text default to protocol 1.
            return Json.MAPPER.readTree(manifestText).path("minStub").asInt(1);
        } catch (IOException e) {
            return 1;
        }
    }

    public static Decision decide(ReleaseManifest release, int minStub,
                                  Map<String, SignedManifest.Entry> running,
                                  int stubProtocol) {
        if (stubProtocol <= 0) {
            return new Decision(Need.NONE, EnumSet.noneOf(ReleaseDiff.Kind.class),
                    "no start file - the layout before part 3");
        }
        // For example, stub protocol 2 with minStub 3 gives HELD, and the file differences are not
        // examined.
        if (minStub > stubProtocol) {
            return new Decision(Need.HELD, EnumSet.noneOf(ReleaseDiff.Kind.class),
                    "нужен нов инсталатор: версия " + release.version() + " иска стартов файл с протокол "
                            + minStub + ", тук е " + stubProtocol);
        }
        Map<String, SignedManifest.Entry> next = new LinkedHashMap<>();
        // Backslashes become slashes so release paths match the running manifest's keys.
        release.files().forEach((path, e) -> next.put(path.replace('\\', '/'),
                new SignedManifest.Entry(e.sha256(), e.size())));
        EnumSet<ReleaseDiff.Kind> kinds = ReleaseDiff.kinds(running, next);

        // Removing the jar kinds leaves whatever needs a whole switch: {CORE, DESKTOP} leaves
        // nothing and gives NONE, while any other kind alongside them gives WHOLE.
        EnumSet<ReleaseDiff.Kind> beyond = EnumSet.copyOf(kinds.isEmpty()
                ? EnumSet.noneOf(ReleaseDiff.Kind.class) : kinds);
        beyond.removeAll(JARS);
        if (beyond.isEmpty()) {
            return new Decision(Need.NONE, kinds, "only jars and configuration: " + kinds);
        }
        return new Decision(Need.WHOLE, kinds,
                "a whole version: " + kinds + (ReleaseDiff.fullStop(kinds) ? " - everything stops" : ""));
    }

    // Advances the switch by one phase: seal first, then switch only when the moment is allowed.
    public Phase step(String version, boolean momentAllowed) throws IOException {
        // An unsealed version is laid out only if it is not yet ready. The call then asks for
        // sealing and returns SEALING without switching in the same call.
        if (!steps.sealed(version)) {
            if (!steps.ready(version)) {
                steps.layOut(version);
            }
            steps.askSystemToSeal();
            return Phase.SEALING;
        }
        // If copyBeforeMigrations returns false, the call stays in WAITING. Otherwise the order
        // stop, point, exit keeps anything from running while the version pointer changes, and
        // SWITCHED is returned only if exit returns.
        if (momentAllowed && steps.copyBeforeMigrations(version)) {
            steps.stopEverything();
            steps.point(version);
            steps.exit(EXIT_SWITCH);
            return Phase.SWITCHED;
        }
        return Phase.WAITING;
    }

    /**
     * Returns null when nothing blocks, otherwise the first reason found. A conflict across all
     * tills is checked first. Then each fresh till, in list order, is checked for being doubted,
     * busy, holding an open bill or having its day not closed; stale tills are skipped.
     */
    public static String tillsInTheWay(List<TillLink.Seen> seen, Instant now) {
        String claimed = TillLink.conflict(seen, now, TillLink.FRESH);
        if (claimed != null) {
            return "две програми говорят от името на каса " + claimed;
        }
        for (TillLink.Seen s : seen) {
            if (!s.fresh(now, TillLink.FRESH)) {
                continue;
            }
            if (s.doubted(now)) {
                return "противоречиви сигнали от каса " + s.name();
            }
            if (s.heartbeat().busy()) {
                return "каса " + s.name() + " работи (плащане, печат, Z отчет или отворен прозорец)";
            }
            if (s.heartbeat().openBill()) {
                return "отворена сметка на каса " + s.name();
            }
            if (!s.heartbeat().dayClosed()) {
                return "отворена смяна на каса " + s.name();
            }
        }
        return null;
    }

    /**
     * The marker is named "after-switch-<version>.done" directly under versionsRoot and must be a
     * regular file.
     */
    public static boolean afterSwitchDone(Path versionsRoot, String version) {
        return Files.isRegularFile(versionsRoot.resolve("after-switch-" + version + ".done"));
    }
}
