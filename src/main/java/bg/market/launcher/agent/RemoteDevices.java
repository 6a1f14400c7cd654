package bg.market.launcher.agent;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Списъкът с телефоните и спирането им.
 *
 *   GET  /api/remote/manager/devices            { devices: [...] }
 *   POST /api/remote/manager/devices/{id}/stop  { stopped: true }
 */
public final class RemoteDevices {

    /**
     * Both routes hang off this prefix. The stop route must also stay under it, or ours() would
     * not claim it.
     */
    public static final String DEVICES = "/api/remote/manager/devices";

    /**
     * The id is 1 to 32 lowercase letters or digits. Any other id gets a 404 before any device
     * lookup.
     */
    private static final Pattern STOP =
            Pattern.compile("^/api/remote/manager/devices/([a-z0-9]{1,32})/stop$");

    /** Типът на записа в дневника при спиране. */
    static final String AUDIT_TYPE = "PHONE_STOPPED";

    private final DeviceTokens devices;
    private final People people;
    private final AgentDiary diary;

    public RemoteDevices(DeviceTokens devices, People people, LocalJwt jwt,
                         HttpClient http, String gateway) {
        this.devices = devices;
        this.people = people;
        this.diary = new AgentDiary(jwt, http, gateway);
    }

    /** Дали пътят е наш. */
    public static boolean ours(String path) {
        // The "/" suffix means a path like DEVICES + "x" is not ours.
        return DEVICES.equals(path) || (path != null && path.startsWith(DEVICES + "/"));
    }

    public DeviceApprovals.Result handle(String method, String path,
                                         People.Person manager, String ownId) {
        if ("GET".equals(method) && DEVICES.equals(path)) {
            return DeviceApprovals.Result.ok(Map.of("devices", list(ownId)));
        }

        Matcher m = STOP.matcher(path);
        // Every method or path other than the two routes gets 404, including a GET on a stop path.
        if (!"POST".equals(method) || !m.matches()) {
            return DeviceApprovals.Result.refuse(404, "NOT_FOUND", "Няма такова устройство.");
        }
        String id = m.group(1);

        // Телефонът, от който идва заявката, не се спира оттук.
        if (id.equals(ownId)) {
            return DeviceApprovals.Result.refuse(409, "OWN_DEVICE",
                    "Това е телефонът, от който работиш - спри го от касата "
                            + "или от друг телефон с Управител.");
        }
        Optional<DeviceTokens.Device> found = devices.all().stream()
                .filter(d -> d.id().equals(id)).findFirst();
        if (found.isEmpty()) {
            return DeviceApprovals.Result.refuse(404, "NOT_FOUND",
                    "Няма такова устройство - може вече да е премахнато.");
        }
        DeviceTokens.Device phone = found.get();

        // Повторно спиране е тих успех, без нов запис в дневника.
        if (phone.stoppedAt() != null) {
            return DeviceApprovals.Result.ok(Map.of("stopped", true));
        }
        // Removal comes before the log line and the audit, so both only record an actual stop.
        devices.remove(id);
        System.out.println("[agent] Устройства: \u201E" + phone.name()
                + "\u201C (" + id + ") - спрян от " + manager.fullName());
        audit(manager, phone);
        return DeviceApprovals.Result.ok(Map.of("stopped", true));
    }

    /** Списъкът, по който управителят решава кой телефон да спре. */
    List<Map<String, Object>> list(String ownId) {
        // Имената на хората по userId, за да се подпише всеки телефон.
        Map<String, String> names = new LinkedHashMap<>();
        // Any failure here leaves the map empty, and every row's fullName becomes "".
        try {
            // If two people share a userId, the later one's name wins.
            for (People.Person p : people.everyone()) names.put(p.userId(), p.fullName());
        } catch (IOException | RuntimeException e) {
            // Без имената телефоните се показват анонимно.
        }

        List<Map<String, Object>> out = new ArrayList<>();
        for (DeviceTokens.Device d : devices.all()) {
            // Unused registrations never reach the manager's list.
            if (unused(d)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", d.id());
            row.put("name", d.name());
            row.put("app", d.appName());
            // Missing values and timestamps become "", so the client always gets strings here.
            row.put("fullName", d.userId() == null ? "" : names.getOrDefault(d.userId(), ""));
            row.put("createdAt", d.createdAt() == null ? "" : d.createdAt().toString());
            row.put("boundAt", d.boundAt() == null ? "" : d.boundAt().toString());
            row.put("lastUsed", d.lastUsed() == null ? "" : d.lastUsed().toString());
            row.put("stopped", d.stoppedAt() != null);
            row.put("waitingApproval", d.waitingApproval());
            // Собственият телефон се показва, но се отбелязва.
            row.put("self", d.id().equals(ownId));
            out.add(row);
        }
        return out;
    }

    /**
     * Неизползвана регистрация: подписана, но без installId, или неподписана,
     * която още носи началното име "Нов телефон - чака сканиране".
     */
    static boolean unused(DeviceTokens.Device d) {
        // A signed device is unused only without an installId. An unsigned one counts only while
        // its name equals the placeholder. Once renamed, it is listed.
        return d.signed() ? d.installId() == null
                : "\u041d\u043e\u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d - \u0447\u0430\u043a\u0430 \u0441\u043a\u0430\u043d\u0438\u0440\u0430\u043d\u0435".equals(d.name());
    }

    /** Записът в дневника при спиране на телефон. */
    private void audit(People.Person manager, DeviceTokens.Device phone) {
        // The sklad flag wins over store. A device with neither flag is labelled as the manager
        // app.
        String where = phone.sklad() ? " (CTRL36 Склад)"
                     : phone.store() ? " (CTRL36 Заявки)" : " (CTRL36 Управител)";
        diary.write(manager, AUDIT_TYPE,
                "Спрян от CTRL36 Управител: " + phone.name() + where,
                "спирането на \u201E" + phone.name() + "\u201C");
    }

}
