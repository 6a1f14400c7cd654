/*
 * Looks up a setting by suffix under two prefixes: the "ctrl36." property or "CTRL36_" variable
 * first, then "market." or "MARKET_". The two-argument forms return their default only when
 * neither name is set.
 */
package bg.market.launcher;

/**
 * Reads the launcher's tunables under their new name first, and under the old name when the new
 * one is not set.
 */
public final class RenamedSetting {

    static final String NEW_PROPERTY = "ctrl36.";
    static final String OLD_PROPERTY = "market.";
    static final String NEW_ENV = "CTRL36_";
    static final String OLD_ENV = "MARKET_";

    private RenamedSetting() {}

    public static String property(String suffix) {
        String fresh = System.getProperty(NEW_PROPERTY + suffix);
        // Only null falls through, so a new-name value that is set but empty still wins over the
        // old name.
        return fresh != null ? fresh : System.getProperty(OLD_PROPERTY + suffix);
    }

    public static String property(String suffix, String fallback) {
        String value = property(suffix);
        return value != null ? value : fallback;
    }

    public static Integer integer(String suffix) {
        // Integer.getInteger gives null for a missing or non-numeric value, so with ctrl36.x=abc
        // and market.x=5 this returns 5.
        Integer fresh = Integer.getInteger(NEW_PROPERTY + suffix);
        return fresh != null ? fresh : Integer.getInteger(OLD_PROPERTY + suffix);
    }

    public static int integer(String suffix, int fallback) {
        Integer value = integer(suffix);
        return value != null ? value : fallback;
    }

    public static String env(String suffix) {
        // Like property, an empty new-name variable still wins.
        String fresh = System.getenv(NEW_ENV + suffix);
        return fresh != null ? fresh : System.getenv(OLD_ENV + suffix);
    }
}
