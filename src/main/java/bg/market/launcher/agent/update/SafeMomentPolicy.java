/*
 * Decides whether an update that is already prepared may be installed now, and how. The caller
 * fills an Inputs (usually through Builder) with the release, the plan, the boot state, sales
 * history, gateway traffic, till heartbeats, backup, peer tills, disk and the manager's settings,
 * and decide returns one Decision. decide runs blocking checks in a fixed order: mode off,
 * postponement, paused rollout, disk, updating peers, then a busy till. After that it branches on
 * the planned strategy, and the S1 path goes through s1 for boot, closed-hour and past-deadline
 * rules. Every time read comes from the injected Clock and its zone, so hour-of-week slots follow
 * that zone.
 */
package bg.market.launcher.agent.update;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless apart from the clock and tunables, so one instance can serve repeated decide calls.
 */
public final class SafeMomentPolicy {

    /**
     * APPLY installs now, REQUEST_HOLD asks for the till to be held first, DEFER waits and re-asks
     * later, HOLD reports a rollout paused upstream.
     */
    public enum Kind { APPLY, REQUEST_HOLD, DEFER, HOLD }

    /**
     * OFF blocks every automatic apply; CLOSED_ONLY pushes the deadline out to the postponement
     * cap; AUTO is the only mode that allows the short-update-at-boot shortcut in s1.
     */
    public enum Mode { AUTO, CLOSED_ONLY, OFF }

    /**
     * strategy is null for DEFER and HOLD; deadline is null only when no prepared release exists;
     * notice is true once the S1 daytime path is within the notice window of the deadline.
     */
    public record Decision(Kind kind, ApplyPlanner.Strategy strategy,
            String reason, boolean atBoot, boolean banner, boolean notice,
            java.time.Instant deadline) {
    }

    /**
     * Durations and thresholds read by the policy; fallbackClosedFrom and fallbackClosedUntil are
     * local hours forming a half-open range used when sales history is too short.
     */
    public record Tunables(Duration noSale, Duration quietGateway,
            Duration idle, Duration bootOff, int bootFastSeconds,
            Duration deadline,
            Duration securityDeadline,
            Duration notice,
            Duration postponeCap,
            Duration securityPostponeCap,
            Duration heartbeatFresh,
            int minHistoryDays, int fallbackClosedFrom, int fallbackClosedUntil,
            Duration peerOff, Duration stagger) {

        /**
         * With these values an ordinary release must go in within 7 days and a security one within
         * 2; postponement is capped at 14 and 3 days; the closed-hour fallback is 01:00 up to
         * 04:59.
         */
        public static final Tunables DEFAULT =
                new Tunables(
                        Duration.ofMinutes(30),
                        Duration.ofMinutes(30),
                        Duration.ofMinutes(10),
                        Duration.ofHours(4),
                        20,
                        Duration.ofDays(7),
                        Duration.ofDays(2),
                        Duration.ofHours(24),
                        Duration.ofDays(14),
                        Duration.ofDays(3),
                        TillLink.FRESH, 14, 1, 5,
                        Duration.ofHours(2),
                        Duration.ofMinutes(10));
    }

    /**
     * zeroDowntime and mayMigrate are derived against the running version in of; expectedSeconds
     * feeds the fast-boot check in s1.
     */
    public record Release(String version, boolean zeroDowntime, boolean security,
            boolean mayMigrate, int expectedSeconds,
            java.time.Instant preparedAt, boolean rolloutPaused) {

        public static Release of(ReleaseManifest manifest,
                int expectedSeconds, java.time.Instant preparedAt,
                boolean rolloutPaused) {
            return of(manifest, null, expectedSeconds, preparedAt, rolloutPaused);
        }

        /**
         * zeroDowntime is the negation of manifest.contract(running), so a contract release takes
         * the stricter night-or-boot path in s1.
         */
        public static Release of(ReleaseManifest manifest, String running,
                int expectedSeconds, java.time.Instant preparedAt,
                boolean rolloutPaused) {
            return new Release(manifest.version(),
                    !manifest.contract(running), manifest.security(),
                    manifest.mayMigrate(running), expectedSeconds,
                    preparedAt, rolloutPaused);
        }
    }

