/*
 * Holds the three text lists a device sends while help is open, and replaces them as a whole on
 * each accepted upload. accept validates all three fields with texts before touching the stored
 * lists, so a rejected upload leaves the previous lists intact. An upload while help is closed
 * wipes them. The getters return the stored immutable lists under the same lock.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Текстовите редове от устройството (редове, откази, отказани продажби),
 * пазени докато помощта е отворена.
 */
public final class HelpDeviceLines {

  /**
   * Per-field item limits and the per-item character limit used by texts.
   */
  static final int MAX_LINES = 300;
  static final int MAX_REFUSALS = 50;
  static final int MAX_REFUSED_SALES = 20;
  static final int MAX_CHARS = 400;
  static final int MAX_BODY_BYTES = 304192;

  private List<String> lines = List.of();
  private List<String> refusals = List.of();
  private List<String> refusedSales = List.of();

  public synchronized void clear() {
    lines = List.of();
    refusals = List.of();
    refusedSales = List.of();
  }

  public synchronized HelpRoutes.Reply accept(JsonNode body, boolean helpOpen) {
    // при затворена помощ пазените редове се изчистват
    if (!helpOpen) {
      clear();
      return HelpRoutes.Reply.json(409, Map.of("message", "Помощта не е отворена."));
    }
    // All three fields are parsed before any is stored, and a field absent from the body becomes
    // an empty list that erases what was kept for it. Example: 301 lines, or one refusal of 401
    // characters, returns 413 and keeps the old lists.
    List<String> l = texts(body, "lines", MAX_LINES);
    List<String> r = texts(body, "refusals", MAX_REFUSALS);
    List<String> s = texts(body, "refusedSales", MAX_REFUSED_SALES);
    if (l == null || r == null || s == null) {
      return HelpRoutes.Reply.json(413, Map.of("message", "Твърде много или твърде дълги редове."));
    }
    lines = l;
    refusals = r;
    refusedSales = s;
    return HelpRoutes.Reply.json(200, Map.of("kept", true));
  }

  /** Липсващо поле дава празен списък; неправилно или твърде голямо - null. */
  private static List<String> texts(JsonNode body, String field, int max) {
    JsonNode node = body == null ? null : body.get(field);
    if (node == null || node.isNull()) {
      return List.of();
    }
    // размерът се проверява преди обхождането
    if (!node.isArray() || node.size() > max) {
      return null;
    }
    List<String> out = new ArrayList<>(node.size());
    for (JsonNode item : node) {
      // Any non-string item, such as a number, rejects the whole field instead of being converted.
      if (!item.isTextual() || item.asText().length() > MAX_CHARS) {
        return null;
      }
      out.add(item.asText());
    }
    // The copy is immutable, so callers of the getters cannot change the kept lists.
    return List.copyOf(out);
  }

  public synchronized List<String> lines() {
    return lines;
  }

  public synchronized List<String> refusals() {
    return refusals;
  }

  public synchronized List<String> refusedSales() {
    return refusedSales;
  }
}
