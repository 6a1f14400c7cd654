package bg.market.launcher.agent;

import java.io.IOException;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The restore-from-phone flow as the agent's panel sees it: the state machine
 * (IDLE → WAITING → RESTORING → DONE / DONE_NO_ARCHIVE / LICENCE_NEEDED,
 * with EXPIRED and FAILED on the side) together with the guards that keep a
 * restore from landing on top of existing data or a live till.
 *
 * <p>Time is injected through the {@link Clock} inside {@link RestoreSession},
 * so tests pace expiry without sleeping; the 5-sec mailbox poll is a method
 * ({@link #pollOnce}) that {@link #start} only schedules. State changes happen
 * under the instance lock so the poller and the panel never clean up twice.
 */
final class RestoreFlow {

    static final int POLL_SECONDS = 5;

    /** Where the phone drops its envelope for a session id. */
    interface Mailbox {
        Optional<String> take(String boxId) throws IOException;
    }

    /** Facts about the local install: existing data and a live till to join. */
    interface Installation {
        boolean empty() throws IOException;

        /** The live group this install could join instead, or empty. */
        Optional<String> liveTill();
    }

    /** The archive half: chain reads and the restore pipeline itself. */
    interface Backups {
        boolean hasLicence();

        /** The newest archive on the chain, or null when there is none yet. */
        String latestId() throws IOException;

        /** Stores a freshly acquired code (the phone path holds one already). */
        void setCode(String code) throws IOException;

        /** The code the backup methods already hold (resumed restores). */
        String code() throws IOException;

        void restore(String backupId, String code) throws Exception;
    }

    private final Clock clock;
    private final Supplier<String> server;
    private final Supplier<String> computer;
    private final Mailbox mailbox;
    private final Installation installation;
    private final Backups backups;
    /** Null keeps the poll manual - unit tests drive {@link #pollOnce}. */
    private final ScheduledExecutorService worker;
    private RestoreSession session;
    private String qr;
    private String state = "IDLE";
    private String error;
    private String liveTill;
    private ScheduledFuture<?> polling;

    RestoreFlow(Clock clock, Supplier<String> server, Supplier<String> computer, Mailbox mailbox,
                Installation installation, Backups backups) {
        this(clock, server, computer, mailbox, installation, backups, null);
    }

    RestoreFlow(Clock clock, Supplier<String> server, Supplier<String> computer, Mailbox mailbox,
                Installation installation, Backups backups, ScheduledExecutorService worker) {
        this.clock = clock;
        this.server = server;
        this.computer = computer;
        this.mailbox = mailbox;
        this.installation = installation;
        this.backups = backups;
        this.worker = worker;
    }

    /**
     * Opens a fresh session and returns the state map. A force overrides only
     * the live-till refusal, never the not-empty one.
     */
    Map<String, Object> start(boolean force) throws RestoreRefusal {
        // A repeat start while a live QR is showing returns the same session, so refreshing the
        // panel never swaps the QR under the phone.
        synchronized (this) {
            if ("WAITING".equals(state) && session != null && !session.expired()) {
                return state();
            }
            // A running restore is never interrupted or replaced by a new session.
            if ("RESTORING".equals(state)) {
                throw new RestoreRefusal(409, "BUSY",
                        "Възстановяването върви - изчакай да свърши.");
            }
        }
        // The emptiness check runs outside the lock because it does I/O. A failed check becomes a
        // 503 CANNOT_CHECK, never an assumed empty install.
        try {
            if (!installation.empty()) {
                throw new RestoreRefusal(409, "NOT_EMPTY", NOT_EMPTY);
            }
        } catch (IOException e) {
            throw new RestoreRefusal(503, "CANNOT_CHECK",
                    "Касата не може да провери дали инсталацията е празна - опитай след малко.");
        }
        // This probe may do network I/O, so it also runs outside the lock.
        Optional<String> live = installation.liveTill();
        synchronized (this) {
            // A restore may have started while the checks above ran unlocked.
            if ("RESTORING".equals(state)) {
                throw new RestoreRefusal(409, "BUSY",
                        "Възстановяването върви - изчакай да свърши.");
            }
            // The till is recorded even when force is set, so state() keeps reporting it after a
            // forced start.
            liveTill = live.orElse(null);
            if (live.isPresent() && !force) {
                throw new RestoreRefusal(409, "JOIN_INSTEAD",
                        "В мрежата има каса на магазина: " + live.get() + ". "
                                + "Присъедини тази каса към нея - възстановяването от архив би върнало "
                                + "стари данни в живата група.");
            }
            // Cancels the previous poll and destroys the previous key before the new session
            // exists, so an envelope meant for the old box can no longer be opened.
            end();
            session = RestoreSession.create(clock);
            qr = session.qrText(server.get(), computer.get());
            state = "WAITING";
            error = null;
            if (worker != null) {
                // The first look comes 5 s after start, then 5 s after each look finishes, so a
                // slow mailbox call never overlaps the next one. pollQuietly must swallow runtime
                // errors, because a throwing task stops all later runs of the schedule.
                polling = worker.scheduleWithFixedDelay(this::pollQuietly,
                        POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
            }
            return state();
        }
    }

    /** The state the panel polls: {@code WAITING} carries the QR inputs. */
    synchronized Map<String, Object> state() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", state);
        if (session != null && "WAITING".equals(state)) {
            out.put("qr", qr);
            out.put("digits", session.digits());
            out.put("expiresAt", session.expiresAt().toString());
        }
        if (error != null) {
            out.put("error", error);
            out.put("message", messageOf(error));
        }
        // The till is probed lazily only while idle with no session. While the probe finds
        // nothing, it is repeated on every call, under the lock.
        if (liveTill == null && session == null && !"RESTORING".equals(state)) {
            liveTill = installation.liveTill().orElse(null);
        }
        if (liveTill != null) {
            out.put("liveTill", liveTill);
        }
        return out;
    }

    /** One mailbox look: no envelope is nothing, a bad envelope fails the session. */
    void pollOnce() {
        RestoreSession current;
        synchronized (this) {
            if (session == null || !"WAITING".equals(state)) {
                return;
            }
            // Expiry is noticed only here, so with no worker EXPIRED appears only after someone
            // calls pollOnce.
            if (session.expired()) {
                end();
                state = "EXPIRED";
                return;
            }
            current = session;
        }
        Optional<String> envelope;
        // The mailbox round runs outside the lock so state() and cancel() stay responsive during
        // the HTTP call.
        try {
            envelope = mailbox.take(current.id());
        } catch (IOException e) {
            return; // a bad poll is not a verdict - the next one tries again
        }
        if (envelope.isEmpty()) {
            return;
        }
        RestoreEnvelope.Opened opened;
        synchronized (this) {
            // cancel() or a new start() may have replaced or ended the session during take; an
            // envelope for a dead session is dropped.
            if (session != current || !"WAITING".equals(state)) {
                return; // the session ended while the HTTP round ran
            }
            try {
                // open() burns the session whether it succeeds or not, so each QR gets exactly one
                // attempt.
                opened = current.open(envelope.get());
            } catch (RestoreEnvelope.Invalid bad) {
                fail("BAD_ENVELOPE");
                return;
            }
            // RESTORING is set before the lock is released, so start() answers BUSY and a
            // concurrent poll returns at the WAITING check.
            end();
            state = "RESTORING";
        }
        // Runs on the polling thread outside the lock; meanwhile state() keeps reporting
        // RESTORING.
        finish(opened.code());
    }

    /** Continues a parked (LICENCE_NEEDED) restore once a licence exists. */
    Map<String, Object> resume() throws RestoreRefusal {
        synchronized (this) {
            if (!"LICENCE_NEEDED".equals(state)) {
                throw new RestoreRefusal(409, "NOT_WAITING",
                        "Няма възстановяване, което чака лиценз.");
            }
            if (!backups.hasLicence()) {
                throw new RestoreRefusal(409, "LICENCE_NEEDED",
                        "Въведи ключа на лиценза - без него архивите не се свалят.");
            }
            // Claiming RESTORING inside the lock makes a second concurrent resume get NOT_WAITING.
            state = "RESTORING";
        }
        String code;
        try {
            code = backups.code();
        } catch (IOException e) {
            synchronized (this) {
                fail("RESTORE_FAILED");
                return state();
            }
        }
        // With no worker the restore finishes before returning, so the map shows the final state.
        // With a worker it shows RESTORING.
        if (worker == null) {
            finish(code);
        } else {
            worker.execute(() -> finish(code));
        }
        return state();
    }

    /** Drops a pending session - a cancelled QR helps nobody. */
    synchronized void cancel() {
        end();
        // Only a waiting session falls back to IDLE. FAILED, EXPIRED and DONE states stay as they
        // are, and a running restore is not stopped.
        if ("WAITING".equals(state)) {
            state = "IDLE";
        }
    }

    private void pollQuietly() {
        try {
            pollOnce();
        } catch (RuntimeException e) {
            System.out.println("[agent] Възстановяване с телефона: кръгът не се получи ("
                    + e.getClass().getSimpleName() + ")");
        }
    }

    private void finish(String code) {
        String result;
        String failure = null;
        try {
            // Checked again because minutes may have passed since start() while the phone was
            // scanning.
            if (!installation.empty()) {
                result = null;
                failure = "NOT_EMPTY"; // a sale landed while the phone was scanning
            } else if (!backups.hasLicence()) {
                // Park the code until a licence exists; resume() continues from there.
                backups.setCode(code);
                result = "LICENCE_NEEDED";
            } else {
                String archive = backups.latestId();
                if (archive == null) {
                    backups.setCode(code);
                    result = "DONE_NO_ARCHIVE"; // code stored, nothing to restore
                } else {
                    backups.restore(archive, code);
                    result = "DONE";
                }
            }
        } catch (BackupCrypto.WrongCodeException e) {
            result = null;
            failure = "WRONG_CODE";
        } catch (IOException e) {
            result = null;
            failure = "CANNOT_CHECK";
        } catch (Exception e) {
            // Only the class name is printed, so neither the code nor the exception message
            // reaches the log.
            System.out.println("[agent] Възстановяване с телефона не успя ("
                    + e.getClass().getSimpleName() + ")");
            result = null;
            failure = "RESTORE_FAILED";
        }
        synchronized (this) {
            if (failure != null) {
                fail(failure);
            } else {
                // Every non-failure branch above sets result, so the state is never null here.
                state = result;
                error = null;
            }
        }
    }

    private void fail(String code) {
        // Codes without their own message, such as RESTORE_FAILED, fall to the default text in
        // messageOf.
        end();
        state = "FAILED";
        error = code;
    }

    /**
     * Safe to call repeatedly. cancel(false) does not interrupt a look already running; that look
     * is dropped by the session check in pollOnce.
     */
    private void end() {
        if (polling != null) {
            polling.cancel(false);
            polling = null;
        }
        if (session != null) {
            session.end();
            session = null;
        }
    }

    private static String messageOf(String error) {
        return switch (error) {
            case "WRONG_CODE" -> "Кодът от телефона не е този, с който е направен архивът.";
            case "BAD_ENVELOPE" -> "Не се получи - сканирай наново и опитай пак.";
            case "NOT_EMPTY" -> NOT_EMPTY;
            case "CANNOT_CHECK" -> "Касата не можа да провери инсталацията или сървъра - опитай след малко.";
            default -> "Възстановяването не успя - виж дневника на агента.";
        };
    }

    /** Tables holding sales or articles are the stop line - never restored over. */
    static final String NOT_EMPTY =
            "Тази инсталация вече има данни (продажби или артикули) - не се възстановява върху тях.";
}
