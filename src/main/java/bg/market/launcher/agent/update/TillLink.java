package bg.market.launcher.agent.update;

import com.sun.net.httpserver.Headers;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongPredicate;

/**
 * The agent's view of the tills reporting to it through heartbeats, and the hold
 * it asks them for before an update is switched in. A hold is requested from every
 * fresh till, becomes HELD once all of them have confirmed, and lapses on its own
 * when it is not confirmed in time or has lasted too long.
 */
public final class TillLink {

    /** Marks a till's own request. Both header names are accepted. */
    public static final String HEADER = "X-Market-Till";
    /**
     * Either this header or HEADER marks a till's request; see sentByTheTill.
     */
    public static final String HEADER_NEW = "X-CTRL36-Till";

    /** The screen a till shows while it is reporting. */
    public static final String Z_REPORT_SCREEN = "z-report";

    /** A heartbeat older than this counts as a till that has gone quiet. */
    public static final Duration FRESH = Duration.ofSeconds(30);

    /** How long a requested hold waits for its confirmations before it lapses. */
    public static final Duration CONFIRM_WITHIN = Duration.ofSeconds(20);

    /** How long a granted hold lasts before it lapses on its own. An agent can die
     *  without releasing; this is what unfreezes the tills regardless. */
    public static final Duration HOLD_FOR = Duration.ofSeconds(60);

    /** The most tills kept; the oldest are dropped beyond this. */
    static final int MAX_TILLS = 16;

    /**
     * Two reports from one till landing this close together that disagree about
     * its work make that till doubted for a while.
     */
    static final Duration CONTRADICTS_WITHIN = Duration.ofSeconds(1);

    /** Is the header value exactly {@code 1} (surrounding blanks ignored). */
    public static boolean fromTill(String headerValue) {
        // Only the value 1 counts. " 1 " passes after stripping, while "true", "yes" or an absent
        // header do not.
        return headerValue != null && headerValue.strip().equals("1");
    }

    /** Is this a till's own request — under either header name. */
    public static boolean sentByTheTill(
            Headers headers) {
        // An absent header gives null from getFirst, which fromTill reads as not from a till.
        // Either header alone is enough.
        return fromTill(headers.getFirst(HEADER)) || fromTill(headers.getFirst(HEADER_NEW));
    }

    /**
     * What a till reports about itself.
     *
     * @param registerId  the register the till says it is
     * @param screen      what the till is showing ({@code z-report}, …)
     * @param openBill    a bill is open and not yet paid
     * @param printing    a print is in progress
     * @param modal       a dialog is waiting on the cashier
     * @param idleSeconds how long the till has been still
     * @param dayClosed   the day is closed
     * @param pid         the desktop's process id, used as the till's key when set
     */
    public record Heartbeat(String registerId, String screen, boolean openBill,
                            boolean paymentInProgress, boolean printing, boolean modal,
                            long idleSeconds, boolean dayClosed, String desktopVersion,
                            long pid) {

        public boolean zReport() {
            return Z_REPORT_SCREEN.equalsIgnoreCase(screen);
        }

        /** Mid-activity by the register's own account — not idle by definition. */
        public boolean busy() {
            return paymentInProgress || printing || modal || zReport();
        }

        /** The heartbeat's claim about what is happening, with the part that changes
         *  every second left out — so two polls can be compared for change. */
        private List<Boolean> work() {
            // idleSeconds, dayClosed, the version and the ids are left out, so a till that is
            // merely idling longer never reads as a change of work.
            return List.of(openBill, paymentInProgress, printing, modal, zReport());
        }
    }

    /**
     * One till's latest heartbeat, timestamped by our own clock.
     *
     * @param receivedAt   when the heartbeat arrived, by our clock — not the till's
     * @param doubtedUntil until when the till's reports are not trusted for a hold;
     *                     null when they never contradicted each other
     */
    public record Seen(Heartbeat heartbeat, Instant receivedAt, Instant doubtedUntil) {
        public Seen(Heartbeat heartbeat, Instant receivedAt) {
            this(heartbeat, receivedAt, null);
        }

        public boolean fresh(Instant now, Duration within) {
            // The bound is inclusive: a beat received at 10:00:00 with a 30 s window is still
            // fresh at exactly 10:00:30 and stale just after.
            return !receivedAt.plus(within).isBefore(now);
        }

        public boolean doubted(Instant now) {
            // The end is exclusive: at doubtedUntil itself the till is trusted again.
            return doubtedUntil != null && now.isBefore(doubtedUntil);
        }

        public String name() {
            String id = heartbeat.registerId();
            // A blank register id falls back to the pid. With no pid either, the row is shown as
            // "?".
            return id != null && !id.isBlank() ? id
                    : (heartbeat.pid() > 0 ? "pid " + heartbeat.pid() : "?");
        }
    }

    /** Where the hold stands. */
    public enum HoldState {

        /** No hold — the normal state. */
        NONE,

        /** The agent asked and the tills have not all confirmed yet. */
        REQUESTED,

        /** Every till that was reporting has confirmed. */
        HELD
    }