    /**
     * offFor is how long the machine was off, compared with bootOff; wake marks a resume, and
     * wokeAt is the base time for the staggered start after waking.
     */
    public record Boot(boolean atStart, Duration offFor, boolean wake,
            java.time.Instant wokeAt) {

        /**
         * Substituted by Inputs for a null boot, so the policy treats it as not starting.
         */
        public static final Boot NONE = new Boot(false, null, false, null);

        public Boot(boolean atStart, Duration offFor) {
            this(atStart, offFor, false, null);
        }

        public Boot(boolean atStart, Duration offFor, boolean wake) {
            this(atStart, offFor, wake, null);
        }
    }

    /**
     * The int arrays are indexed by hourOfWeek and are only used when their length is 168; samples
     * counts the weeks observed per slot, zeroWeeks the weeks with no sales in that slot.
     */
    public record Activity(int[] median, int[] zeroWeeks, int weeks,
            int historyDays, java.time.Instant lastSaleAt, int recentPending, int[] samples) {

        public Activity(int[] median, int[] zeroWeeks, int weeks,
                int historyDays, java.time.Instant lastSaleAt, int recentPending) {
            this(median, zeroWeeks, weeks, historyDays, lastSaleAt, recentPending, null);
        }

        /**
         * Monday 00:00 maps to 0 and Sunday 23:00 to 167; Wednesday 14:00 gives (3-1)*24+14 = 62.
         */
        public static int hourOfWeek(LocalDateTime t) {
            return (t.getDayOfWeek().getValue() - 1) * 24 + t.getHour();
        }
    }

    public record Gateway(java.time.Instant countingSince,
            java.time.Instant lastBusinessRequestAt) {

        /**
         * Both fields null, so gatewayQuiet reports not quiet and the closed-hour path in s1 keeps
         * deferring.
         */
        public static final Gateway UNKNOWN = new Gateway(null, null);
    }

    public record Backup(boolean running, boolean due) {}

    public record Peer(String nodeId, boolean up, boolean updating,
            Duration downFor) {

        /**
         * A peer built as down gets downFor ZERO, which never exceeds a positive limit, so
         * peersMissing treats it as unreachable rather than switched off.
         */
        public Peer(String nodeId, boolean up, boolean updating) {
            this(nodeId, up, updating, up ? null : Duration.ZERO);
        }

        /**
         * Only a peer that is down, not updating and down longer than limit counts as switched
         * off; a null downFor never qualifies.
         */
        public boolean switchedOff(Duration limit) {
            return !up && !updating && downFor != null
                    && downFor.compareTo(limit) > 0;
        }
    }

    /**
     * onSince, when set, guarantees at least one notice period before the deadline (see deadline).
     */
    public record Settings(Mode mode, java.time.Instant postponeUntil,
            java.time.Instant onSince) {

        public static final Settings DEFAULT =
                new Settings(Mode.AUTO, null);

        public Settings(Mode mode, java.time.Instant postponeUntil) {
            this(mode, postponeUntil, null);
        }
    }

    public record Inputs(Release release, ApplyPlanner.Plan plan, Boot boot,
            Activity activity, Gateway gateway,
            java.util.List<TillLink.Seen> tills,
            boolean tillExpected, TillLink.Hold hold,
            Backup backup, java.util.List<Peer> peers,
            DiskGuard.Verdict disk, Settings settings, boolean trial,
            int rank) {

        /**
         * Normalises optional parts so later code can read boot, gateway, tills, peers and
         * settings without null checks; release, plan, activity, hold, backup and disk may still
         * be null and are checked where used.
         */
        public Inputs {
            boot = boot == null ? Boot.NONE : boot;
            gateway = gateway == null ? Gateway.UNKNOWN : gateway;
            tills = tills == null ? List.of() : List.copyOf(tills);
            peers = peers == null ? List.of() : List.copyOf(peers);
            settings = settings == null ? Settings.DEFAULT : settings;
        }

        public static Builder builder() {
            return new Builder();
        }
    }

