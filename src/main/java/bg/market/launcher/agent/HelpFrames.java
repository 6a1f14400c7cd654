/*
 * Relays screen frames from a helper at the till to a developer's viewer. newToken issues the
 * secret the helper must present to accept. accept stores the latest decoded frame, or a reason
 * when there is no frame, and tells the helper whether anyone is watching. Each frame call from
 * the viewer opens the view and extends it by 5 seconds, and tick, called from outside, closes the
 * view and drops the frame once that time has passed. All state is guarded by the instance lock.
 */
package bg.market.launcher.agent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Кадри от екрана на касата за разработчика. Помощникът праща кадрите с
 * токен; изгледът остава отворен 5 секунди след последното питане за кадър.
 */
public final class HelpFrames {

  public static final Set<String> FRAMES = Set.of("frame");
  public static final String SALE_OPEN = "saleOpen";
  public static final String EMPTY_FRAME = "emptyFrame";

  /**
   * Each frame request moves the deadline to now plus this, so the view stays wanted only while
   * requests keep coming.
   */
  static final Duration WANTED = Duration.ofSeconds(5);
  /**
   * This limits the decoded frame, 2,097,152 bytes, not the Base64 text.
   */
  static final int MAX_BYTES = 2 * 1024 * 1024;
  static final int MAX_BODY_BYTES = 2800300;

  private final Clock clock;
  private final HelpLine.Diary diary;

  private String token;
  private byte[] jpeg;
  private Instant capturedAt;
  private boolean blackedOut;
  private String noFrameReason;
  private Instant wantedUntil;
  private boolean viewOpen;

  public HelpFrames(Clock clock, HelpLine.Diary diary) {
    this.clock = clock;
    this.diary = diary;
  }

  /** Нов случаен токен за помощника, който праща кадрите. */
  public synchronized String newToken() {
    // 32 random bytes give a 64-character hex token. Each call replaces the previous token, so a
    // helper still holding the old one gets 403.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    token = HexFormat.of().formatHex(bytes);
    return token;
  }

  public synchronized void clear() {
    token = null;
    jpeg = null;
    capturedAt = null;
    noFrameReason = null;
    viewOpen = false;
    wantedUntil = null;
  }

  public synchronized HelpRoutes.Reply accept(String givenToken,
      String base64Frame, boolean blackedOutNow, String noFrameReason) {
    // With no token issued, before newToken or after clear, every upload is refused.
    if (token == null || givenToken == null || !sameToken(token, givenToken)) {
      throw new HelpRefusal(403, "Помощникът няма валиден токен за кадри.");
    }
    // An empty upload clears the frame but keeps the previous capturedAt and blackedOut, and
    // stores the helper's reason for the viewer.
    if (base64Frame == null || base64Frame.isEmpty()) {
      jpeg = null;
      this.noFrameReason = noFrameReason;
    } else {
      byte[] decoded;
      try {
        decoded = Base64.getDecoder().decode(base64Frame);
      } catch (IllegalArgumentException e) {
        throw new HelpRefusal(422, "Кадърът не се чете.");
      }
      if (decoded.length > MAX_BYTES) {
        throw new HelpRefusal(413, "Кадърът е над 2 MB.");
      }
      jpeg = decoded;
      capturedAt = clock.instant();
      blackedOut = blackedOutNow;
      this.noFrameReason = null;
    }
    // The helper uses want to decide whether to keep sending; it is false unless a viewer asked
    // for a frame within the last 5 seconds.
    return HelpRoutes.Reply.json(200, Map.of("want", wanted()));
  }

  public synchronized HelpRoutes.Reply frame() {
    // Only the change from closed to open is written to the diary, not every request from the
    // viewer.
    boolean openedNow = !viewOpen;
    viewOpen = true;
    wantedUntil = clock.instant().plus(WANTED);
    if (openedNow) {
      diary.write("HELP_ACTION", "Разработчикът отвори изгледа на екрана.");
    }
    // Without a frame, a known reason is reported as its own flag, and any other or missing reason
    // reads as want false. Example: the reason saleOpen gives {saleOpen: true}.
    if (jpeg == null && SALE_OPEN.equals(noFrameReason)) {
      return HelpRoutes.Reply.json(200, Map.of(SALE_OPEN, true));
    }
    if (jpeg == null && EMPTY_FRAME.equals(noFrameReason)) {
      return HelpRoutes.Reply.json(200, Map.of(EMPTY_FRAME, true));
    }
    if (jpeg == null) {
      return HelpRoutes.Reply.json(200, Map.of("want", false));
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("frame", Base64.getEncoder().encodeToString(jpeg));
    out.put("capturedAt", capturedAt.toString());
    out.put("blackedOut", blackedOut);
    return HelpRoutes.Reply.json(200, out);
  }

  /** Затваря изгледа, когато 5 секунди никой не е питал за кадър. */
  public synchronized void tick() {
    // Uses the same deadline as wanted: at exactly wantedUntil the view is no longer wanted and
    // tick closes it. Example: a frame request at second 0 sets the deadline to second 5. An
    // upload at second 4 gets want true, and a tick at second 5 closes the view.
    if (viewOpen && wantedUntil != null && !clock.instant().isBefore(wantedUntil)) {
      viewOpen = false;
      // последният кадър не се пази
      jpeg = null;
      diary.write("HELP_ACTION", "Изгледът на екрана се затвори.");
    }
  }

  private boolean wanted() {
    return viewOpen && wantedUntil != null && clock.instant().isBefore(wantedUntil);
  }

  /**
   * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
   * differ.
   */
  private static boolean sameToken(String a, String b) {
    return MessageDigest.isEqual(
        a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }
}
