/*
 * Handles help-line frames one at a time. A frame carrying a document opens a support session, and
 * any other frame is checked by the session and routed through HelpRoutes. Each frame first needs
 * the current help grant, and every outcome, refusals and errors included, ends as a
 * HelpRoutes.Reply. Opened sessions, and actions outside the two FRAMES sets, are written to the
 * Diary. The reply is cut into Base64 parts of at most 49152 raw bytes and pushed through the
 * Sink, with status and content type only in the first part.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Линията за помощ: приема кадри — документ за отваряне на сесия или заявка, — пише действията в
 * локалния дневник и връща отговора на части.
 */
public final class HelpLine {

    /** Максимален суров размер на една част от отговора. */
    private static final int PART = 48 * 1024;

    private static final DateTimeFormatter HOUR =
            DateTimeFormatter.ofPattern("").withZone(ZoneId.of("Europe/Sofia"));

    /** Разкази на зрителните заявки за дневника. */
    private static final Map<String, String> READ_WORDS = Map.of(
            "state", "прочете състоянието на касата",
            "versions", "прочете версиите",
            "settings", "прочете разрешените настройки",
            "logs", "прочете логовете на лаунчера");

    public interface Diary {
        void write(String kind, String text);
    }

    /**
     * Takes one serialized response part; an IOException here stops the remaining parts of that
     * reply.
     */
    public interface Sink {
        void send(String frameJson) throws IOException;
    }

    private final HelpGrant grant;
    private final SupportSession session;
    private final HelpRoutes routes;
    private final Diary diary;
    private final Sink sink;

    public HelpLine(HelpGrant grant, SupportSession session, HelpRoutes routes,
                    Diary diary, Sink sink) {
        this.grant = grant;
        this.session = session;
        this.routes = routes;
        this.diary = diary;
        this.sink = sink;
    }

    /**
     * Един кадър — или документ за отваряне на сесия, или заявка. Отказите и грешките се връщат
     * като отговор със съответния код.
     */
    public void onFrame(JsonNode frame) {
        // The id is read before the try block, so refusals and errors are answered under the same
        // id as the frame.
        String id = frame.path("").asText("");
        HelpRoutes.Reply reply;
        try {
            // The grant is required before either kind of frame is handled; a HelpRefusal thrown
            // here skips both branches and is sent back as a refusal reply.
            HelpGrant.Grant allowed = grant.require();
            if (frame.hasNonNull("document")) {
                String sessionId = session.open(frame.path("document").asText(null),
                        frame.path("signature").asText(null));
                Instant end = session.notAfter();
                diary.write("HELP_SESSION_OPENED",
                        "" + ("control".equals(allowed.mode())
                                ? "гледане и управление" : "само гледане") + ""
                                + HOUR.format(end) + ".");
                // A LinkedHashMap keeps these keys in this order in the JSON. Besides the session
                // id and end time, the reply echoes the grant's limit, mode and role, and lists
                // the routable actions and the task descriptions.
                Map<String, Object> opened = new LinkedHashMap<>();
                opened.put("opened", true);
                opened.put("sessionId", sessionId);
                opened.put("until", end.toString());
                opened.put("allowedUntil", allowed.until().toString());
                opened.put("mode", allowed.mode());
                opened.put("role", allowed.role());
                opened.put("actions", HelpRoutes.ACTIONS);
                opened.put("tasks", HelpActions.describe());
                reply = HelpRoutes.Reply.json(200, opened);
            } else {
                SupportSession.Frame checked = session.check(frame);
                reply = routes.route(checked.action(), checked.params());
                String words = READ_WORDS.get(checked.action());
                // Кадрите не се пишат в дневника; останалите действия — с резултата си.
                boolean act = !HelpActions.FRAMES.contains(checked.action())
                        && !HelpFrames.FRAMES.contains(checked.action());
                // The READ_WORDS phrase is used only for a 200 reply to a listed read action; in
                // any other case the shortened action name is written with the reply status, e.g.
                // 403 for a forbidden name.
                if (act) diary.write("HELP_ACTION",
                        "От разработчика: " + (reply.status() == 200 && words != null
                                ? words
                                : "" + shortText(checked.action())
                                + "“ - отказано (" + reply.status() + ")") + ".");
            }
        } catch (HelpRefusal e) {
            reply = HelpRoutes.Reply.refused(e);
        } catch (RuntimeException e) {
            reply = HelpRoutes.Reply.refused(
                    new HelpRefusal(500, "Грешка на касата."));
        }
        send(id, reply);
    }

    /** Нарязва отговора на части; кодът и видът вървят в първата. */
    private void send(String id, HelpRoutes.Reply reply) {
        // A 100000-byte body is sent as parts of 49152, 49152 and 1696 bytes, with "last" true
        // only on the third.
        byte[] body = reply.body();
        int offset = 0;
        boolean first = true;
        // The do-while sends at least one part, so an empty body still goes out as a single part
        // with empty data, the status and "last" true.
        do {
            int n = Math.min(PART, body.length - offset);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("type", "response");
            out.put("", id);
            if (first) {
                out.put("status", reply.status());
                out.put("contentType", reply.contentType());
            }
            out.put("data", Base64.getEncoder().encodeToString(
                    Arrays.copyOfRange(body, offset, offset + n)));
            offset += n;
            out.put("last", offset >= body.length);
            try {
                sink.send(Json.MAPPER.writeValueAsString(out));
            } catch (IOException e) {
                return; // линията падна — останалите части не се пращат
            }
            first = false;
        } while (offset < body.length);
    }

    /**
     * Null becomes empty, and the replaced text is cut to its first 40 characters when longer,
     * which bounds the action name written to the diary.
     */
    private static String shortText(String text) {
        String t = text == null ? "" : text.replaceAll("", " ");
        return t.length() > 40 ? t.substring(0, 40) + "" : t;
    }
}
