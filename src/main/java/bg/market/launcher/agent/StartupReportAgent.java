package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Препраща отчета за пускането към издателя като анонимен проблем.
 */
public final class StartupReportAgent {

    /** Полетата от отчета, които се препращат; останалите се изпускат. */
    static final List<String> KEPT = List.of(
            "at", "elapsedSeconds", "servicesAnswer", "parts",
            "machine", "firstStart", "tillVersion", "agentReachable");

    /** Най-много знаци за JSON-а на отчета. */
    static final int MAX_STACK_CHARS = 20_000;

    /** Най-много знаци за съобщението. */
    static final int MAX_MESSAGE_CHARS = 4_000;

    private final VendorClient client;

    public StartupReportAgent(VendorClient client) {
        this.client = client;
    }

    /**
     * Изпраща само полетата от {@link #KEPT}, изчистени и съкратени.
     *
     * @param report отчетът за пускането
     */
    public void forward(JsonNode report) throws IOException {
        ObjectNode kept = Json.MAPPER.createObjectNode();
        // A null or non-object report still produces a post, with an empty JSON object.
        if (report != null && report.isObject()) {
            for (String key : KEPT) {
                // Each listed field is copied whole, including everything nested under it such as
                // parts.
                if (report.has(key)) kept.set(key, report.get(key));
            }
        }

        // The text is cleaned before it is capped, so the length limit applies to the text
        // actually sent.
        String json = LogSanitizer.clean(
                Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(kept));
        String message = LogSanitizer.clean("Пускане: " + summary(kept));

        client.postAnonymous("/v1/issues", Map.of(
                "type", "STARTUP",
                "message", cap(message, MAX_MESSAGE_CHARS),
                "stackTrace", cap(json, MAX_STACK_CHARS)
        ));
    }

    /**
     * Кратко описание: секундите до пускането и състоянието на всяка част.
     */
    static String summary(ObjectNode kept) {
        StringBuilder text = new StringBuilder();
        // A missing or null field shows as "?".
        text.append(kept.path("elapsedSeconds").asText("?")).append(" с");

        JsonNode parts = kept.path("parts");
        if (parts.isArray()) {
            text.append("; части: ");
            for (JsonNode part : parts) {
                text.append(part.path("label").asText("?")).append(' ')
                        .append(part.path("state").asText("?")).append(", ");
            }
        }
        // Only the trailing ", " is removed, as in "12 с; части: db OK, web FAIL". An empty parts
        // array leaves "; части: " at the end.
        return text.toString().replaceAll(", $", "");
    }

    private static String cap(String text, int max) {
        // The cut counts UTF-16 chars, not bytes.
        return text.length() <= max ? text : text.substring(0, max);
    }
}
