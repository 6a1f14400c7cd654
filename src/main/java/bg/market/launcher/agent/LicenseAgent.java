package bg.market.launcher.agent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

// SKELETON: filled by issue 4.
public final class LicenseAgent {

    public record State(boolean licensed, String validUntil, List<String> features, String message) {
        public boolean has(String feature) {
            return licensed && features != null && features.contains(feature);
        }
    }

    public record Part(Map<String, Object> toMap, boolean allowed) {
    }

    public LicenseAgent(AgentSettings settings, VendorClient client, Path licenseJson) {
    }

    public State state() {
        return new State(false, null, List.of(), null);
    }

    public LicenceEdition edition() {
        return LicenceEdition.free();
    }

    public Part chain(String version) {
        return new Part(Map.of(), false);
    }

    public Part wms(String version) {
        return new Part(Map.of(), false);
    }

    public void refresh() {
    }

    public void onRefresh(Runnable listener) {
    }

    public static String sha256(String text) {
        throw new UnsupportedOperationException("TODO");
    }
}