    /**
     * Unset fields are passed as null and then defaulted by the Inputs constructor.
     */
    public static final class Builder {
        private Release release;
        private ApplyPlanner.Plan plan;
        private Boot boot;
        private Activity activity;
        private Gateway gateway;
        private java.util.List<TillLink.Seen> tills;
        /**
         * Defaults to true, so a store with no heartbeats at all reads as UNKNOWN rather than
         * NONE.
         */
        private boolean tillExpected = true;
        private TillLink.Hold hold;
        private Backup backup;
        private java.util.List<Peer> peers;
        private DiskGuard.Verdict disk;
        private Settings settings;
        private boolean trial;
        /**
         * Place of this till in the store's update order; 0 means no staggering in turn and
         * staggered.
         */
        private int rank;

        public Builder release(Release value) { release = value; return this; }
        public Builder plan(ApplyPlanner.Plan value) { plan = value; return this; }
        public Builder boot(Boot value) { boot = value; return this; }
        public Builder activity(Activity value) { activity = value; return this; }
        public Builder gateway(Gateway value) { gateway = value; return this; }
        public Builder tills(java.util.List<TillLink.Seen> value) {
            tills = value; return this;
        }
        public Builder tillExpected(boolean value) {
            tillExpected = value; return this;
        }
        public Builder hold(TillLink.Hold value) { hold = value; return this; }
        public Builder backup(Backup value) { backup = value; return this; }
        public Builder peers(java.util.List<Peer> value) {
            peers = value; return this;
        }
        public Builder disk(DiskGuard.Verdict value) { disk = value; return this; }
        public Builder settings(Settings value) { settings = value; return this; }
        public Builder trial(boolean value) { trial = value; return this; }
        public Builder rank(int value) { rank = value; return this; }

        public Inputs build() {
            return new Inputs(release, plan, boot, activity, gateway,
                    tills, tillExpected, hold, backup, peers, disk,
                    settings, trial, rank);
        }
    }

    /**
     * Classified by till; BUSY outranks SILENT, which outranks UNKNOWN, NONE, OPEN_BILL and IDLE
     * in that order.
     */
    enum Till {
        NONE,
        IDLE,
        OPEN_BILL,
        BUSY,
        UNKNOWN,
        SILENT
    }

    /**
     * Day, month and time shown inside the reason texts.
     */
    private static final DateTimeFormatter SHOWN =
            DateTimeFormatter.ofPattern("dd.MM HH:mm");

    private final Clock clock;
    private final Tunables tunables;

    public SafeMomentPolicy(Clock clock) {
        this(clock, Tunables.DEFAULT);
    }

    public SafeMomentPolicy(Clock clock, Tunables tunables) {
        this.clock = clock;
        this.tunables = tunables;
    }

