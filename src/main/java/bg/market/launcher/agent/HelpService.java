/*
 * Joins one help grant, one support session and one help line, with the actions, frames and device
 * lines routed over the line, and writes each decision to the diary. The decision routes change
 * the grant, write a diary line and return the map from state(), which the on-device screen reads.
 * The wasActive flag is shared between the routes and tick, which must be called periodically so
 * that an expiry is noticed and written once. lastLines and tree are static helpers that use none
 * of this state.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The on-device support line, held together: one grant, one session, one
 *  line, with the actions and frames routed over it. */
public final class HelpService {

    /** Where facts about the on-device help are written. */
    public interface Diary { void write(String userId, String type, String details); }

    /**
     * Diary times are shown as hour and minute in the Sofia zone, for example "14:05".
     */
    private static final DateTimeFormatter HOUR =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Sofia"));
    /**
     * A role not in this map is written as its raw role name through getOrDefault.
     */
    private static final Map<String, String> ROLE_WORDS = Map.of("ADMIN", "Управител", "CASHIER", "Касиер");

    private final HelpGrant grant;
    private final SupportSession session;
    private final HelpLine line;
    private final Diary diary;
    private final Clock clock;
    private final java.util.function.Supplier<List<String>> keys;
    private final HelpActions actions;
    private final HelpFrames frames;
    /** Whether a grant was active at the last look, so an expiry is written
     *  to the diary once. */
    private volatile boolean wasActive;
    private final HelpDeviceLines deviceLines = new HelpDeviceLines();

    public HelpService(AgentSettings settings, java.util.function.Supplier<List<String>> keys,
                       HelpRoutes.Sources sources, Diary diary, HelpLine.Sink sink, Clock clock) {
        // With no names supplier given, the routes get one that always returns an empty list.
        this(settings, keys, sources, diary, sink, clock, java.util.List::of);
    }

    public HelpService(AgentSettings settings, java.util.function.Supplier<List<String>> keys,
                       HelpRoutes.Sources sources, Diary diary, HelpLine.Sink sink, Clock clock,
                       java.util.function.Supplier<List<String>> names) {
        this.grant = new HelpGrant(settings, clock);
        // The session reads and stores its count of used help sessions through the settings getter
        // and setter.
        this.session = new SupportSession(keys, settings::installationId, grant, clock,
                settings::helpSessionsUsed, settings::setHelpSessionsUsed);
        this.diary = diary;
        this.clock = clock;
        this.keys = keys;
        // Lines from the help side are written under the active grant's user,
        // or the last one who had a grant.
        java.util.function.Supplier<String> subject = () -> grant.active()
                .map(HelpGrant.Grant::userId).orElse(grant.lastUserId());
        // Adapts the three-argument Diary to the two-argument HelpLine.Diary; the subject is
        // looked up on every write, so the user is the one at writing time, not at construction.
        HelpLine.Diary asTheGrant = (type, details) -> diary.write(subject.get(), type, details);
        this.actions = new HelpActions(session::sessionId, asTheGrant, clock);
        this.frames = new HelpFrames(clock, asTheGrant);
        // The routes are built and given names and device lines before the line, because the line
        // takes the finished routes.
        HelpRoutes routes = new HelpRoutes(sources, actions, frames);
        routes.names(names);
        routes.deviceLines(deviceLines);
        this.line = new HelpLine(grant, session, routes, asTheGrant, sink);
        // Registers clearing of the frames and device lines with the grant's stop hooks.
        grant.onStop(frames::clear);
        grant.onStop(deviceLines::clear);
        // Starts from the grant's current state, so a grant already active at startup is still
        // noted by tick when it expires.
        this.wasActive = grant.active().isPresent();
    }

    public HelpGrant grant() { return grant; }
    public HelpLine line() { return line; }

    public HelpActions actions() { return actions; }

    /**
     * The device lines get the body together with whether a grant is active at this moment.
     */
    public HelpRoutes.Reply deviceLines(JsonNode body) { return deviceLines.accept(body, grant.active().isPresent()); }

    public HelpFrames frames() { return frames; }

    // --- the decision routes ----------------------------------------------

    public Map<String, Object> allow(LocalJwt.Caller caller, int hours, String mode) {
        // Without a trusted key the route fails with 409 before the grant is touched.
        if (!supportReady()) throw new HelpRefusal(409, "Помощта още не е включена.");
        HelpGrant.Grant given = grant.allow(caller.role(), caller.userId(), hours, mode);
        // Marks the grant as active so that tick writes its later expiry once.
        wasActive = true;
        diary.write(caller.userId(), "HELP_ALLOWED",
                ROLE_WORDS.getOrDefault(caller.role(), caller.role()) + " " + caller.fullName()
                + " позволи помощ от разработчика на EXAMPLEPOS до "
                + HOUR.format(given.until()) + " - "
                + ("control".equals(given.mode()) ? "гледане и управление" : "само гледане") + ".");
        // state() returns a new LinkedHashMap, so the token can be added to the reply without
        // affecting anything else.
        Map<String, Object> out = state();
        // A frame token comes with the grant.
        out.put("frameToken", frames.newToken());
        return out;
    }

