/*
 * Serves the manager's requests about phones waiting for approval: GET lists the waiting devices,
 * and POST approves or rejects one by id. Device state lives in DeviceTokens; People is read only
 * to add names to the list. Each call returns a Result, which holds either a body with status 200
 * or a refusal status with a code and a message. ours and desk tell callers whether a path belongs
 * to one of the two prefixes.
 */
package bg.market.launcher.agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Одобряване и отказ на телефони, които чакат одобрение от управителя.
 */
public final class DeviceApprovals {

    public static final String REQUESTS = "/api/remote/manager/device-requests";
    public static final String DESK = "/agent/remote/requests";

    static final String WAITING_MESSAGE = "Чака одобрение от Управител - отворете CTRL36 Управител на телефона на управителя и одобрете този телефон.";

    /**
     * Lowercase letters and digits, 1 to 32 long. Any other id fails the pattern, and the request
     * ends in the final 404.
     */
    static final String ID = "[a-z0-9]{1,32}";

    /**
     * Group 1 is the device id and group 2 the action.
     */
    private static final Pattern ANSWER = Pattern.compile(
            "^/api/remote/manager/device-requests/(" + ID + ")/(approve|reject)$");

    private final DeviceTokens devices;
    private final People people;

    /** При успех носи тялото; при отказ - статус, код и съобщение. */
    public record Result(int status, Object body, String code, String message) {
        static Result ok(Object body) {
            return new Result(200, body, null, null);
        }

        static Result refuse(int status, String code, String message) {
            return new Result(status, null, code, message);
        }
    }

    public DeviceApprovals(DeviceTokens devices, People people) {
        this.devices = devices;
        this.people = people;
    }

    /** Дали устройството чака одобрение. */
    public static boolean waiting(DeviceTokens.Device device) {
        return device.waitingApproval();
    }

    /** Дали пътят е на заявките за устройства. */
    public static boolean ours(String path) {
        // The added "/" keeps a path like ".../device-requestsX" out; a null path gives false.
        return REQUESTS.equals(path)
                || path != null && path.startsWith(REQUESTS + "/");
    }

    static boolean desk(String path) {
        return DESK.equals(path)
                || path != null && path.startsWith(DESK + "/");
    }

    /**
     * Списък на чакащите заявки или отговор на една от тях.
     */
    public Result handle(String method, String path, People.Person manager) {
        // Only the exact list path is accepted; a GET with extra segments falls through to 404.
        if ("GET".equals(method) && REQUESTS.equals(path)) {
            return Result.ok(Map.of("requests", requests()));
        }
        Matcher m = ANSWER.matcher(path);
        if ("POST".equals(method) && m.matches()) {
            var id = m.group(1);
            boolean approve = "approve".equals(m.group(2));
            // The name is looked up before answering, for the log line only. An unknown id falls
            // back to the id itself.
            var name = devices.all().stream()
                    .filter(d -> d.id().equals(id)).map(DeviceTokens.Device::name)
                    .findFirst().orElse(id);
            // Only an approval records who decided, through the manager's full name.
            var answer = approve ? devices.approve(id, manager.fullName()) : devices.reject(id);
            return switch (answer) {
                case DONE -> {
                    System.out.println(
                            "[agent] Одобрение на устройства: „" + name + "“ (" + id + ") - "
                                    + (approve ? "одобрен" : "отказан") + " от " + manager.fullName());
                    yield Result.ok(Map.of(approve ? "approved" : "rejected", true));
                }
                // Same body as DONE but with no log line, so a repeated answer succeeds quietly.
                case ALREADY -> Result.ok(Map.of(approve ? "approved" : "rejected", true));
                // 409 with a message chosen by the action attempted.
                case NOT_WAITING -> Result.refuse(409, "NOT_WAITING", approve
                        ? "Този телефон вече не чака одобрение - спрян е от касата."
                        : "Този телефон вече е одобрен - спри го от касата (Настройки → Телефони).");
                case UNKNOWN -> Result.refuse(404, "NOT_FOUND", "Няма такава заявка - може вече да е отговорена.");
            };
        }
        // Any other method or path ends here.
        return Result.refuse(404, "NOT_FOUND", "Няма такава заявка.");
    }

    /** Чакащите устройства с имената на хората, към които са свързани. */
    List<Map<String, Object>> requests() {
        var waiting = devices.waitingApproval();
        // Хората се четат веднъж и само ако има чакащи.
        var names = new LinkedHashMap<String, String>();
        // People are read only when something is waiting, and the list is read once per call.
        if (!waiting.isEmpty()) {
            try {
                // If two people share a userId, the later one's name wins.
                for (var person : people.everyone()) names.put(person.userId(), person.fullName());
            } catch (IOException | RuntimeException ignored) {
                // без имената списъкът пак върши работа - макар и безимен
            }
        }
        var out = new ArrayList<Map<String, Object>>();
        for (var d : waiting) {
            var row = new LinkedHashMap<String, Object>();
            row.put("id", d.id());
            row.put("name", d.name());
            row.put("app", d.appName());
            // A null userId becomes "", and fullName then falls back to "" as well, because no
            // name was stored under a null key.
            row.put("userId", d.userId() == null ? "" : d.userId());
            row.put("fullName", names.getOrDefault(d.userId(), ""));
            // A missing bind time is sent as ""; otherwise the value is sent in its toString form.
            row.put("scannedAt", d.boundAt() == null ? "" : d.boundAt().toString());
            out.add(row);
        }
        return out;
    }
}
