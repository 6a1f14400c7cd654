package bg.market.launcher;

// SKELETON: filled by issue 2.
final class WindowsService {
    private WindowsService() {
    }

    static boolean isInstalled() {
        return false;
    }

    static boolean ensureRunning() {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean waitForGateway(String url, int seconds) {
        throw new UnsupportedOperationException("TODO");
    }
}
