package bg.market.launcher.agent;

// SKELETON: filled by issue 2.
final class PurchaseCosts {
    private PurchaseCosts() {
    }

    static byte[] strip(byte[] body) {
        throw new UnsupportedOperationException("TODO");
    }
}
