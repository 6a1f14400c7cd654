/*
 * Runs at most one operator-requested action at a time against the till program, which picks work
 * up through its heartbeat. run and undo validate a request and create a WAITING task. heard hands
 * that task to a heartbeat that advertises help tasks and marks it RUNNING. result or tick then
 * finishes it as DONE or FAILED. All public entry points are synchronized because they share the
 * current task, the undo offer and the two heartbeat timestamps. Every finish and every refusal is
 * written to the diary.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** The allowlisted operator actions, their parameters, the pickup, and their single-step undo. */
public final class HelpActions {
    /**
     * The order of this list sets the order in which describe lists the actions, and run refuses
     * any name not in it. So "undo" can only be started through undo().
     */
    public static final List<String> ACTIONS = List.of("rerun_setup", "probe", "save_device",
            "driver_task", "device_manager", "restart_till");
    public static final Set<String> FRAMES = Set.of("run", "undo", "task");

    public enum State { WAITING, RUNNING, DONE, FAILED }

    // Technician-facing Bulgarian names for the actions.
    private static final Map<String, String> TITLES = Map.of(
            "rerun_setup", "настройката на апарата отначало",
            "probe", "проба на апарата",
            "save_device", "запис на апарата като апарат на касата",
            "driver_task", "задачата за драйверите на Windows",
            "device_manager", "„Диспечер на устройствата“ за човека на касата",
            "restart_till", "рестарт на програмата на касата",
            "undo", "връщане на последния запис на апарата");

    /**
     * Accepts COM1 to COM999 with no leading zero. COM0, COM05 and COM1000 all fail to match.
     */
    private static final Pattern PORT = Pattern.compile("COM[1-9][0-9]{0,2}");
    /**
     * A capital letter followed by 1 to 31 capitals, digits or underscores, giving 2 to 32
     * characters in total.
     */
    private static final Pattern PROTOCOL = Pattern.compile("[A-Z][A-Z0-9_]{1,31}");
    /**
     * Only membership is checked, so the order of the entries does not matter.
     */
    static final Set<Integer> BAUDS = Set.of(115200, 9600, 19200, 38400, 57600, 4800,
            2400, 1200, 14400);
    /**
     * Serves both as the allowlist of parameter names and as the list of required ones. clean
     * refuses any name not listed for the action and any listed name that is missing.
     */
    private static final Map<String, List<String>> PARAMS = Map.of(
            "rerun_setup", List.of(),
            "probe", List.of("port", "baud"),
            "save_device", List.of("protocol", "port", "baud"),
            "driver_task", List.of(),
            "device_manager", List.of(),
            "restart_till", List.of());

    /**
     * A heartbeat counts as fresh for this long after it was heard. tillReady uses it for both
     * kinds of heartbeat.
     */
    static final Duration TILL_FRESH = Duration.ofSeconds(45);
    /**
     * PICKUP is measured from createdAt and RUN_LIMIT from handedAt, both in tick.
     */
    static final Duration PICKUP = Duration.ofSeconds(60);
    static final Duration RUN_LIMIT = Duration.ofMinutes(8);
    static final int MAX_BODY_BYTES = 64 * 1024;

    private final Supplier<String> sessionId;
    private final HelpLine.Diary diary;
    private final Clock clock;
    /**
     * Stays set after the task finishes, so task() can still show the last outcome. start replaces
     * it only once it is no longer busy.
     */
    private Task current;
    /**
     * The last successful save_device. It is offered for undo only while the current session id
     * equals the one it was created under.
     */
    private Task undoable;
    /**
     * Time of the last heartbeat that advertised helpTasks. heardWithout records heartbeats that
     * did not.
     */
    private Instant heardWithTasks;
    private Instant heardWithout;

