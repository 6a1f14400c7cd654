package bg.market.boot;

// SKELETON: filled by issue 2.
public final class Versions {
    private Versions() {
    }

    public static int compare(String a, String b) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isPlain(String version) {
        throw new UnsupportedOperationException("TODO");
    }
}