    /**
     * Returns at the first blocking condition, so the order of checks decides which reason the
     * caller sees; a postponed release reports DEFER even if its rollout is also paused.
     */
    public Decision decide(Inputs in) {
        var now0 = clock.instant();
        var now = LocalDateTime.ofInstant(now0, clock.getZone());
        var release = in.release();
        // Without a prepared time neither the deadline nor the postponement cap can be computed,
        // so the Decision here carries no deadline.
        if (release == null || release.preparedAt() == null
                || in.plan() == null) {
            return new Decision(Kind.DEFER, null,
                    "няма подготвена версия", false, false, false, null);
        }
        var plan = in.plan();
        var strategy = plan.next();
        var postpone = postponedUntil(release, in.settings());
        var deadline = deadline(release, in.settings());
        // A release that is not zero-downtime is treated as a contract change and is never applied
        // in daytime.
        boolean contract = !release.zeroDowntime();
        boolean daytimePath = strategy == ApplyPlanner.Strategy.S1
                && !contract;
        boolean off = in.settings().mode() == Mode.OFF;
        // notice turns on from deadline minus notice onward; with a 7-day deadline and 24 h notice
        // that is day 6 after preparation.
        boolean notice = daytimePath && !off
                && !now0.isBefore(deadline.minus(tunables.notice()));
        var out = new Out(deadline, notice);
        if (off) {
            return out.defer("автоматичните обновления са изключени от "
                    + "управителя - само „Инсталирай сега“");
        }

        if (postpone != null && now0.isBefore(postpone)) {
            return out.defer("отложено от управителя до "
                    + SHOWN.format(LocalDateTime.ofInstant(postpone,
                            clock.getZone())));
        }
        // Unlike the other early exits this returns HOLD, so the caller can tell a paused rollout
        // apart from ordinary waiting.
        if (release.rolloutPaused()) {
            return new Decision(Kind.HOLD, null,
                    "доставчикът спря разпространението на версия "
                            + release.version(), false, false, notice, deadline);
        }
        if (in.disk() != null && !in.disk().ok()) {
            return out.defer(in.disk().message());
        }
        // Only one till of a store updates at a time; peers that are merely down are handled later
        // by peersMissing.
        if (in.peers().stream().anyMatch(Peer::updating)) {
            return out.defer("друга каса на магазина се обновява");
        }

        // Evaluated before the null-strategy check, so a busy till defers even a release that
        // changes nothing.
        var till = till(in, now0);
        if (till == Till.BUSY) {
            return out.defer("касата работи (плащане, печат, Z отчет или "
                    + "отворен прозорец)");
        }

        if (strategy == null) {
            return out.defer("версията не сменя нищо");
        }
        boolean atBoot = in.boot().atStart();
        boolean closed = closedHour(in.activity(), now);
        return switch (strategy) {
            case POINTER_ONLY, S3 -> out.apply(strategy, atBoot, false,
                    "нищо не спира");
            // The S4 strategy applies at boot, in a closed hour, or in a quiet hour when the till
            // is neither unknown nor silent; the Decision is built with atBoot false even when the
            // reason is boot.
            case S4 -> atBoot || closed
                     || (quietHour(in.activity(), now)
                             && till != Till.UNKNOWN && till != Till.SILENT)
                    ? out.apply(ApplyPlanner.Strategy.S4, false, false,
                            atBoot ? "при пускане" : closed
                                    ? "затворен час" : "тих час")
                    : out.defer("новият лаунчер чака тих или затворен час");
            case S1 -> s1(in, release, now0, now, closed, contract,
                    till, deadline, out);
        };
    }

