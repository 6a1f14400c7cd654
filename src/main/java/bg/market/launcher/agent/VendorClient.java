package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

/**
 * HTTP access to the vendor service. Every request carries the licence key, the installation id,
 * the app version and the installation secret as headers. On a non-2xx status the server's
 * {@code {"message": …}} becomes the error text when it can be read; otherwise a generic line
 * with the status is used.
 *
 * <p>The anonymous calls send the same headers but skip the check that a licence key is set.
 */
public final class VendorClient {

    /** An error from the vendor service, with the HTTP status it came with (0 for transport). */
    public static final class VendorException extends IOException {
        /**
         * 0 when no HTTP status was received.
         */
        private final int status;

        public VendorException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int status() {
            return status;
        }
    }

    private final AgentSettings settings;
    private final Supplier<String> version;
    /**
     * One client serves every request. Its 15-second connect timeout is separate from each
     * request's overall timeout, and NORMAL redirects are never followed from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public VendorClient(AgentSettings settings, Supplier<String> version) {
        this.settings = settings;
        this.version = version;
    }

    /** The underlying client, for requests built elsewhere. */
    public HttpClient http() {
        return http;
    }

    /** A 204 or an empty body is {@code null}, not an error. */
    public JsonNode getJson(String path) throws IOException {
        HttpResponse<String> response = send(request(path, Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return response.statusCode() == 204 || response.body() == null || response.body().isBlank()
                ? null : Json.MAPPER.readTree(response.body());
    }

    public JsonNode postJson(String path, Object body) throws IOException {
        return postJson(path, body, Duration.ofSeconds(15));
    }

    public JsonNode postJson(String path, Object body, Duration timeout) throws IOException {
        var request = request(path, timeout)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(Json.MAPPER.writeValueAsString(body)))
                .build();
        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return response.body() == null || response.body().isBlank() ? null
                : Json.MAPPER.readTree(response.body());
    }

    /**
     * Uploads a file with the identification headers plus the extra {@code headers} the caller
     * supplies.
     */
    public JsonNode putFile(String path, Path file, Map<String, String> headers) throws IOException {
        var builder = request(path, Duration.ofMinutes(60))
                .header("Content-Type", "application/octet-stream")
                .PUT(HttpRequest.BodyPublishers.ofFile(file));
        // Builder.header adds rather than replaces, so an extra header with an identification
        // header's name is sent twice.
        headers.forEach(builder::header);
        HttpResponse<String> response = send(builder.build(), HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return Json.MAPPER.readTree(response.body());
    }

    /**
     * Fetches a file onto disk through a {@code .part} file and an atomic move, so an interrupted
     * download never sits under the target name.
     */
    public void download(String path, Path target) throws IOException {
        // The part file sits beside the target so the final move stays in one directory. A .part
        // left by an earlier attempt is overwritten.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        // target must have a parent directory; a bare file name gives a null parent here.
        Files.createDirectories(target.getParent());
        HttpResponse<java.io.InputStream> response = send(request(path, Duration.ofMinutes(60)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Only the first 4096 bytes of an error body are read for the message, so a large error
        // page is never pulled in whole. check always throws here, so the copy below runs only for
        // a 2xx status.
        if (response.statusCode() / 100 != 2) {
            String body;
            try (var in = response.body()) {
                body = new String(in.readNBytes(4096), java.nio.charset.StandardCharsets.UTF_8);
            }
            check(response.statusCode(), body);
        }
        try (var in = response.body()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        }
        // If the file store cannot move atomically, Java throws AtomicMoveNotSupportedException
        // and the .part file stays behind instead of a half-written target.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public HttpRequest.Builder request(String path, Duration timeout) {
        // path is appended to the server string verbatim, so callers must encode segments
        // themselves (urlEncode). A path that makes an invalid URI throws
        // IllegalArgumentException.
        return HttpRequest.newBuilder(URI.create(settings.server() + path))
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("X-License-Key", settings.licenseKey())
                .header("X-Installation-Id", settings.installationId())
                .header("X-App-Version", version.get())
                .header("X-Installation-Secret", settings.claimSecret());
    }

    /** Anonymous GET (no activation yet): same headers, a licence key may not be set. */
    public JsonNode getAnonymous(String path) throws IOException {
        // sendRaw skips the licence-key check that send makes.
        HttpResponse<String> response = sendRaw(request(path, Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return response.statusCode() == 204 || response.body() == null || response.body().isBlank()
                ? null : Json.MAPPER.readTree(response.body());
    }

    /** Anonymous JSON POST: sent even when no licence key is set. */
    public JsonNode postAnonymous(String path, Object body) throws IOException {
        return postAnonymous(path, body, Duration.ofSeconds(20));
    }

    /** Anonymous JSON POST with a caller-chosen timeout. */
    public JsonNode postAnonymous(String path, Object body, Duration timeout) throws IOException {
        var request = request(path, timeout)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(Json.MAPPER.writeValueAsString(body)))
                .build();
        HttpResponse<String> response = sendRaw(request, HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return response.body() == null || response.body().isBlank() ? null
                : Json.MAPPER.readTree(response.body());
    }

    /** Anonymous PUT of a file; an empty answer is {@code null}. */
    public JsonNode putFileAnonymous(String path, Path file) throws IOException {
        var request = request(path, Duration.ofMinutes(10))
                .header("Content-Type", "application/octet-stream")
                .PUT(HttpRequest.BodyPublishers.ofFile(file))
                .build();
        HttpResponse<String> response = sendRaw(request, HttpResponse.BodyHandlers.ofString());
        check(response.statusCode(), response.body());
        return response.body() == null || response.body().isBlank() ? null
                : Json.MAPPER.readTree(response.body());
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        // The licence key is checked before any network traffic, so a missing key fails with
        // status 0 and no request is sent.
        if (settings.licenseKey().isBlank()) {
            throw new VendorException(0, "Няма въведен лиценз.");
        }
        return sendRaw(request, handler);
    }

    private <T> HttpResponse<T> sendRaw(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        try {
            return http.send(request, handler);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new VendorException(0, "Прекъснато.");
        } catch (IOException e) {
            // Transport failures carry status 0 so callers can tell them from HTTP errors. The
            // server address goes into the text.
            throw new VendorException(0,
                    "Няма връзка със сървъра на доставчика ("
                            + settings.server() + "): " + e.getMessage());
        }
    }

    static void check(int status, String body) throws VendorException {
        // Any status from 200 to 299 passes; 3xx only reaches here when a redirect was not
        // followed.
        if (status / 100 == 2) {
            return;
        }
        String message = null;
        try {
            // A body without a "message" field yields null and so the generic line. Any read
            // failure, checked or runtime, including a null or non-JSON body, also falls back to
            // that line.
            message = Json.MAPPER.readTree(body).path("message").asText(null);
        } catch (IOException | RuntimeException ignored) {
            // not the vendor's JSON — the generic line stands
        }
        throw new VendorException(status, message != null ? message
                : "Сървърът на доставчика отговори с грешка " + status + ".");
    }

    public static String urlEncode(String segment) {
        // A null segment becomes empty. This is form encoding: "a b/c" becomes "a+b%2Fc".
        return URLEncoder.encode(segment == null ? "" : segment, StandardCharsets.UTF_8);
    }
}