    /** Allowed from the phone: one or two hours, view only, and only while
     *  no grant is active. */
    public Map<String, Object> allowFromPhone(String userId, String fullName, int hours) {
        if (!supportReady()) throw new HelpRefusal(409, "Помощта още не е включена.");
        // Only 1 or 2 hours pass; for example, 3 hours or 0 hours gives 403.
        if (hours < 1 || hours > 2) {
            throw new HelpRefusal(403, "От телефона помощта се позволява за 1 или 2 часа.");
        }
        java.util.Optional<HelpGrant.Grant> current = grant.active();
        if (current.isPresent()) {
            throw new HelpRefusal(409,
                    "Помощта вече е позволена на касата до " + HOUR.format(current.get().until()) + ".");
        }
        // Control never comes from this route.
        HelpGrant.Grant given = grant.allow("ADMIN", userId, hours, "view");
        wasActive = true;
        diary.write(userId, "HELP_ALLOWED",
                "Управител " + fullName + " позволи от телефона помощ от разработчика до "
                + HOUR.format(given.until()) + " - само гледане.");
        return state();
    }

    public Map<String, Object> stopFromPhone(String userId, String fullName) {
        // Checked before stop, because after stop no grant is active and a stop would always look
        // like a no-op.
        boolean had = grant.active().isPresent();
        grant.stop();
        wasActive = false;
        // Written only if a grant was actually stopped.
        if (had) {
            diary.write(userId, "HELP_STOPPED",
                    "Помощта е спряна от телефона от Управител " + fullName + ".");
        }
        return state();
    }

    /** Ready once at least one trusted key is known. */
    public boolean supportReady() {
        List<String> trusted = keys.get();
        // A null list or an empty list both mean not ready.
        return trusted != null && !trusted.isEmpty();
    }

    public Map<String, Object> stop(LocalJwt.Caller caller) {
        boolean had = grant.active().isPresent();
        grant.stop();
        wasActive = false;
        if (had) {
            diary.write(caller.userId(), "HELP_STOPPED",
                    "Помощта е спряна от " + ROLE_WORDS.getOrDefault(caller.role(), caller.role())
                    + " " + caller.fullName() + ".");
        }
        return state();
    }

    public Map<String, Object> state() {
        Map<String, Object> out = new LinkedHashMap<>();
        java.util.Optional<HelpGrant.Grant> active = grant.active();
        // until, mode, role and grantId appear only while a grant is active; otherwise allowed is
        // false and they are absent.
        out.put("allowed", active.isPresent());
        active.ifPresent(g -> {
            out.put("until", g.until().toString());
            out.put("mode", g.mode());
            out.put("role", g.role());
            out.put("grantId", g.id());
        });
        out.put("session", session.isOpen());
        out.put("supportReady", supportReady());
        // Hours each role may allow, for the on-device screen.
        out.put("cashierHours", HelpGrant.CASHIER_HOURS);
        out.put("adminHours", HelpGrant.ADMIN_HOURS);
        return out;
    }

    /** Periodic: notes an expired grant in the diary once, then ticks the
     *  actions and frames. */
    public void tick() {
        Optional<HelpGrant.Grant> active = grant.active();
        // Catches only the change from active to expired. If wasActive is true and the grant has
        // lapsed, one line is written, and wasActive then becomes false, so the next tick writes
        // nothing.
        if (wasActive && active.isEmpty()) {
            // The user is read before stop, which then runs the stop hooks for the expired grant.
            String who = grantUser();
            grant.stop();
            diary.write(who, "HELP_STOPPED", "Времето за помощ изтече в " + HOUR.format(clock.instant()) + ".");
        }
        wasActive = active.isPresent();
        actions.tick();
        frames.tick();
    }

    private String grantUser() {
        return grant.lastUserId();
    }

    /** The last count lines of a log, read from at most its final mebibyte. */
    public static List<String> lastLines(Path log, int count) {
        try {
            if (!Files.isRegularFile(log)) return List.of();
            // Read only the tail of the file.
            final byte[] tail;
            try (RandomAccessFile f = new RandomAccessFile(log.toFile(), "r")) {
                // Keeps at most the last 1048576 bytes. A 3 MiB file starts reading at 2 MiB, and
                // a 500-byte file starts at 0, so the int cast never exceeds 1 MiB. The first line
                // may begin mid-line.
                long start = Math.max(0, f.length() - 1024 * 1024);
                tail = new byte[(int) (f.length() - start)];
                f.seek(start);
                f.readFully(tail);
            }
            // Splits on LF or CRLF; split drops trailing empty strings, so a final newline adds no
            // empty line.
            String[] all = new String(tail, java.nio.charset.StandardCharsets.UTF_8).split("\r?\n");
            List<String> out = new ArrayList<>();
            // With 10 lines and a count of 3, i runs from 7 to 9; a count larger than the number
            // of lines returns every line.
            for (int i = Math.max(0, all.length - count); i < all.length; i++) out.add(all[i]);
            return out;
        } catch (IOException | RuntimeException couldNotRead) {
            // A read failure comes back as one line naming the exception class instead of being
            // thrown.
            return List.of("(логът не се чете: " + couldNotRead.getClass().getSimpleName() + ")");
        }
    }

    public static JsonNode tree(Object value) {
        // Converts any value to a JSON tree with the shared mapper.
        return Json.MAPPER.valueToTree(value);
    }
}