    /**
     * Handles the S1 strategy in three stages: a boot or wake start, a closed hour, and past the
     * deadline during the quietest open hours; anything else defers.
     */
    private Decision s1(Inputs in, Release release, java.time.Instant now0,
            LocalDateTime now, boolean closed, boolean contract, Till till,
            java.time.Instant deadline, Out out) {
        if (in.boot().atStart()) {
            // After a wake, a silent till or an open bill means work is going on, so the boot
            // exception is not taken.
            if (in.boot().wake()
                    && (till == Till.SILENT || till == Till.OPEN_BILL)) {
                return out.defer("след събуждане касата работи - обновлението"
                        + " чака мъртво време");
            }
            // Only a wake is staggered here, from wokeAt; a cold boot ignores rank.
            var t = in.boot().wake() ? staggered(in, in.boot().wokeAt()) : null;
            if (t != null && now0.isBefore(t)) {
                return out.defer("след събуждане касите на магазина се "
                        + "обновяват една след друга; тази е "
                        + (in.rank() + 1) + "-а и започва в "
                        + SHOWN.format(LocalDateTime.ofInstant(t,
                                clock.getZone())));
            }
            var offFor = in.boot().offFor();
            boolean afterNight = offFor != null
                    && offFor.compareTo(tunables.bootOff()) >= 0;
            // A short update qualifies at boot: not a contract, no migration, at most
            // bootFastSeconds (20 by default) and mode AUTO.
            boolean fast = !contract && !release.mayMigrate()
                    && release.expectedSeconds() <= tunables.bootFastSeconds()
                    && in.settings().mode() == Mode.AUTO;
            return (afterNight || closed || fast)
                    ? out.apply(ApplyPlanner.Strategy.S1, true, false,
                            afterNight ? "пускане след нощта"
                                    : closed ? "пускане в затворен час"
                                            : "кратко обновление без миграции")
                    : out.defer("пускане посред работния ден - обновлението "
                            + "чака мъртво време");
        }
        // Closed hours are tried before the contract check, so contract releases can go in at
        // night.
        if (closed) {
            String missing = closedHourMissing(in, now0, till);
            if (missing != null) {
                return out.defer("затворен час, но " + missing);
            }
            // With rank 2, stagger 10 min and a closed stretch from 01:00, this till starts at
            // 01:20, or later if a recent sale moves the stretch start.
            var t = turn(in, now);
            if (t != null && now0.isBefore(t)) {
                return out.defer("затворен час - касите на магазина "
                        + "се обновяват една след друга; тази е "
                        + (in.rank() + 1) + "-а и започва в "
                        + SHOWN.format(LocalDateTime.ofInstant(t,
                                clock.getZone())));
            }
            return out.apply(ApplyPlanner.Strategy.S1, false, false,
                    "затворен час");
        }
        // Outside closed hours a contract release only goes in through the boot branch above.
        if (contract) {
            return out.defer("версия с промени в базата - само нощем или "
                    + "при пускане след нощта");
        }
        // Before the deadline daytime S1 waits; CLOSED_ONLY mode only changes the wording here,
        // since deadline already pushed its date out.
        if (now0.isBefore(deadline)) {
            return out.defer(in.settings().mode() == Mode.CLOSED_ONLY
                    ? "само при затворен магазин - чака затворен час"
                    : "чака мъртво време");
        }
        // A till already held by TillLink can be applied at once; otherwise the decision asks for
        // a hold.
        boolean held = in.hold() != null
                && in.hold().state() == TillLink.HoldState.HELD;
        // Past the deadline the update still waits for one of the two lowest-sale open hours of
        // the day.
        if (!quietHour(in.activity(), now)) {
            return out.defer("срокът изтече - чака най-тихия час");
        }
        // Needs every live heartbeat idle; the shortest idle time of the fresh tills must reach
        // tunables.idle unless the till is held.
        if (till == Till.IDLE && (held
                || minIdle(in, now0).compareTo(tunables.idle()) >= 0)) {
            String missing = peersMissing(in);
            if (missing != null) {
                return out.defer("срокът изтече - " + missing);
            }
            // Stagger is measured from the top of the current hour, so rank 1 with 10-minute
            // stagger waits until minute 10.
            var t = staggered(in, deadlineHour(now));
            if (t != null && now0.isBefore(t)) {
                return out.defer("срокът изтече - касите на магазина "
                        + "се обновяват една след друга; тази е "
                        + (in.rank() + 1) + "-а и започва в "
                        + SHOWN.format(LocalDateTime.ofInstant(t,
                                clock.getZone())));
            }
            // Both outcomes set banner to true; only the held case installs directly.
            return held
                    ? new Decision(Kind.APPLY, ApplyPlanner.Strategy.S1,
                            "срокът изтече - касата е задържана",
                            false, true, out.notice(), deadline)
                    : new Decision(Kind.REQUEST_HOLD, ApplyPlanner.Strategy.S1,
                            "срокът изтече - касата се задържа за обновлението",
                            false, true, out.notice(), deadline);
        }
        return out.defer("срокът изтече - чака касата да е свободна "
                + tunables.idle().toMinutes() + " минути");
    }

