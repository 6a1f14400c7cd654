/*
 * Fetches the envelope posted for one restore session. take checks the box id, sends a single GET
 * to the server's restore-handoff path, and maps 404 to no envelope, 200 to the body text, and any
 * other status to an IOException, which RestoreFlow.pollOnce treats as a missed poll rather than a
 * failure.
 */
package bg.market.launcher.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Polls the server's handoff mailbox for a restore envelope: the box id is
 * the whole credential. One GET per look - pacing is the caller's.
 */
final class RestoreHandoffClient implements RestoreFlow.Mailbox {

    /**
     * Exactly 22 URL-safe Base64 characters, the unpadded encoding of the 16-byte session id (128
     * bits need 22 six-bit characters).
     */
    private static final Pattern BOX =
            Pattern.compile("^[A-Za-z0-9_-]{22}$");

    private final Supplier<String> server;
    private final HttpClient http;

    RestoreHandoffClient(Supplier<String> server, HttpClient http) {
        this.server = server;
        this.http = http;
    }

    @Override
    public Optional<String> take(String id) throws IOException {
        // Checked before the id enters the URL path, so no slash, query or dot segment can reach
        // the request.
        if (id == null || !BOX.matcher(id).matches()) {
            throw new IllegalArgumentException("Номерът на кутията не е точно 22 знака.");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(
                        server.get().replaceAll("/+$", "") + "/v1/restore-handoff/" + id))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET().build();
        try {
            HttpResponse<InputStream> response =
                    http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is closed on every branch, including the 404 and error-status
            // returns.
            try (InputStream in = response.body()) {
                if (response.statusCode() == 404) {
                    return Optional.empty(); // no envelope for this box
                }
                if (response.statusCode() != 200) {
                    throw new IOException("пощенската кутия отговори " + response.statusCode());
                }
                // Reading one byte past the limit detects an oversized body without reading all of
                // it: exactly MAX_BYTES passes, one more is refused.
                byte[] body = in.readNBytes(RestoreEnvelope.MAX_BYTES + 1);
                if (body.length > RestoreEnvelope.MAX_BYTES) {
                    throw new IOException("плик над 4096 байта");
                }
                return Optional.of(new String(body, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so the calling thread
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("прекъснато");
        }
    }
}
