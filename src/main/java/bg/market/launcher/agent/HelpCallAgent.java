/*
 * Sends a help call to the vendor's /v1/issues endpoint and then tracks the server-side status of
 * the last call, with limits per phone and per till. send checks the text, takes a slot in both
 * sliding windows and posts the call. It then replaces the open call, which save writes to a JSON
 * file through a temporary file and load restores at construction. poll is called from outside and
 * refreshes the status of that open call until it is resolved, unsupported or older than 24 hours.
 * state reads the volatile open call without locking.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Зов за помощ към разработчика: текстът се изпраща до /v1/issues, а
 * състоянието на последния зов се пази във файл.
 *
 * <p>Ограничение: 3 зова на час от телефон и 10 на ден от касата.
 */
final class HelpCallAgent {

  /**
   * These limits apply to the sliding windows in send: a fourth call from the same phone within an
   * hour, or an eleventh from the till within a day, is refused.
   */
  static final int PER_PHONE_PER_HOUR = 3;
  static final int PER_TILL_PER_DAY = 10;
  /**
   * The limit is counted on the stripped text, in Java chars.
   */
  static final int MAX_TEXT_CHARS = 1000;
  static final String DIARY_TYPE = "HELP_CALLED";
  static final String TOO_MANY_MESSAGE = "Изчакайте - разработчикът вече е повикан.";

  /** Състоянието на зова, както го връща сървърът. */
  record State(String status) {
    static final State NONE = new State("NONE");
  }

  /** Твърде много зовове за кратко време. */
  static final class TooMany extends RuntimeException {
    TooMany(String message) {
      super(message);
    }
  }

  /**
   * The remembered call. noServerSupport is set after a 404 from the status endpoint and stops all
   * further polling; it is stored in the file, so it survives a restart.
   */
  private record Open(String id, Instant sentAt, State state, boolean noServerSupport) {}

  private static final Duration POLL_UNTIL = Duration.ofHours(24);

  private final VendorClient client;
  private final AgentDiary diary;
  private final Supplier<String> version;
  private final Supplier<String> till;
  private final Supplier<String> company;
  private final Clock clock;
  private final Path file;

  /**
   * Send times per phone id, oldest first, pruned only when that phone sends again.
   */
  private final Map<String, Deque<Instant>> perPhone = new ConcurrentHashMap<>();
  /**
   * Send times for the whole till over the last day, shared by all phones and guarded by its own
   * monitor.
   */
  private final Deque<Instant> perTill = new ArrayDeque<>();
  private volatile Open open;

  HelpCallAgent(VendorClient client, AgentDiary diary, Supplier<String> version,
      Supplier<String> till, Supplier<String> company, Path file, Clock clock) {
    this.client = client;
    this.diary = diary;
    this.version = version;
    this.till = till;
    this.company = company;
    this.file = file;
    this.clock = clock;
    // Restores the last call so polling continues after a restart; a missing or unreadable file
    // means no open call.
    this.open = load();
  }

  /** Изпраща зова; при 429 от сървъра хвърля {@link TooMany}. */
  synchronized Map<String, Object> send(People.Person manager, String phoneId, String text)
      throws IOException {
    String body = text == null ? "" : text.strip();
    if (body.isEmpty() || body.length() > MAX_TEXT_CHARS) {
      throw new IllegalArgumentException("Текстът трябва да е 1-" + MAX_TEXT_CHARS + " знака.");
    }
    Instant now = clock.instant();
    Deque<Instant> window = perPhone.computeIfAbsent(phoneId, id -> new ArrayDeque<>());
    // заключване: първо телефонът, после касата
    synchronized (window) {
      purge(window, now, Duration.ofHours(1));
      synchronized (perTill) {
        purge(perTill, now, Duration.ofDays(1));
        // Both windows are checked before either is updated, so a refused call takes no slot, but
        // an accepted one keeps its slot even if the post below fails. Example: sends at minutes
        // 0, 20 and 40 fill the phone window and a send at minute 50 is refused. At minute 61 the
        // first entry is purged and the call goes through.
        if (window.size() >= PER_PHONE_PER_HOUR || perTill.size() >= PER_TILL_PER_DAY) {
          throw new TooMany(TOO_MANY_MESSAGE);
        }
        window.addLast(now);
        perTill.addLast(now);
      }
    }
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("version", version.get());
    details.put("till", till.get());
    details.put("company", company.get());
    JsonNode reply;
    try {
      // The call is posted without authentication and with a 20-second timeout. The details map is
      // serialised to JSON and carried in the stackTrace field, and the text gets a HELP_CALL:
      // prefix.
      reply = client.postAnonymous("/v1/issues", Map.of(
          "type", "HELP_CALL",
          "message", "HELP_CALL: " + body,
          "stackTrace", Json.MAPPER.writeValueAsString(details)), Duration.ofSeconds(20));
    } catch (VendorClient.VendorException refused) {
      // A server-side 429 is reported like the local limit but with the server's message; any
      // other refusal propagates unchanged.
      if (refused.status() == 429) {
        throw new TooMany(refused.getMessage());
      }
      throw refused;
    }
    // A missing reply or id gives null, which also drops any earlier open call and makes save
    // delete the file.
    String id = reply == null ? null : reply.path("id").asText(null);
    State state = new State("NEW");
    // без id от сървъра зовът не се помни
    open = id == null ? null : new Open(id, now, state, false);
    save(open);
    // The diary entry keeps at most the first 80 characters of the text.
    diary.write(manager, DIARY_TYPE, "Зов за помощ - " + manager.fullName()
        + ": " + cut(body, 80), "HELP_CALLED");
    return toMap(state);
  }