    /**
     * Returns null when a closed-hour apply may proceed, otherwise the first blocker found; a null
     * backup counts as not yet done.
     */
    private String closedHourMissing(Inputs in, java.time.Instant now,
            Till till) {
        var act = in.activity();
        if (act == null) {
            return "продажбите не са известни";
        }
        // A sale within noSale or any pending recent sale blocks; with 30 minutes, a sale at 01:10
        // blocks until 01:40.
        if ((act.lastSaleAt() != null
                && act.lastSaleAt().isAfter(now.minus(tunables.noSale())))
                || act.recentPending() > 0) {
            return "има продажба в последните "
                    + tunables.noSale().toMinutes() + " минути";
        }
        if (!gatewayQuiet(in.gateway(), now)) {
            return "има работа с програмата в последните "
                    + tunables.quietGateway().toMinutes() + " минути";
        }
        // Peer, open-bill and silent checks run only once the backup is known to be finished and
        // not due.
        if (in.backup() != null && !in.backup().running()
                && !in.backup().due()) {
            String peers = peersMissing(in);
            if (peers != null) {
                return peers;
            }
            if (till == Till.OPEN_BILL) {
                return "на касата има отворена сметка";
            }
            if (till == Till.SILENT) {
                return "касата не се обажда, а програмата ѝ работи";
            }
            return null;
        }
        return "архивът още не е направен";
    }

    /**
     * Returns a message for the first peer that is down but not yet switched off; up peers and
     * peers off longer than peerOff are ignored.
     */
    private String peersMissing(Inputs in) {
        for (Peer peer : in.peers()) {
            if (peer.up() || peer.switchedOff(tunables.peerOff())) {
                continue;
            }
            // downFor of zero or null shows no minutes in the message.
            long downFor = peer.downFor() == null
                    ? 0 : peer.downFor().toMinutes();
            return "друга каса не отговаря"
                    + (downFor > 0 ? " (от " + downFor + " мин)" : "");
        }
        return null;
    }

    /**
     * Start time for this till in the current closed stretch, or null for rank 0.
     */
    Instant turn(Inputs in, LocalDateTime now) {
        if (in.rank() <= 0) {
            return null;
        }
        // walk back to the first hour of the current closed stretch (at most a week)
        var hour = now.truncatedTo(ChronoUnit.HOURS);
        for (int hopped = 0;
                hopped < 168
                        && closedHour(in.activity(), hour.minusHours(1));
                hopped++) {
            hour = hour.minusHours(1);
        }
        // The walk stops once the previous hour is open, or after 168 steps when every hour of the
        // week is closed.
        Instant start = hour.atZone(clock.getZone()).toInstant();
        Instant lastSale = in.activity() == null ? null
                : in.activity().lastSaleAt();
        // The stretch start is moved to the end of the no-sale window after the last sale, so the
        // first till in the order also waits it out.
        if (lastSale != null && lastSale.plus(tunables.noSale())
                .isAfter(start)) {
            start = lastSale.plus(tunables.noSale());
        }
        return start.plus(tunables.stagger().multipliedBy(in.rank()));
    }

    /**
     * Unlike turn, the offset wraps at 60 minutes: rank 7 with 10-minute stagger gives 70 % 60 =
     * 10 minutes, and rank 6 gives 0, meaning no wait.
     */
    Instant staggered(Inputs in, Instant from) {
        if (in.rank() <= 0 || from == null) {
            return null;
        }
        // offset by this till's place in the store's order, kept within one hour
        long minutes = (tunables.stagger().multipliedBy(in.rank())
                .toMinutes()) % 60;
        return from.plus(Duration.ofMinutes(minutes));
    }

