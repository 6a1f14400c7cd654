package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

// SKELETON: filled by issue 5.
public final class ArticleLibraryAgent {

    ArticleLibraryAgent(VendorClient client, LocalJwt jwt, String gateway) {
    }

    int contribute() {
        return 0;
    }

    String lastError() {
        return null;
    }

    JsonNode lookup(String barcode) throws IOException {
        throw new IOException("TODO");
    }

    JsonNode search(String query) throws IOException {
        throw new IOException("TODO");
    }

    JsonNode review(String query) throws IOException {
        throw new IOException("TODO");
    }
}
