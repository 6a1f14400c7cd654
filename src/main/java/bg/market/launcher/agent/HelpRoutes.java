/*
 * Answers routed help requests. The four read actions are served from Sources, fiscalLines from
 * the optional HelpDeviceLines, and run, undo, task and frame from the optional HelpActions and
 * HelpFrames. An absent collaborator makes its actions unknown. Names are checked in a fixed
 * order: the ALLOWED_DESPITE list first, then the forbidden-word filter with 403, then the switch,
 * where anything unmatched gets 422. Outgoing text passes the local scrub for tokens and secret
 * settings, then HelpScrubber with the names list, which is read from a volatile supplier on each
 * request.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Маршрутите на линията за помощ. Отговорите минават през {@link HelpScrubber}; действията със
 * забранени думи в името се отказват с 403, непознатите — с 422.
 */
public final class HelpRoutes {

    /** Действията, които порталът получава при отварянето на сесия. */
    public static final java.util.List<String> ACTIONS = java.util.List.of(
            "state", "versions", "settings", "logs",
            "frame", "fiscalLines");

    /** Действия, които минават въпреки забранените думи в името си. */
    static final java.util.List<String> ALLOWED_DESPITE = java.util.List.of("fiscalLines");

    /** Колко последни реда от лога се връщат. */
    public static final int LOG_LINES = 500;

    /** Настройките, които могат да се прочетат. */
    static final java.util.List<String> SETTINGS = java.util.List.of(
            "server", "installationId", "remoteEnabled", "backupEnabled", "backupHour",
            "updateMode", "updatePostponeUntil", "updateOnSince", "update.maxKBps", "helpGrantUntil",
            "helpGrantRole", "helpGrantMode");

    /** Думи, с които действието се отказва. */
    private static final java.util.List<String> FORBIDDEN = java.util.List.of(
            "api", "remote", "print", "receipt", "storno", "report", "cash", "fiscal",
            "datetime", "firmware", "sale", "payment", "refund",
            "bill", "user", "password", "licen", "backup", "update", "approve",
            "device", "phone", "token", "secret", "key");

    /** Имена, които се отказват при точно съвпадение. */
    private static final java.util.List<String> FORBIDDEN_EXACT = java.util.List.of(
            "", "");

    /** Bearer токени в лога. */
    private static final Pattern BEARER = Pattern.compile("(?i)bearer\\s+\\S+");

    /** Лицензният ключ в лога. */
    private static final Pattern LICENCE = Pattern.compile(
            "");

    /** Тайни двойки ключ = стойност или ключ: стойност. */
    private static final Pattern SECRET_PAIR = Pattern.compile(
            "(?i)(secret|password|token|licenseKey|licenceKey)(\\s*[=:]\\s*)\\S+");

    /**
     * settings() is called anew on each settings, logs or fiscalLines request, so secret values
     * are collected from its current result every time.
     */
    public interface Sources {
        JsonNode state();

        JsonNode versions();

        Map<String, String> settings();

        List<String> logLines();
    }

