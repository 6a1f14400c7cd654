package bg.market.launcher.agent.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates the English update reasons into Bulgarian for the operator.
 *
 * <p>Reasons carrying a detail are matched so that the detail is kept in the
 * translated text.
 */
public final class UpdateReasons {

    private UpdateReasons() {}

    /** The Bulgarian text for a version that started without becoming healthy. */
    public static String startedWithoutHealth(int starts) {
        return "новата версия тръгна " + starts + " пъти, без да стане здрава";
    }

    /** The Bulgarian text for a version never healthy within the given minutes. */
    public static String neverHealthy(long minutes) {
        return "не стана здрава за " + minutes + " мин.";
    }

    /** The Bulgarian text for the start file going back to a version. */
    public static String startFileWentBack(String version) {
        return "стартовият файл върна касата към " + version;
    }

    /** The translated reason, or {@code raw} unchanged if nothing matched; null stays null. */
    public static String bg(String raw) {
        if (raw == null) {
            return null;
        }
        // The patterns run in turn on the text built so far. None is anchored, so a reason inside
        // a longer text is translated in place. quoteReplacement keeps a '$' or '\' in a detail
        // from being read as a group reference.
        String text = STARTS.matcher(raw)
                .replaceAll(m -> Matcher.quoteReplacement(
                        startedWithoutHealth(Integer.parseInt(m.group(1)))));
        text = NEVER_HEALTHY.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(
                        neverHealthy(Long.parseLong(m.group(1)))));
        text = FILE_WENT_BACK.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(
                        startFileWentBack(m.group(1))));
        text = NOT_HEALTHY.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(
                        "услугата " + m.group(1) + " не стана здрава за " + m.group(2) + " s"));
        text = PROCESS_ENDED.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(
                        "услугата " + m.group(1) + " спря, докато тръгваше"));
        text = START_FILE.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(
                        "версията не тръгна два пъти за 2 минути (изход "
                                + m.group(1) + "), стартовият файл "
                                + (m.group(2).startsWith("not")
                                ? "не я върна към " : "я върна към ")
                                + m.group(3)));
        // This applies only when the whole text is exactly "rolled back".
        if (text.equals("rolled back")) {
            text = ROLLED_BACK;
        }
        // When nothing matched, the very same raw string is returned.
        return text.equals(raw) ? raw : text;
    }

    /** The Bulgarian text for "rolled back". */
    public static final String ROLLED_BACK = "версията е върната назад";

    private static final Pattern STARTS = Pattern.compile(
            "the new version started (\\d+) times without becoming healthy");
    private static final Pattern NEVER_HEALTHY = Pattern.compile(
            "never healthy in (\\d+) minutes");
    /**
     * A version is word characters joined by dots or hyphens, as in "1.4.2-rc1". A dot ending the
     * sentence is not taken into it.
     */
    private static final Pattern FILE_WENT_BACK = Pattern.compile(
            "the start file went back to (\\w+(?:[.-]\\w+)*)");
    // "<name> did not report healthy within <N>s (checked <probe>) - see its log file for why."
    private static final Pattern NOT_HEALTHY = Pattern.compile(
            "(\\S+) did not report healthy within (\\d+)s \\(checked \\S+\\) - see its log file for why\\.");
    private static final Pattern PROCESS_ENDED = Pattern.compile(
            "the process of (\\S+) ended while it was starting - see its log file for why\\.");
    /**
     * The optional trailing dot takes the sentence's full stop along with the match.
     */
    private static final Pattern START_FILE = Pattern.compile(
            "exit (-?\\d+), twice within 2 minutes - (not back to|back to)"
                    + " (\\w+(?:[.-]\\w+)*)\\.?");
}