    /**
     * Snapshot of the hold. {@code refuseNewBillUntil} is when a granted hold ends;
     * {@code lapsed} counts the holds that lapsed on their own.
     */
    public record Hold(HoldState state, Instant requestedAt, Instant heldAt,
                       Instant refuseNewBillUntil, int expectedSeconds, Set<String> waitingFor,
                       int lapsed) {
    }

    private final Clock clock;
    private final Duration confirmWithin;
    private final Duration holdFor;
    private final LongPredicate alive;

    /** till key → the till's latest heartbeat, oldest first. */
    private final Map<String, Seen> tills = new LinkedHashMap<>();
    private HoldState state = HoldState.NONE;
    private Instant requestedAt;
    private Instant heldAt;
    private int expectedSeconds;
    private final Set<String> waitingFor = new LinkedHashSet<>();

    /** Holds that lapsed on their own. */
    private int lapsed;

    public TillLink(Clock clock) {
        this(clock, TillLink::processAlive);
    }

    /** Liveness can be injected, so a vanished process can be simulated. */
    public TillLink(Clock clock, LongPredicate alive) {
        this(clock, CONFIRM_WITHIN, HOLD_FOR, alive);
    }

    public TillLink(Clock clock, Duration confirmWithin, Duration holdFor) {
        this(clock, confirmWithin, holdFor, TillLink::processAlive);
    }

    public TillLink(Clock clock, Duration confirmWithin, Duration holdFor, LongPredicate alive) {
        this.clock = clock;
        this.confirmWithin = confirmWithin;
        this.holdFor = holdFor;
        this.alive = alive;
    }

    /**
     * Does this process still exist.
     */
    static boolean processAlive(long pid) {
        try {
            // Fall back to the full process list when the pid cannot be resolved
            // directly, and count the process as alive when neither can answer.
            Optional<ProcessHandle> h = ProcessHandle.of(pid);
            if (h.isPresent()) return h.get().isAlive();
            return ProcessHandle.allProcesses().anyMatch(p -> p.pid() == pid);
        } catch (RuntimeException e) {
            // When liveness cannot be told, the till is kept and its heartbeat is accepted rather
            // than refused.
            return true;
        }
    }

    /** The till's key: its pid when it sent one, otherwise its register id. */
    static String key(long pid, String registerId) {
        // Only a positive pid is used. For example, pid 4120 gives "pid:4120", and pid 0 with
        // register "R2" gives "id:R2". Tills with neither a pid nor a register id all share the
        // key "id:".
        return pid > 0 ? "pid:" + pid : "id:" + (registerId == null ? "" : registerId);
    }

    /**
     * Records a till's heartbeat. A heartbeat from a process that no longer exists is
     * refused. Two reports from the same till within {@link #CONTRADICTS_WITHIN} that
     * disagree about its work make it doubted for {@link #FRESH}.
     */
    public synchronized boolean heartbeat(Heartbeat beat) {
        // This check runs before anything is recorded, so a refused heartbeat leaves both the
        // table and the hold untouched.
        if (beat.pid() > 0 && !alive.test(beat.pid())) return false;

        Instant now = clock.instant();
        String key = key(beat.pid(), beat.registerId());
        Seen before = tills.remove(key); // remove-then-put keeps insertion order = recency
        // An earlier doubt is carried over, so a later report that agrees does not clear it before
        // it runs out.
        Instant doubted = before == null ? null : before.doubtedUntil();

        boolean contradicts = before != null
                && Duration.between(before.receivedAt(), now).compareTo(CONTRADICTS_WITHIN) < 0
                && !before.heartbeat().work().equals(beat.work());
        // For example, one beat at 10:00:00.0 without an open bill and another at 10:00:00.4 with
        // one make the till doubted until 10:00:30.4.
        if (contradicts) doubted = now.plus(FRESH);
        tills.put(key, new Seen(beat, now, doubted));

        // Drop the other tills that have gone quiet, then cap the table, oldest first.
        tills.entrySet().removeIf(e -> !e.getKey().equals(key)
                && !e.getValue().fresh(now, FRESH));
        // The till just recorded is the newest entry, so the cap never drops it.
        Iterator<String> oldest = tills.keySet().iterator();
        while (tills.size() > MAX_TILLS && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }

        // A till with an open bill or busy ends a granted hold.
        lapse();
        // Lapsing first counts an expired hold as lapsed rather than as released. Only a granted
        // hold is ended here. While the hold is still requested, a busy till simply fails its own
        // confirmation.
        if (state == HoldState.HELD && (beat.openBill() || beat.busy())) release();
        return true;
    }

    /**
     * A till that has left is no longer shown or waited for.
     */
    public synchronized void goodbye(long pid, String registerId) {
        String key = key(pid, registerId);
        tills.remove(key);
        // Removing the last awaited till here does not grant the hold; only confirmHold moves
        // REQUESTED to HELD.
        waitingFor.remove(key);
    }

