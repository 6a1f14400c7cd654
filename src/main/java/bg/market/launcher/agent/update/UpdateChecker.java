package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.Json;
import bg.market.launcher.agent.TrustedKeys;
import bg.market.launcher.agent.VendorClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Vendor-channel update detection: asks the vendor API whether a newer version
 * is available and verifies what it hands us.
 *
 * The release manifest travels in the latest response as signed source text and
 * is verified as received, before it is parsed. An unverifiable response is
 * ignored, never applied.
 */
public final class UpdateChecker {

    /** Header on a 204 answer naming a release the vendor is holding back. */
    public static final String HELD_HEADER = "X-Update-Held";

    /** Field carrying that held version in the fetched JSON. */
    static final String HELD_FIELD = "_held";

    /** Fetches one vendor path and query as JSON; null when there is nothing. */
    @FunctionalInterface
    public interface Fetch {
        JsonNode get(String pathAndQuery) throws IOException;
    }

    /** What one check concluded.
     *
     *  UNSIGNED: the vendor's answer did not verify against any trusted key, so
     *  nothing of the answer is used.
     *
     *  FAILED_HERE: the version is newer but already failed on this machine, so it
     *  is skipped. */
    public enum Outcome { NOTHING, NEWER, NOT_NEWER, UNSIGNED, WRONG_VERSION, FAILED_HERE, ERROR,
            /** The vendor holds a release back; carries only the held version. */
            HELD }

    /**
     * One check and its outcome. {@code error} holds the message for UNSIGNED,
     * WRONG_VERSION, FAILED_HERE and ERROR; {@code held} the version for HELD.
     */
    public record Result(Outcome outcome, ReleaseManifest manifest, String manifestText,
                         String signature, String error, Instant at, String held) {
        /** For callers that have nothing to say about a vendor hold. */
        public Result(Outcome outcome, ReleaseManifest manifest, String manifestText,
                      String signature, String error, Instant at) {
            this(outcome, manifest, manifestText, signature, error, at, null);
        }
    }

    /** Checks run every INTERVAL, give or take JITTER, so that machines do not poll
     *  the vendor in lockstep. */
    public static final Duration INTERVAL = Duration.ofMinutes(60);
    public static final Duration JITTER = Duration.ofMinutes(10);

    private final Fetch fetch;
    private final Supplier<String> channel;
    private final Supplier<String> current;
    private final Supplier<List<String>> keys;
    private final Predicate<String> failedHere;
    private final Clock clock;

    private final DoubleSupplier random;
    private volatile Instant nextAt;
    private volatile boolean nudged;
    private volatile Result last;

    /**
     * @param channel      the update channel to ask for
     * @param current      the installed version
     * @param keys         release verification keys, read on every check
     * @param failedHere   whether a version already failed on this machine
     */
    public UpdateChecker(Fetch fetch, Supplier<String> channel,
                         Supplier<String> current,
                         Predicate<String> failedHere, Clock clock) {
        this(fetch, channel, current, TrustedKeys::release, failedHere, clock, Math::random);
    }

    public UpdateChecker(Fetch fetch, Supplier<String> channel,
                         Supplier<String> current,
                         Supplier<List<String>> keys,
                         Predicate<String> failedHere, Clock clock,
                         DoubleSupplier random) {
        this.fetch = fetch;
        this.channel = channel;
        this.current = current;
        this.keys = keys;
        this.failedHere = failedHere;
        this.clock = clock;
        this.random = random;
    }

    /** One delay from a [0,1] draw: INTERVAL +- at most JITTER. */
    public static Duration nextDelay(double random) {
        // Draws outside [0,1] are clamped. For example, 0 gives 50 minutes, 0.5 gives 60 and 1
        // gives 70. The offset is rounded to whole seconds.
        double r = Math.min(Math.max(random, 0.0), 1.0);
        return INTERVAL.minus(JITTER).plusSeconds(Math.round(r * 2 * JITTER.toSeconds()));
    }

    /** Is a check due: nudged, never scheduled, or the scheduled time has come. */
    public boolean due() {
        // nextAt is read once, so the null test and the comparison see the same value while
        // check() may be replacing it. A check is already due at exactly nextAt.
        Instant next = nextAt;
        return nudged || next == null || !clock.instant().isBefore(next);
    }

