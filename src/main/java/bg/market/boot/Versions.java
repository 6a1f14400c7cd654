/*
 * Orders version strings and tells real version numbers from other names. compare splits each
 * string into a leading run of digits and dots and the rest as suffix. It compares the dotted
 * parts by numeric value first and the suffixes only on a tie. isPlain checks the strict pattern
 * and also excludes the in-progress folder names.
 */
package bg.market.boot;

import java.util.regex.Pattern;

/** The order of version numbers, and what counts as one. */
public final class Versions {

    /** The same pattern as OldVersions: "1.4" or "2.10.3-rc1", never "lib" or "7". */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+(-[0-9A-Za-z._]+)?");

    private Versions() {
    }

    /**
     * A total order that never throws: the dotted numeric parts first ({@code 2.6.10} is after
     * {@code 2.6.9}, a missing part counts as 0), then the suffix - a version without one is after
     * the same numbers with one ({@code 2.6.10-rc1} before {@code 2.6.10}), suffixes by their text.
     * Null is before everything.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts first, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int headA = head(a);
        int headB = head(b);
        // For "2.6.10-rc1" the head is "2.6.10" (length 6) and the suffix "-rc1". A string such as
        // "v1.2" has an empty head and is compared as 0 numbers followed by the whole text as
        // suffix.
        String[] partsA = a.substring(0, headA).split("\\.");
        String[] partsB = b.substring(0, headB).split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // The shorter list is padded with "", which counts as 0, so "1.2" and "1.2.0" tie on
            // numbers.
            int c = compareNumbers(i < partsA.length ? partsA[i] : "", i < partsB.length ? partsB[i] : "");
            if (c != 0) {
                return c;
            }
        }
        String suffixA = a.substring(headA);
        String suffixB = b.substring(headB);
        // Trace: "2.6.10-rc1" against "2.6.10" ties on numbers; only the first has a suffix, so it
        // returns -1 and the release candidate sorts first.
        if (suffixA.isEmpty() != suffixB.isEmpty()) {
            return suffixA.isEmpty() ? 1 : -1;
        }
        // Plain text order, so "-rc10" comes before "-rc2".
        return suffixA.compareTo(suffixB);
    }

    /** A version number; false for null and for VersionTree's {@code <v>.preparing} and {@code <v>.ready}. */
    public static boolean isPlain(String version) {
        // The pattern's suffix allows dots, so "1.4-rc.ready" would match it; the endsWith checks
        // still reject such names.
        return version != null && VERSION.matcher(version).matches()
                && !version.endsWith(".preparing") && !version.endsWith(".ready");
    }

    /** The length of the leading run of digits and dots. */
    private static int head(String version) {
        int i = 0;
        while (i < version.length()
                && (version.charAt(i) >= '0' && version.charAt(i) <= '9' || version.charAt(i) == '.')) {
            i++;
        }
        return i;
    }

    /** Two runs of digits by value, of any length; an empty run is 0. */
    private static int compareNumbers(String x, String y) {
        // Leading zeros are stripped, so "010" equals "10" and "0" equals a missing part.
        x = x.replaceFirst("^0+", "");
        y = y.replaceFirst("^0+", "");
        // Longer digits mean a larger value, e.g. "9" against "10" compares lengths 1 and 2.
        // Values of any size compare without parsing, so nothing can overflow.
        return x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
    }
}