    /** The rows worth showing: fresh ones, plus any whose process is still alive. */
    public synchronized List<Seen> tills() {
        Instant now = clock.instant();
        // Unlike in heartbeat, a stale row whose process still runs is kept, so a till that
        // stopped reporting stays visible.
        tills.entrySet().removeIf(e -> !e.getValue().fresh(now, FRESH) &&
                (e.getValue().heartbeat().pid() <= 0
                        || !alive.test(e.getValue().heartbeat().pid())));
        return new ArrayList<>(tills.values());
    }

    /**
     * A register id reported by two different processes within {@code within},
     * or null when there is none.
     */
    public static String conflict(List<Seen> seen, Instant now, Duration within) {
        Map<String, Long> byRegister = new LinkedHashMap<>();
        for (Seen s : seen) {
            String id = s.heartbeat().registerId();
            if (id == null || id.isBlank() || !s.fresh(now, within)) continue;
            // The first pid seen for a register is the one compared against. Two rows without a
            // pid (both 0) never conflict.
            Long other = byRegister.putIfAbsent(id, s.heartbeat().pid());
            if (other != null && other != s.heartbeat().pid()) return id;
        }
        return null;
    }

    /** Is a payment in progress on any fresh till. */
    public synchronized boolean paymentInProgress() {
        Instant now = clock.instant();
        return tills.values().stream().anyMatch(s ->
                s.fresh(now, FRESH) && s.heartbeat().paymentInProgress());
    }

    /**
     * Asks every fresh till to confirm a hold.
     *
     * @return true when a hold is now requested or already was; false when no till
     *         is reporting, in which case nothing is requested
     */
    public synchronized boolean requestHold(int expectedSecondsShown) {
        lapse();
        // A request already open keeps its original set of awaited tills and its expectedSeconds.
        if (state != HoldState.NONE) return true; // already in flight — do not re-ask
        Instant now = clock.instant();
        waitingFor.clear();
        // The awaited set is fixed here; a till that starts reporting after the request is not
        // waited for.
        tills.forEach((id, s) -> {
            if (s.fresh(now, FRESH)) waitingFor.add(id);
        });
        if (waitingFor.isEmpty()) return false;
        state = HoldState.REQUESTED;
        requestedAt = now;
        heldAt = null;
        this.expectedSeconds = expectedSecondsShown;
        return true;
    }

    /** A hold is requested or granted. */
    public synchronized boolean holdRequested() {
        lapse();
        return state != HoldState.NONE;
    }

    /**
     * A till confirms the hold. It is accepted only when the hold waits for it (or is
     * already granted) and its latest heartbeat is fresh, not doubted, idle with no
     * open bill, no register id is claimed by two processes, and its register id does
     * not contradict the given one. Once every awaited till has confirmed, the hold
     * is granted.
     */
    public synchronized boolean confirmHold(String registerId,
                                             long pid) {
        lapse();
        Instant now = clock.instant();
        String key = key(pid, registerId);
        Seen seen = tills.get(key);
        if (state == HoldState.NONE || seen == null
                || (!waitingFor.contains(key) && state != HoldState.HELD)) return false;
        Heartbeat h = seen.heartbeat();
        // The conflict test covers every fresh row, not only this till's, so one register id
        // claimed by two processes blocks every confirmation.
        boolean accepted = seen.fresh(now, FRESH) && !seen.doubted(now)
                && !h.openBill() && !h.busy()
                && conflict(new ArrayList<>(tills.values()), now, FRESH) == null
                // A blank register id on either side is tolerated.
                && (registerId == null || registerId.isBlank()
                        || h.registerId() == null
                        || Objects.equals(registerId, h.registerId()));
        if (!accepted) return false;
        waitingFor.remove(key);
        // A hold that is already HELD is not restamped, so its end time does not move.
        if (state == HoldState.REQUESTED && waitingFor.isEmpty()) {
            state = HoldState.HELD;
            heldAt = now;
        }
        return true;
    }

    /** Snapshot of the current hold. */
    public synchronized Hold hold() {
        lapse();
        // For example, a hold granted at 10:00:00 with the default 60 s refuses new bills until
        // 10:01:00. The waiting set is copied, so the snapshot does not follow later changes.
        return new Hold(state, requestedAt, heldAt,
                heldAt == null ? null : heldAt.plus(holdFor),
                expectedSeconds, Set.copyOf(waitingFor), lapsed);
    }

    /** Drop the hold. */
    public synchronized void release() {
        state = HoldState.NONE;
        requestedAt = null;
        heldAt = null;
        waitingFor.clear();
    }

    private void lapse() {
        // requestedAt is set whenever the state is REQUESTED and heldAt whenever it is HELD, so
        // neither is null where it is read. Deadlines are exclusive: a request made at 10:00:00
        // with 20 s is still open at 10:00:20 and lapses after it.
        Instant now = clock.instant();
        // A request not confirmed within confirmWithin, or a granted hold older
        // than holdFor, lapses and is counted.
        boolean expired = (state == HoldState.REQUESTED
                && now.isAfter(requestedAt.plus(confirmWithin)))
                || (state == HoldState.HELD && now.isAfter(heldAt.plus(holdFor)));
        if (expired) {
            lapsed++;
            release();
        }
    }
}
