package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Записва в дневника решенията на управителя за уеб клиентите: одобрение, отказ и спиране на достъп.
 */
final class ClientDecisions {

    /**
     * Unanchored fragment, used only as a piece of the patterns below. The hex digits match in
     * either case.
     */
    static final String REQUESTS = "/api/auth/clients/requests";
    static final String CLIENTS = "/api/auth/clients";
    static final String UUID_REGEX = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    /**
     * The patterns are anchored at both ends, so a longer path such as ".../approve/x" is not a
     * decision.
     */
    private static final Pattern DECIDE = Pattern.compile(
            "^/api/auth/clients/requests/" + UUID_REGEX + "/(approve|reject)$");
    private static final Pattern REVOKE = Pattern.compile(
            "^/api/auth/clients/" + UUID_REGEX + "/revoke$");

    static final String APPROVED = "CLIENT_APPROVED";
    static final String REJECTED = "CLIENT_REJECTED";
    static final String REVOKED = "CLIENT_REVOKED";

    private final AgentDiary diary;

    ClientDecisions(AgentDiary diary) {
        this.diary = diary;
    }

    /** Видът на решението по метод и път, или null, ако заявката не е решение за клиент. */
    static String type(String method, String path) {
        if (!"POST".equals(method) || path == null) return null;
        Matcher decide = DECIDE.matcher(path);
        if (decide.matches()) {
            // The group can only be "approve" or "reject", so everything that is not "approve" is
            // a rejection.
            return "approve".equals(decide.group(1)) ? APPROVED : REJECTED;
        }
        return REVOKE.matcher(path).matches() ? REVOKED : null;
    }

    /** Пишем САМО при 2xx - заявка, която сървърът е отказал, никой не е пуснал. */
    void after(String method, String path, int status, byte[] answer, People.Person manager) {
        String type = type(method, path);
        // Integer division picks the status class. For example, 204 / 100 = 2 is written, and 302
        // / 100 = 3 is skipped.
        if (type == null || status / 100 != 2) return;

        String name = "компютър";
        String address = null;
        try {
            JsonNode node = Json.MAPPER.readTree(answer);
            // If a field is missing or the body is not JSON, the default name stays and the
            // address is left out.
            if (node.hasNonNull("name")) name = node.get("name").asText();
            if (node.hasNonNull("address")) address = node.get("address").asText();
        } catch (Exception ignored) {
            // отговорът е за показване - без него решението пак е станало
        }

        String what = "„" + name + "“" + (address == null ? "" : ", " + address);
        String details = switch (type) {
            case APPROVED -> "Одобрен от CTRL36 Управител: " + what;
            case REJECTED -> "Отказан от CTRL36 Управител: " + what;
            default -> "Спрян достъп от CTRL36 Управител: " + what;
        };
        System.out.println("[agent] Уеб клиенти: " + details + " - " + manager.fullName());
        diary.write(manager, type, details, "решението за " + what);
    }
}
