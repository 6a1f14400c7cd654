package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

// SKELETON: filled by issue 5.
final class CatalogAgent {

    CatalogAgent(VendorClient client, LocalJwt jwt, String gateway) {
    }

    int contribute() {
        return 0;
    }

    Object lastLearned() {
        return null;
    }

    String lastError() {
        return null;
    }

    JsonNode search(String query) throws IOException {
        throw new IOException("TODO");
    }
}