    private static final class Task {
        /**
         * result must echo this id, so a report meant for an earlier task cannot finish a newer
         * one.
         */
        final String id = UUID.randomUUID().toString();
        final String action;
        final ObjectNode params;
        final String sessionId;
        final Instant createdAt;
        State state = State.WAITING;
        Instant handedAt;
        Instant finishedAt;
        boolean ok;
        String message;
        JsonNode data;

        Task(String action, ObjectNode params, String sessionId, Instant createdAt) {
            this.action = action;
            this.params = params;
            this.sessionId = sessionId;
            this.createdAt = createdAt;
        }

        boolean busy() {
            return state == State.WAITING || state == State.RUNNING;
        }
    }

    public HelpActions(Supplier<String> sessionId, HelpLine.Diary diary, Clock clock) {
        this.sessionId = sessionId;
        this.diary = diary;
        this.clock = clock;
    }

    /** The actions that may be requested, with their titles and whether undoing is offered. */
    public static List<Map<String, Object>> describe() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String action : ACTIONS) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("action", action);
            a.put("kind", switch (action) {
                case "driver_task", "device_manager" -> "W";
                case "restart_till" -> "P";
                default -> "D";
            });
            a.put("params", PARAMS.get(action));
            a.put("title", TITLES.get(action));
            // Matches finish, where only a successful save_device becomes undoable.
            a.put("undo", "save_device".equals(action) ? "yes"
                    : "driver_task".equals(action) ? "never" : "no");
            out.add(a);
        }
        return out;
    }

    public synchronized HelpRoutes.Reply run(JsonNode body) {
        // A missing body or action gives "", which is not in ACTIONS, so the request is refused
        // with 422 and the refusal is logged.
        String action = body == null ? "" : body.path("action").asText("");
        JsonNode params = body == null ? null : body.path("params");
        if (!ACTIONS.contains(action)) {
            return refuse(action, new HelpRefusal(422, "Непознато действие."));
        }
        ObjectNode clean;
        try {
            clean = clean(action, params);
        } catch (HelpRefusal refusal) {
            return refuse(action, refusal);
        }
        return start(action, clean);
    }

    public synchronized HelpRoutes.Reply undo() {
        String session = sessionId.get();
        // Refused when nothing has been saved, when there is no session, or when the save happened
        // in a different session.
        if (undoable == null || session == null || !session.equals(undoable.sessionId)) {
            return refuse("undo", new HelpRefusal(409,
                    "Няма какво да се върне в тази сесия."));
        }
        // The undo task carries empty params and still goes through the same busy and readiness
        // checks in start.
        return start("undo", Json.MAPPER.createObjectNode());
    }

    public synchronized HelpRoutes.Reply task() {
        Map<String, Object> out = new LinkedHashMap<>();
        // May be a finished task, in which case its state, ok and message show the last outcome.
        out.put("task", current == null ? null : view(current));
        String session = sessionId.get();
        out.put("undo", undoable != null && session != null && session.equals(undoable.sessionId));
        out.put("tillReady", tillReady());
        return HelpRoutes.Reply.json(200, out);
    }

    /** Records the agent's heartbeat and hands a waiting task to the till. */
    public synchronized Map<String, Object> heard(JsonNode heartbeat) {
        Instant now = clock.instant();
        Map<String, Object> out = new LinkedHashMap<>();
        // A heartbeat that does not advertise helpTasks marks the till as running a version
        // without help actions. tillReady then reports "old" while that heartbeat stays fresh.
        if (heartbeat == null || !heartbeat.path("helpTasks").asBoolean(false)) {
            heardWithout = now;
            return out;
        }
        heardWithTasks = now;
        String session = sessionId.get();
        out.put("helpSession", session != null);
        if (current == null || current.state != State.WAITING) {
            return out;
        }
        // If the session ended or changed after the task was created, the task fails here instead
        // of being handed over. This also covers a task created while sessionId returned null.
        if (session == null || !session.equals(current.sessionId)) {
            finish(current, false, "Сесията приключи, преди касата да вземе действието.", null);
            return out;
        }
        // After this point later heartbeats skip the task, because its state is no longer WAITING,
        // so each task is handed over at most once.
        current.state = State.RUNNING;
        current.handedAt = now;
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", current.id);
        task.put("action", current.action);
        task.put("params", current.params);
        task.put("sessionId", current.sessionId);
        out.put("helpTask", task);
        return out;
    }

    public synchronized HelpRoutes.Reply result(JsonNode body) {
        String id = body == null ? "" : body.path("id").asText("");
        // A result arriving after tick has already failed the task gets 409, because the task is
        // no longer RUNNING.
        if (current == null || current.state != State.RUNNING || !current.id.equals(id)) {
            return HelpRoutes.Reply.refused(new HelpRefusal(409,
                    "Няма такова действие, което да чака резултат."));
        }
        JsonNode data = body.path("data");
        // A missing ok counts as failure. The message is cut to 400 characters, and data is kept
        // only when it is a JSON object.
        finish(current, body.path("ok").asBoolean(false),
                shortText(body.path("message").asText(""), 400),
                data.isObject() ? data : null);
        return HelpRoutes.Reply.json(200, Map.of("taken", true));
    }

    /** The timeouts: a pickup that never came, and a run that never reported back. */
    public synchronized void tick() {
        if (current == null || !current.busy()) {
            return;
        }
        Instant now = clock.instant();
        if (current.state == State.WAITING && !now.isBefore(current.createdAt.plus(PICKUP))) {
            finish(current, false, "Касата не взе действието за " + PICKUP.toSeconds() + " секунди.",
                    null);
        } else if (current.state == State.RUNNING
                && !now.isBefore(current.handedAt.plus(RUN_LIMIT))) {
            finish(current, false,
                    "Касата не върна резултат за " + RUN_LIMIT.toMinutes() + " минути.", null);
        }
    }

    private HelpRoutes.Reply start(String action, ObjectNode params) {
        // Enforces one task at a time. A finished task does not block a new one.
        if (current != null && current.busy()) {
            return refuse(action, new HelpRefusal(409,
                    "Друго действие още върви - изчакай резултата му."));
        }
        // Refuses when no fresh heartbeat with help tasks exists. The message depends on whether
        // the till was heard at all.
        String ready = tillReady();
        if (!"ok".equals(ready)) {
            return refuse(action, new HelpRefusal(409, "old".equals(ready)
                    ? "Не може - касата е стара: програмата ѝ не пуска действия на помощта. Обнови я."
                    : "Програмата на касата не е пусната - действието няма кой да изпълни."));
        }
        current = new Task(action, params, sessionId.get(), clock.instant());
        return HelpRoutes.Reply.json(202, Map.of("task", view(current)));
    }

    private String tillReady() {
        Instant now = clock.instant();
        // A fresh heartbeat with tasks wins even if a later one without them arrived. Example:
        // heard with tasks at 10:00:00, so at 10:00:44 the result is "ok", but at 10:00:45 the
        // check falls through.
        if (heardWithTasks != null && now.isBefore(heardWithTasks.plus(TILL_FRESH))) {
            return "ok";
        }
        return heardWithout != null && now.isBefore(heardWithout.plus(TILL_FRESH))
                ? "old" : "none";
    }

    private void finish(Task task, boolean ok, String message, JsonNode data) {
        task.state = ok ? State.DONE : State.FAILED;
        task.ok = ok;
        task.message = message;
        task.data = data;
        task.finishedAt = clock.instant();
        // Only a saved device may be undone; a successful undo clears the offer.
        if (ok && "save_device".equals(task.action)) {
            undoable = task;
        } else if (ok && "undo".equals(task.action)) {
            undoable = null;
        }
        diary.write("HELP_ACTION", "Одобрено от разработчика: "
                + TITLES.getOrDefault(task.action, task.action) + words(task.params)
                + " - " + (ok ? "готово" : "неуспешно")
                + (message == null || message.isBlank() ? "." : ": " + message));
    }

    private HelpRoutes.Reply refuse(String action, HelpRefusal refusal) {
        // The action name is shortened to 40 characters because for unknown actions it is the
        // caller's own text.
        diary.write("HELP_ACTION", "От разработчика: „" + shortText(action, 40) + "“ - отказано ("
                + refusal.status() + "): " + refusal.getMessage());
        return HelpRoutes.Reply.refused(refusal);
    }

    private static ObjectNode clean(String action, JsonNode params) {
        List<String> wanted = PARAMS.get(action);
        ObjectNode out = Json.MAPPER.createObjectNode();
        // Absent or null params are accepted here. Each required name is then still checked below,
        // so only actions with no parameters pass without them.
        if (params != null && !params.isMissingNode() && !params.isNull()) {
            if (!params.isObject()) {
                throw new HelpRefusal(422, "Параметрите не са обект.");
            }
            Iterator<String> names = params.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                // Unknown names are refused before any value is looked at.
                if (!wanted.contains(name)) {
                    throw new HelpRefusal(422,
                            "Неочакван параметър „" + shortText(name, 20) + "“.");
                }
            }
        }
        for (String name : wanted) {
            // value is null when the name is absent, which every case below treats as a refusal.
            JsonNode value = params == null ? null : params.get(name);
            switch (name) {
                case "port" -> {
                    if (value == null || !value.isTextual() || !PORT.matcher(value.asText()).matches()) {
                        throw new HelpRefusal(422, "Портът трябва да е COM порт (напр. COM5).");
                    }
                    out.put(name, value.asText());
                }
                case "baud" -> {
                    // isIntegralNumber rejects 9600.0, and the text "9600" is not a number, so
                    // both are refused even though they would convert.
                    if (value == null || !value.canConvertToInt() || !value.isIntegralNumber()
                            || !BAUDS.contains(value.asInt())) {
                        throw new HelpRefusal(422,
                                "Скоростта трябва да е от списъка на касата.");
                    }
                    out.put(name, value.asInt());
                }
                case "protocol" -> {
                    if (value == null || !value.isTextual()
                            || !PROTOCOL.matcher(value.asText()).matches()) {
                        throw new HelpRefusal(422,
                                "Протоколът трябва да е име от списъка на касата.");
                    }
                    out.put(name, value.asText());
                }
                default -> throw new HelpRefusal(422, "Непознат параметър.");
            }
        }
        return out;
    }

    /**
     * Times are rendered with Instant.toString in ISO-8601 form. handedAt and finishedAt stay null
     * until those steps happen.
     */
    private static Map<String, Object> view(Task task) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", task.id);
        out.put("action", task.action);
        out.put("params", task.params);
        out.put("state", task.state.name());
        out.put("createdAt", task.createdAt.toString());
        out.put("handedAt", task.handedAt == null ? null : task.handedAt.toString());
        out.put("finishedAt", task.finishedAt == null ? null : task.finishedAt.toString());
        out.put("ok", task.ok);
        out.put("message", task.message);
        out.put("data", task.data);
        return out;
    }

    /**
     * Uses a fixed order regardless of the JSON field order. Example: {"baud":9600,"port":"COM5"}
     * gives " (COM5, 9600)", and an undo's empty params gives "".
     */
    private static String words(ObjectNode params) {
        List<String> parts = new ArrayList<>();
        for (String name : List.of("protocol", "port", "baud")) {
            if (params != null && params.has(name)) {
                parts.add(params.get(name).asText());
            }
        }
        return parts.isEmpty() ? "" : " (" + String.join(", ", parts) + ")";
    }

    private static String shortText(String text, int max) {
        // Control characters become spaces before stripping, so a diary line cannot be split by
        // newlines in caller text. Text longer than max is cut to max characters and "…" is
        // appended.
        String t = text == null ? "" : text.replaceAll("\\p{Cntrl}", " ").strip();
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }
}