    public Instant nextAt() { return nextAt; }

    public Result last() { return last; }

    /** Marks a check as due when the telemetry answer asks for one; only recorded,
     *  {@link #due()} picks it up. */
    public boolean onTelemetryAnswer(JsonNode answer) {
        if (answer != null && answer.path("update").path("check").asBoolean(false)) {
            nudged = true;
            return true;
        }
        return false;
    }

    /**
     * Run one check: ask the vendor, verify, compare. Schedules the next run from
     * now, so a failed check waits a full interval. Failures become an ERROR result.
     */
    public synchronized Result check() {
        Instant now = clock.instant();
        // The nudge is cleared before the fetch, so a nudge that arrives while this check runs
        // stays set and makes the next check due at once.
        nudged = false;
        // The next time is set before asking, so it is in place even when the fetch is slow or
        // fails.
        nextAt = now.plus(nextDelay(random.getAsDouble()));
        // The fields are volatile because due(), nextAt() and last() read them without the lock
        // that serializes checks.
        last = ask(now);
        return last;
    }

    private Result ask(Instant now) {
        JsonNode latest;
        try {
            latest = fetch.get("/v1/updates/latest?channel="
                    + VendorClient.urlEncode(channel.get()));
        } catch (IOException | RuntimeException e) {
            return new Result(Outcome.ERROR, null, null, null,
                    "Проверката за обновления не успя: " + e.getMessage(), now);
        }
        // With the production fetch, null means a 204 without a valid held version, or an empty
        // 2xx body.
        if (latest == null) {
            return new Result(Outcome.NOTHING, null, null, null, null, now);
        }
        // No version but a held one: the vendor is holding a release back.
        if (latest.path("version").asText("").isBlank()
                && !latest.path(HELD_FIELD).asText("").isBlank()) {
            String held = latest.path(HELD_FIELD).asText().strip();
            return new Result(Outcome.HELD, null, null, null, null, now, held);
        }

        // The held test above must come first: a held answer has a blank version and would
        // otherwise read as NOTHING.
        String version = latest.path("version").asText("").strip();
        if (version.isBlank()) {
            return new Result(Outcome.NOTHING, null, null, null, null, now);
        }

        // Verify the bytes as received, before parsing them.
        String text = latest.path("manifest").asText(null);
        String signature = latest.path("signature").asText(null);
        // The raw manifest text is verified, with keys read on this check, so a changed key list
        // applies from the next check on. A missing manifest or signature reaches verify as null.
        if (!TrustedKeys.verify(keys.get(), text, signature)) {
            return new Result(Outcome.UNSIGNED, null, null, null,
                    "Версия " + version + " не е подписана от доставчика - пренебрегната.", now);
        }

        ReleaseManifest manifest;
        try {
            manifest = ReleaseManifest.parse(text);
        } catch (IOException e) {
            return new Result(Outcome.ERROR, null, null, null,
                    "Подписаният manifest не може да се прочете: " + e.getMessage(), now);
        }
        // The signed manifest must name the same version as the answer.
        if (!version.equals(manifest.version())) {
            return new Result(Outcome.WRONG_VERSION, null, null, null,
                    "Подписаният manifest е за друга версия - пренебрегнат.", now);
        }
        // Equal versions count as not newer. failedHere is consulted only for a newer version.
        if (AppLayout.compare(version, current.get()) <= 0) {
            // A verified result keeps the manifest, its text and the stripped signature even when
            // it is not newer.
            return new Result(Outcome.NOT_NEWER, manifest, text, signature.strip(), null, now);
        }
        if (failedHere.test(version)) {
            return new Result(Outcome.FAILED_HERE, manifest, text, signature.strip(),
                    "Версия " + version + " не тръгна на тази каса и е пропусната - чака се следващата.", now);
        }
        return new Result(Outcome.NEWER, manifest, text, signature.strip(), null, now);
    }

    /** The production fetch: a GET through the shared vendor client. */
    public static Fetch anonymous(VendorClient client) {
        return anonymous(client, () -> null);
    }