    /**
     * json serializes with Json.MAPPER and falls back to a 500 with an empty JSON object when
     * serialization fails.
     */
    public record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, Object value) {
            try {
                return new Reply(status, "application/json; charset=UTF-8",
                        Json.MAPPER.writeValueAsBytes(value));
            } catch (JsonProcessingException e) {
                return new Reply(500, "application/json; charset=UTF-8",
                        "{}".getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * A refusal keeps its own status, and its body holds only the message.
         */
        static Reply refused(HelpRefusal refusal) {
            return json(refusal.status(), Map.of("message", refusal.getMessage()));
        }
    }

    private final Sources sources;
    private final HelpActions actions;
    /**
     * Defaults to an empty list and is read through get() on each request, so names set later
     * apply from the next reply on.
     */
    private volatile java.util.function.Supplier<java.util.List<String>> names =
            java.util.List::of;

    public HelpRoutes(Sources sources) {
        this(sources, null);
    }

    public HelpRoutes(Sources sources, HelpActions actions) {
        this(sources, actions, null);
    }

    /**
     * A null actions or frames makes the actions they serve answer 422 rather than fail.
     */
    public HelpRoutes(Sources sources, HelpActions actions, HelpFrames frames) {
        this.sources = sources;
        this.actions = actions;
        this.frames = frames;
    }

    private final HelpFrames frames;

    /** Имената, които се скриват с ***. */
    public void names(java.util.function.Supplier<java.util.List<String>> names) {
        // A null supplier resets to the empty list, so get() is never called on null.
        this.names = names == null ? java.util.List::of : names;
    }

    /** Линиите на фискалното устройство. */
    private volatile HelpDeviceLines deviceLines;

    /**
     * The field is volatile, so a value set from another thread is seen by later fiscalLines
     * requests.
     */
    public void deviceLines(HelpDeviceLines lines) {
        this.deviceLines = lines;
    }

    public Reply route(String action, JsonNode params) {
        // A null action is treated as an empty name, and surrounding spaces are stripped, so "
        // logs " routes as "logs".
        String name = action == null ? "" : action.strip();
        // fiscalLines съдържа забранена дума, затова се пуска преди проверката.
        if (ALLOWED_DESPITE.contains(name)) return Reply.json(200, fiscalLines());
        // The filter matches substrings, so names such as "userList" or "apiKeys" get 403, not
        // 422.
        if (forbidden(name)) {
            return Reply.refused(new HelpRefusal(403,
                    "Това не се позволява през помощта."));
        }
        return switch (name) {
            case "state" -> Reply.json(200, scrubbed(sources.state()));
            case "versions" -> Reply.json(200, scrubbed(sources.versions()));
            case "settings" -> Reply.json(200, settings());
            case "logs" -> Reply.json(200, logs());
            // Без actions задачите не съществуват.
            case "run" -> actions == null ? unknown() : actions.run(params);
            case "undo" -> actions == null ? unknown() : actions.undo();
            case "task" -> actions == null ? unknown() : actions.task();
            case "frame" -> frames == null ? unknown() : frames.frame();
            default -> unknown();
        };
    }

    private static Reply unknown() {
        return Reply.refused(new HelpRefusal(422, "Непознато действие."));
    }

    /** Пътища и имена със забранени думи се отказват. */
    static boolean forbidden(String name) {
        // A leading slash or any backslash counts as a path and is refused outright.
        if (name.startsWith("/") || name.contains("\\")) return true;
        // Lowercasing with Locale.ROOT makes the check independent of case and default locale, so
        // "Token" and "TOKEN" both hit "token".
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return FORBIDDEN_EXACT.contains(lower)
                || FORBIDDEN.stream().anyMatch(lower::contains);
    }

    private ObjectNode settings() {
        Map<String, String> all = sources.settings();
        java.util.List<String> who = names.get();
        ObjectNode out = Json.MAPPER.createObjectNode();
        // Only whitelisted keys are copied, in SETTINGS order. A key missing from the source is
        // left out rather than sent as null, and each value passes through HelpScrubber.
        for (String key : SETTINGS) {
            if (all.containsKey(key)) out.put(key, HelpScrubber.scrub(all.get(key), who));
        }
        return out;
    }

    /** Разкаскава всички текстови стойности в дървото. */
    private JsonNode scrubbed(JsonNode node) {
        return scrubbed(node, names.get());
    }

    /**
     * Builds a new tree instead of editing the source. Text nodes are scrubbed, objects and arrays
     * are rebuilt recursively, and numbers, booleans, null and missing nodes come back unchanged.
     */
    private static JsonNode scrubbed(JsonNode node, java.util.List<String> who) {
        if (node == null || node.isNull() || node.isMissingNode()) return node;
        if (node.isTextual()) {
            return com.fasterxml.jackson.databind.node.TextNode.valueOf(
                    HelpScrubber.scrub(node.asText(), who));
        }
        if (node.isObject()) {
            ObjectNode out = Json.MAPPER.createObjectNode();
            node.fields().forEachRemaining(
                    e -> out.set(e.getKey(), scrubbed(e.getValue(), who)));
            return out;
        }
        if (node.isArray()) {
            com.fasterxml.jackson.databind.node.ArrayNode out = Json.MAPPER.createArrayNode();
            node.forEach(e -> out.add(scrubbed(e, who)));
            return out;
        }
        return node;
    }

    private ObjectNode logs() {
        List<String> all = sources.logLines();
        // Стойностите на тайните настройки (secret/key/token/password) се скриват в редовете.
        List<String> secrets = new ArrayList<>();
        // Only values of six or more characters under a key containing secret, key, token or
        // password are collected. A nine-character licenseKey value is blanked in every line,
        // while a five-character one is not collected here.
        sources.settings().forEach((key, value) -> {
            String k = key.toLowerCase(java.util.Locale.ROOT);
            if (value != null && value.length() >= 6
                    && (k.contains("secret") || k.contains("key")
                    || k.contains("token") || k.contains("password"))) {
                secrets.add(value);
            }
        });
        java.util.List<String> who = names.get();
        ObjectNode out = Json.MAPPER.createObjectNode();
        ArrayNode lines = out.putArray("lines");
        // Keeps the last LOG_LINES lines: with 1200 lines the sublist covers indexes 700 to 1199,
        // and with 30 lines all are kept.
        for (String line : all.subList(Math.max(0, all.size() - LOG_LINES), all.size())) {
            // Each line passes the local scrub first, then HelpScrubber with the names.
            lines.add(HelpScrubber.scrub(scrub(line, secrets), who));
        }
        return out;
    }

    private ObjectNode fiscalLines() {
        // The field is read once, so one reply uses a single device-lines object even if it is
        // replaced meanwhile.
        HelpDeviceLines kept = deviceLines;
        java.util.List<String> secrets = secrets();
        java.util.List<String> who = names.get();
        ObjectNode out = Json.MAPPER.createObjectNode();
        ArrayNode lines = out.putArray("lines");
        ArrayNode refusals = out.putArray("refusals");
        ArrayNode refusedSales = out.putArray("refusedSales");
        // Without device lines the reply still holds all three arrays, empty.
        if (kept == null) return out; // няма линии — празен отговор
        kept.lines().forEach(l -> lines.add(HelpScrubber.scrub(scrub(l, secrets), who)));
        kept.refusals().forEach(l -> refusals.add(HelpScrubber.scrub(scrub(l, secrets), who)));
        // При отказаните продажби цената се запазва.
        kept.refusedSales().forEach(l -> refusedSales.add(HelpScrubber.scrubKeepingPrice(scrub(l, secrets), who)));
        return out;
    }

    private java.util.List<String> secrets() {
        java.util.List<String> secrets = new java.util.ArrayList<>();
        // Same selection rule as in logs: the key contains secret, key, token or password, and the
        // value has at least six characters.
        sources.settings().forEach((key, value) -> {
            String k = key.toLowerCase(java.util.Locale.ROOT);
            if (value != null && value.length() >= 6
                    && (k.contains("secret") || k.contains("key")
                    || k.contains("token") || k.contains("password"))) {
                secrets.add(value);
            }
        });
        return secrets;
    }

    /** Скрива Bearer токени, лицензния ключ, стойностите на тайните и тайните двойки. */
    static String scrub(String line, List<String> secrets) {
        // Null becomes an empty line. The steps run in order: Bearer tokens, the licence pattern,
        // exact secret values, then key-value pairs.
        String text = line == null ? "" : line;
        text = BEARER.matcher(text).replaceAll("Bearer ***");
        text = LICENCE.matcher(text).replaceAll("");
        for (String secret : secrets) {
            // Exact substring replacement: secret "abc12345" turns "t=abc12345" into "t=***".
            text = text.replace(secret, "***");
        }
        // Groups one and two keep the key and separator, so "Password = hunter22" becomes
        // "Password = ***".
        return SECRET_PAIR.matcher(text).replaceAll("$1$2***");
    }
}
