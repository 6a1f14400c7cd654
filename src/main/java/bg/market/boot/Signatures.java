package bg.market.boot;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

// SKELETON: filled by issue 2.
public final class Signatures {
    private Signatures() {
    }

    public static boolean verify(List<String> keys, String document, String signatureBase64) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String sha256(Path file) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