    public static Fetch anonymous(
            VendorClient client,
            Supplier<String> clusterId) {
        return path -> {
            HttpRequest request = withCluster(
                    client.request(path, Duration.ofSeconds(30)),
                    clusterId).GET().build();
            HttpResponse<String> response;
            try {
                response = client.http().send(request,
                        HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the calling thread still see the interruption
                // after it is turned into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("прекъснато");
            }
            int status = response.statusCode();
            // 204: nothing to hand out, unless the header names a held version.
            if (status == 204) {
                String held = response.headers().firstValue(HELD_HEADER).orElse("").strip();
                // The held version needs two to four numeric parts plus an optional suffix: "2.4"
                // and "2.4.1-rc.1" pass, while "2" and "v2.4" do not. Anything else is treated as
                // no update.
                if (held.matches("[0-9]+(\\.[0-9]+){1,3}(-[A-Za-z0-9.]+)?")) {
                    return Json.MAPPER.createObjectNode().put(HELD_FIELD, held);
                }
                return null;
            }
            if (status / 100 != 2) {
                String message = null;
                try {
                    message = Json.MAPPER.readTree(response.body()).path("message").asText(null);
                } catch (IOException | RuntimeException ignored) { }
                throw new VendorClient.VendorException(status,
                        message != null ? message
                                : "Сървърът на доставчика отговори с грешка " + status + ".");
            }
            String body = response.body();
            // A blank 2xx body is treated like no update.
            return body == null || body.isBlank() ? null : Json.MAPPER.readTree(body);
        };
    }

    /**
     * The request that downloads one release package
     * (/v1/updates/{version}/package) as an {@link UpdateDownloader.Request}: the
     * client's headers, saved as {@code <version>.zip} under the downloads
     * directory and checked against the manifest's sha256 and size.
     */
    public static UpdateDownloader.Request packageRequest(VendorClient client,
            ReleaseManifest manifest, Path downloads) {
        return packageRequest(client, manifest, downloads, () -> null);
    }

    public static UpdateDownloader.Request packageRequest(
            VendorClient client,
            ReleaseManifest manifest,
            Path downloads,
            Supplier<String> clusterId) {
        HttpRequest request = withCluster(client.request("/v1/updates/"
                + VendorClient.urlEncode(manifest.version())
                + "/package", Duration.ofSeconds(30)), clusterId).GET().build();
        // For example, version 3.1.0 is saved as downloads/3.1.0.zip. Its expected sha256 and size
        // come from the signed manifest.
        return new UpdateDownloader.Request(request.uri(), headers(request),
                downloads.resolve(manifest.version() + ".zip"),
                manifest.sha256(), manifest.size());
    }

    public static UpdateDownloader.Request fileRequest(
            VendorClient client, ReleaseManifest manifest,
            String sha256, long size, Path target,
            Supplier<String> clusterId) {
        HttpRequest request = withCluster(client.request("/v1/updates/"
                + VendorClient.urlEncode(manifest.version())
                + "/files/" + VendorClient.urlEncode(sha256),
                Duration.ofSeconds(30)), clusterId).GET().build();
        // Unlike packageRequest, the expected hash and size are the caller's, and the file is
        // addressed by that hash within the version.
        return new UpdateDownloader.Request(request.uri(), headers(request),
                target, sha256, size);
    }

    public static final String CLUSTER_HEADER = "X-Cluster-Id";

    private static HttpRequest.Builder withCluster(
            HttpRequest.Builder request,
            Supplier<String> clusterId) {
        // A null supplier is treated like one returning null. An id failing the pattern after
        // stripping (1 to 128 letters, digits, dots, underscores, colons or hyphens) is left out,
        // and the request goes out without the header.
        String id = clusterId == null ? null : clusterId.get();
        if (id != null && !id.isBlank()
                && id.strip().matches("[A-Za-z0-9._:-]{1,128}")) {
            request.header(CLUSTER_HEADER, id.strip());
        }
        return request;
    }

    private static Map<String, String> headers(HttpRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        request.headers().map().forEach((name, values) -> {
            // Only the first value of each header is carried over. Accept and names with no values
            // are skipped.
            if (!values.isEmpty() && !name.equalsIgnoreCase("Accept")) {
                headers.put(name, values.get(0));
            }
        });
        return headers;
    }
}