    /**
     * Start of the current local hour as an instant, the base for the past-deadline stagger.
     */
    private Instant deadlineHour(LocalDateTime now) {
        return now.truncatedTo(ChronoUnit.HOURS)
                .atZone(clock.getZone()).toInstant();
    }

    /**
     * Quiet only if counting began at least quietGateway ago and no business request came after
     * the window start; unknown counting start means not quiet.
     */
    private boolean gatewayQuiet(Gateway gateway, Instant now) {
        var quietSince = now.minus(tunables.quietGateway());
        if (gateway.countingSince() == null
                || gateway.countingSince().isAfter(quietSince)) {
            return false;
        }
        return gateway.lastBusinessRequestAt() == null
                || !gateway.lastBusinessRequestAt().isAfter(quietSince);
    }

    /**
     * Heartbeats older than heartbeatFresh are set aside; a busy, doubted or conflicting live
     * heartbeat wins over any stale one.
     */
    Till till(Inputs in, Instant now) {
        boolean expired = false;
        List<TillLink.Seen> live = new ArrayList<>();
        for (var seen : in.tills()) {
            if (seen.fresh(now, tunables.heartbeatFresh())) {
                live.add(seen);
            } else {
                expired = true;
            }
        }
        // doubted and conflict come from TillLink; either makes the till count as working.
        boolean any = live.stream().anyMatch(s ->
                s.heartbeat().busy() || s.doubted(now));
        if (any || TillLink.conflict(live, now, tunables.heartbeatFresh()) != null) {
            return Till.BUSY;
        }
        // A stale heartbeat with no busy live one reads as SILENT, which blocks closed-hour
        // applies and S4 quiet-hour applies.
        if (expired) {
            return Till.SILENT;
        }
        if (live.isEmpty() && in.tillExpected()) {
            return Till.UNKNOWN;
        }
        if (live.isEmpty()) {
            return Till.NONE;
        }
        return live.stream().anyMatch(s -> s.heartbeat().openBill())
                ? Till.OPEN_BILL
                : Till.IDLE;
    }

    /**
     * Smallest idle time among fresh heartbeats; ZERO when none are fresh, which never meets a
     * positive idle threshold.
     */
    private Duration minIdle(Inputs in, Instant now) {
        return in.tills().stream()
                .filter(s -> s.fresh(now, tunables.heartbeatFresh()))
                .map(s -> Duration.ofSeconds(s.heartbeat().idleSeconds()))
                .min(Comparator.naturalOrder())
                .orElse(Duration.ZERO);
    }

    /**
     * Decides from the weekly history when it covers all 168 slots and at least minHistoryDays,
     * else from the fixed fallback hours.
     */
    public boolean closedHour(Activity activity, LocalDateTime now) {
        if (activity == null || activity.median() == null
                || activity.median().length != 168
                || activity.historyDays() < tunables.minHistoryDays()) {
            // Half-open range: with 1 and 5, hours 1 to 4 are closed and 5 is open.
            return now.getHour() >= tunables.fallbackClosedFrom()
                    && now.getHour() < tunables.fallbackClosedUntil();
        }
        int slot = Activity.hourOfWeek(now);
        // closed when at most one in eight observed weeks had sales in this hour
        if (activity.zeroWeeks() != null && activity.zeroWeeks().length == 168
                && activity.samples() != null && activity.samples().length == 168) {
            // The slot is closed when at most one in eight of its sampled weeks had sales: 8
            // samples need 7 zero weeks, 7 samples need all 7, 16 need 14; with no samples, a zero
            // median decides.
            int count = activity.samples()[slot];
            return count <= 0 ? activity.median()[slot] == 0
                    : activity.zeroWeeks()[slot] >= count - count / 8;
        }
        // Same rule using the overall week count when per-slot samples are missing.
        if (activity.zeroWeeks() != null && activity.zeroWeeks().length == 168
                && activity.weeks() > 0) {
            return activity.zeroWeeks()[slot] >= activity.weeks() - activity.weeks() / 8;
        }
        return activity.median()[slot] == 0;
    }