  /** Текущото състояние; без зов - NONE. */
  Map<String, Object> state() {
    // The volatile field is read once, so a concurrent send or poll cannot swap it between the
    // null check and the read.
    Open current = open;
    return toMap(current == null ? State.NONE : current.state());
  }

  /**
   * Пита сървъра за състоянието на отворения зов. Не пита след RESOLVED,
   * след 404 или 24 часа след изпращането. Мрежовите грешки се пренебрегват.
   */
  void poll() {
    Open current = open;
    if (current == null || current.noServerSupport()
        || "RESOLVED".equals(current.state().status())) {
      return;
    }
    // Polling ends only when strictly more than 24 hours have passed since sending; at exactly 24
    // hours it still polls.
    if (Duration.between(current.sentAt(), clock.instant()).compareTo(POLL_UNTIL) > 0) {
      return;
    }
    try {
      JsonNode mine = client.getAnonymous(
          "/v1/issues/mine?ids=" + VendorClient.urlEncode(current.id()));
      // Only the first element of the returned array is used, and an empty or non-array reply
      // leaves the state unchanged. A missing status reads as NEW.
      if (mine == null || !mine.isArray() || mine.isEmpty()) {
        return;
      }
      String status = mine.get(0).path("status").asText("NEW");
      open = new Open(current.id(), current.sentAt(), new State(status), false);
      save(open);
    } catch (VendorClient.VendorException refused) {
      // Any other refusal status is ignored, and the next poll tries again.
      if (refused.status() == 404) {
        // сървърът не поддържа този път: спираме да питаме
        open = new Open(current.id(), current.sentAt(), current.state(), true);
        save(open);
      }
    } catch (IOException networkError) {
      // мрежова грешка: опитваме при следващото питане
    }
  }

  /**
   * Drops entries from the head while they are strictly older than within, which relies on entries
   * being appended in time order. Example: with a one-hour window, an entry exactly 60 minutes old
   * stays and one 61 minutes old goes.
   */
  private static void purge(Deque<Instant> window, Instant now, Duration within) {
    while (!window.isEmpty() && Duration.between(window.peekFirst(), now).compareTo(within) > 0) {
      window.pollFirst();
    }
  }

  private static Map<String, Object> toMap(State state) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("status", state.status());
    return out;
  }

  private static String cut(String text, int max) {
    return text.length() > max ? text.substring(0, max) : text;
  }

  private Open load() {
    try {
      if (!Files.isRegularFile(file)) {
        return null;
      }
      JsonNode saved = Json.MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
      String id = saved.path("id").asText(null);
      if (id == null || id.isBlank()) {
        return null;
      }
      // A missing or malformed sentAt makes Instant.parse throw, which the catch below treats as
      // no open call. An absent status reads as NEW and an absent noServerSupport as false.
      return new Open(id, Instant.parse(saved.path("sentAt").asText()),
          new State(saved.path("status").asText("NEW")),
          saved.path("noServerSupport").asBoolean(false));
    } catch (IOException | RuntimeException damaged) {
      return null; // повреден файл: няма отворен зов
    }
  }

  private void save(Open toKeep) {
    try {
      Files.createDirectories(file.getParent());
      // The content is written to a sibling .tmp file and then moved over the target, so a reader
      // sees either the old or the new content. A move the file system cannot do atomically ends
      // in the catch below.
      Path temp = file.resolveSibling(file.getFileName() + ".tmp");
      // A null call removes the file, so a later load finds no open call.
      if (toKeep == null) {
        Files.deleteIfExists(file);
        return;
      }
      ObjectNode saved = JsonNodeFactory.instance.objectNode();
      saved.put("id", toKeep.id());
      saved.put("sentAt", toKeep.sentAt().toString());
      saved.put("status", toKeep.state().status());
      saved.put("noServerSupport", toKeep.noServerSupport());
      Files.writeString(temp, Json.MAPPER.writeValueAsString(saved), StandardCharsets.UTF_8);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // записът не успя; зовът вече е изпратен
      System.out.println("[agent] зовът за помощ не се запази: " + e.getMessage());
    }
  }
}
