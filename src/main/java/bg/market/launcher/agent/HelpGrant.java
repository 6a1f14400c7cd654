/*
 * Grants, extends, reads and revokes permission for remote help at this till, storing it as string
 * fields in the agent settings rather than in memory. allow checks role, mode and duration against
 * whoever granted the current permission, writes the grant and runs the change listeners. active
 * rebuilds the grant from settings and treats it as absent once expired or unparsable. stop clears
 * the settings and runs the stop listeners, then the change listeners. Listeners sit in
 * copy-on-write lists, so one thread can add them while another runs them.
 */
package bg.market.launcher.agent;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Разрешението за помощ на тази каса, пазено в настройките. Два начина:
 *
 * <ul>
 *   <li>гледане ({@code view});
 *   <li>управление ({@code control}).
 * </ul>
 *
 * <ul>
 *   <li>управител - до 24 часа;
 *   <li>касиер - само гледане, до 4 часа.
 * </ul>
 */
public final class HelpGrant {

  public static final String VIEW = "view";
  public static final String CONTROL = "control";

  public static final int CASHIER_HOURS = 4;
  public static final int ADMIN_HOURS = 24;

  public record Grant(String id, Instant until, String role, String mode, String userId) {}

  private static final SecureRandom RANDOM = new SecureRandom();

  private final AgentSettings settings;
  private final Clock clock;
  private final List<Runnable> onStop = new CopyOnWriteArrayList<>();
  private final List<Runnable> onChange = new CopyOnWriteArrayList<>();

  public HelpGrant(AgentSettings settings, Clock clock) {
    this.settings = settings;
    this.clock = clock;
  }

  /** Дава или удължава разрешението. */
  public synchronized Grant allow(String role, String userId, int hours, String mode) {
    // Only the exact strings ADMIN and CASHIER may grant; any other role, including null, is
    // refused.
    boolean admin = "ADMIN".equals(role);
    boolean cashier = "CASHIER".equals(role);
    if (!admin && !cashier) {
      throw new HelpRefusal(403, "Помощ може да позволи само касиер или управител.");
    }
    // без начин - гледане
    String how = mode == null || mode.isBlank() ? VIEW : mode;
    if (!VIEW.equals(how) && !CONTROL.equals(how)) {
      throw new HelpRefusal(403, "Непознат начин на помощ.");
    }
    // Hours are checked before a cashier's request for control. Example: a cashier asking for 5
    // hours gets the cashier limit message and an admin asking for 25 gets the general one. A
    // cashier asking for 2 hours of control is refused by the next check.
    int most = admin ? ADMIN_HOURS : CASHIER_HOURS;
    if (hours < 1 || hours > most) {
      throw new HelpRefusal(403, cashier
          ? "Касиер може да позволи помощ до " + CASHIER_HOURS
              + " часа."
          : "Помощ се позволява най-много за " + ADMIN_HOURS + " часа.");
    }
    if (cashier && CONTROL.equals(how)) {
      throw new HelpRefusal(403, "Касиерът позволява само гледане - управлението позволява управител.");
    }
    Optional<Grant> current = active();
    // касиер не може да промени разрешение, дадено от управител
    if (cashier && current.isPresent() && "ADMIN".equals(current.get().role())) {
      throw new HelpRefusal(403, "Помощта вече е позволена от управител.");
    }
    // удължаването запазва id-то на текущото разрешение
    String id = current.map(Grant::id).orElseGet(HelpGrant::newId);
    // The new end counts from now and is not added to the old end, so an extension can also
    // shorten a grant. Example: a 24-hour grant renewed after 1 hour for 2 hours ends 3 hours
    // after the original start.
    Grant grant = new Grant(id, clock.instant().plus(Duration.ofHours(hours)),
        role, how, userId == null ? "" : userId);
    Map<String, String> values = new LinkedHashMap<>();
    values.put("helpGrantUntil", grant.until().toString());
    values.put("helpGrantId", grant.id());
    values.put("helpGrantRole", grant.role());
    values.put("helpGrantMode", grant.mode());
    values.put("helpGrantUser", grant.userId());
    settings.setHelpGrant(values);
    // Change listeners run here while this object's lock is held, unlike in stop.
    onChange.forEach(Runnable::run);
    return grant;
  }

  /** Текущото разрешение, ако има и не е изтекло. */
  public synchronized Optional<Grant> active() {
    Map<String, String> v = settings.helpGrant();
    String until = v.getOrDefault("helpGrantUntil", "");
    String id = v.getOrDefault("helpGrantId", "");
    // A missing end or id means no grant. Below, a missing role reads as empty and a missing mode
    // as view.
    if (until.isEmpty() || id.isEmpty()) {
      return Optional.empty();
    }
    try {
      Instant end = Instant.parse(until);
      // The grant counts as expired once the current instant equals or passes the end.
      if (!clock.instant().isBefore(end)) {
        return Optional.empty(); // изтекло е
      }
      return Optional.of(new Grant(id, end,
          v.getOrDefault("helpGrantRole", ""),
          v.getOrDefault("helpGrantMode", VIEW),
          v.getOrDefault("helpGrantUser", "")));
    } catch (DateTimeParseException e) {
      return Optional.empty();
    }
  }

  /** Потребителят от последното записано разрешение. */
  public synchronized String lastUserId() {
    // Reads settings directly without checking expiry, so it still returns the user of an expired
    // grant, and an empty string when none was stored.
    return settings.helpGrant().getOrDefault("helpGrantUser", "");
  }

  /** Текущото разрешение или отказ 403. */
  public Grant require() {
    // Not synchronized itself; the lock is taken inside active.
    return active().orElseThrow(() -> new HelpRefusal(403, "Помощта не е позволена на тази каса."));
  }

  public void stop() {
    // Only the settings write happens under the lock. Listeners run after the lock is released,
    // stop listeners before change listeners.
    synchronized (this) {
      settings.setHelpGrant(null);
    }
    onStop.forEach(Runnable::run);
    onChange.forEach(Runnable::run);
  }

  // извиква се при спиране на помощта
  public void onStop(Runnable action) {
    onStop.add(action);
  }

  // извиква се при всяка промяна на разрешението
  public void onChange(Runnable action) {
    onChange.add(action);
  }

  private static String newId() {
    // 12 random bytes give a 24-character hex id.
    byte[] bytes = new byte[12];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