    /**
     * A closed hour is never quiet; quiet hours need median history, so with missing history this
     * returns false.
     */
    public boolean quietHour(Activity activity, LocalDateTime now) {
        if (activity == null || activity.median() == null
                || activity.median().length != 168
                || closedHour(activity, now)) {
            return false;
        }
        // Start slot of today in the weekly arrays; only today's open hours compete.
        int day = (Activity.hourOfWeek(now) / 24) * 24;
        java.util.List<Integer> open = new java.util.ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            if (!closedHour(activity,
                    now.withHour(hour))) {
                open.add(hour);
            }
        }
        // the two open hours of the day with the fewest sales
        open.sort(Comparator
                .comparingInt((Integer h) ->
                        activity.median()[day + h])
                .thenComparingInt(h -> h));
        // Fewer than two open hours makes all of them quiet; ties on median go to the earlier
        // hour.
        return open.subList(0, Math.min(2, open.size()))
                .contains(now.getHour());
    }

    /**
     * Clamps the manager's postponement to preparedAt plus the cap; asking for day 20 on an
     * ordinary release yields day 14.
     */
    public Instant postponedUntil(Release release, Settings settings) {
        if (settings == null || settings.postponeUntil() == null
                || release.preparedAt() == null) {
            return null;
        }
        var cap = release.preparedAt().plus(release.security()
                ? tunables.securityPostponeCap() : tunables.postponeCap());
        return settings.postponeUntil().isAfter(cap) ? cap
                : settings.postponeUntil();
    }

    /**
     * Takes the latest of the base deadline, the capped postponement, the cap itself in
     * CLOSED_ONLY, and onSince plus notice; preparedAt must be set, which decide checks first.
     */
    public Instant deadline(Release release, Settings settings) {
        var deadline = release.preparedAt().plus(release.security()
                ? tunables.securityDeadline() : tunables.deadline());
        var postponed = postponedUntil(release, settings);
        if (postponed != null && postponed.isAfter(deadline)) {
            deadline = postponed;
        }
        if (settings != null && settings.mode() == Mode.CLOSED_ONLY) {
            var cap = release.preparedAt().plus(release.security()
                    ? tunables.securityPostponeCap() : tunables.postponeCap());
            if (cap.isAfter(deadline)) {
                deadline = cap;
            }
        }
        // Turning updates back on at day 13.5 with 24 h notice moves a day-10 deadline to day
        // 14.5.
        if (settings != null && settings.onSince() != null
                && settings.onSince().plus(tunables.notice()).isAfter(deadline)) {
            deadline = settings.onSince().plus(tunables.notice());
        }

        return deadline;
    }

    /**
     * Caps a new request relative to now, not to preparedAt; postponedUntil applies the
     * preparation-based cap again when deciding.
     */
    public Instant capPostpone(Instant requested, boolean security) {
        var cap = clock.instant().plus(security
                ? tunables.securityPostponeCap() : tunables.postponeCap());
        return requested == null ? null
                : requested.isAfter(cap) ? cap : requested;
    }

    /**
     * Carries the deadline and notice flag computed once in decide into every DEFER and APPLY it
     * builds.
     */
    private record Out(java.time.Instant deadline, boolean notice) {

        Decision defer(String reason) {
            return new Decision(Kind.DEFER, null, reason, false, false,
                    notice, deadline);
        }

        Decision apply(ApplyPlanner.Strategy strategy, boolean atBoot,
                boolean banner, String reason) {
            return new Decision(Kind.APPLY, strategy, reason, atBoot,
                    banner, notice, deadline);
        }
    }
}
