package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Sends this shop's order-planning observation data to the vendor once a day,
 * when the licence has the OBSERVE feature.
 */
public final class ObserveAgent {

    /**
     * Days and the morning hour are reckoned in Sofia local time, whatever the machine's zone.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** The licence feature that enables this agent. */
    static final String FEATURE = "OBSERVE";

    /** The local hour from which the daily send may run. */
    static final int SEND_FROM_HOUR = 6;

    /** How many of the latest days are sent again on every run. */
    static final int RESEND_DAYS = 3;

    /** How many days the first send reaches back. */
    static final int FIRST_DAYS = 14;

    /**
     * Applied to each vendor post: every day's rows and the summary.
     */
    private static final Duration UPLOAD = Duration.ofMinutes(3);

    private final VendorClient client;
    private final LocalJwt jwt;
    private final String gateway;
    /** Remembers the last day sent and the day the send was made. */
    private final Path stateFile;
    private final Supplier<LicenseAgent.State> license;
    private final Clock clock;

    /**
     * Volatile because state() reads these without the lock that sendNow holds while writing them.
     */
    private volatile String lastError;
    private volatile Instant lastSentAt;
    private volatile int lastDays;

    public ObserveAgent(VendorClient client, LocalJwt jwt, String gateway,
                        Path stateFile, Supplier<LicenseAgent.State> license, Clock clock) {
        this.client = client;
        this.jwt = jwt;
        this.gateway = gateway.replaceAll("/+$", "");
        this.stateFile = stateFile;
        this.license = license;
        this.clock = clock;
    }

    /** Sends once a local day, from the morning hour on. */
    public boolean tick() {
        var state = license.get();
        if (state == null || !state.has(FEATURE)) {
            return false;
        }
        var now = LocalDateTime.now(clock.withZone(SOFIA));
        if (now.getHour() < SEND_FROM_HOUR) {
            return false;
        }
        // Once a local day, compared with the day of the last send.
        var today = now.toLocalDate().toString();
        // A missing sentOn is null, which never equals today, so the first run sends. sendNow runs
        // only when today is not yet marked.
        return !today.equals(read().getProperty("sentOn")) && sendNow();
    }

    /** Sends the missing days and the summary now. On success, today is marked as sent. */
    public synchronized boolean sendNow() {
        // Checked again because sendNow may be called directly, not only from tick.
        var state = license.get();
        if (state == null || !state.has(FEATURE)) {
            lastError = "Лицензът няма наблюдение на Заявки.";
            return false;
        }
        var today = LocalDate.now(clock.withZone(SOFIA));
        var saved = read();
        try {
            // Only the till that plans the orders sends the data.
            var accuracy = shop("/api/order-planning/forecast/accuracy");
            // A 404, 204 or empty answer yields null here and counts as "not the planning till".
            if (accuracy == null || !accuracy.path("thisTillPlans").asBoolean(false)) {
                // Marked as sent so the check is not repeated today.
                saved.setProperty("sentOn", today.toString());
                write(saved);
                lastError = "Тази каса не планира заявките - данните ги изпраща планиращата каса.";
                return false;
            }
            var proposals = shop("/api/order-planning/forecast/proposals");

            // The first send reaches back FIRST_DAYS; later ones start after the last day sent,
            // but never later than the last RESEND_DAYS and never earlier than FIRST_DAYS.
            var yesterday = today.minusDays(1);
            // With today the 20th, yesterday is the 19th and from is the 6th: 14 days, both ends
            // included.
            var from = yesterday.minusDays(FIRST_DAYS - 1);
            var lastSent = saved.getProperty("lastDay");
            if (lastSent != null) {
                var resendFrom = yesterday.minusDays(RESEND_DAYS - 1);
                // A malformed lastDay throws here and ends in lastError; the file is not
                // rewritten, so every run fails the same way.
                var afterSent = LocalDate.parse(lastSent).plusDays(1);
                // With yesterday the 19th, resendFrom is the 17th. A lastDay of the 10th gives the
                // 11th; the 1st gives the 6th (the FIRST_DAYS bound); the 18th gives the 17th, so
                // the last three days go again.
                from = afterSent.isBefore(resendFrom) ? afterSent.isBefore(from) ? from : afterSent
                        : resendFrom;
            }
            int days = 0;
            for (var day = from; !day.isAfter(yesterday); day = day.plusDays(1)) {
                // One request per day. from is never after yesterday, so at least one day is
                // asked.
                var rows = shop("/api/order-planning/observe/days?from=" + day + "&to=" + day);
                if (rows == null || !rows.isArray()) {
                    // Nothing is saved, so the same days are tried again on the next run.
                    throw new IOException("Заявки на тази каса още не дават дните за наблюдение - нужно е обновление.");
                }
                // Empty days are neither posted nor counted, but lastDay below still moves past
                // them.
                if (!rows.isEmpty()) {
                    var body = new LinkedHashMap<String, Object>();
                    body.put("day", day.toString());
                    body.put("rows", rows);
                    // If a post fails, the days already posted are sent again next run, because
                    // lastDay is only saved at the end.
                    client.postJson("/v1/observe/day", body, UPLOAD);
                    days++;
                }
            }

            var summary = new LinkedHashMap<String, Object>();
            summary.put("accuracy", accuracy);
            // A missing proposals answer is sent as an empty array, not as null.
            summary.put("proposals", proposals == null ? Json.MAPPER.createArrayNode() : proposals);
            summary.put("sentAt", Instant.now(clock).toString());
            client.postJson("/v1/observe/summary", summary, UPLOAD);

            // Saved only after every day and the summary have been posted.
            saved.setProperty("lastDay", yesterday.toString());
            saved.setProperty("sentOn", today.toString());
            write(saved);
            this.lastError = null;
            this.lastSentAt = Instant.now(clock);
            this.lastDays = days;
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            this.lastError = "Прекъснато.";
            return false;
        } catch (IOException | RuntimeException e) {
            this.lastError = e.getMessage();
            return false;
        }
    }

    /** The feature's state for the screen. */
    public Map<String, Object> state() {
        var state = license.get();
        var out = new LinkedHashMap<String, Object>();
        out.put("enabled", state != null && state.has(FEATURE));
        out.put("lastSentAt", lastSentAt == null ? null : lastSentAt.toString());
        // Zero until the first successful send in this process; it is not read back from the state
        // file.
        out.put("lastDays", lastDays);
        out.put("lastError", lastError);
        return out;
    }

    public String lastError() {
        return lastError;
    }

    private Properties read() {
        var p = new Properties();
        // A missing file gives empty properties, which means a first send reaching back
        // FIRST_DAYS.
        if (Files.exists(stateFile)) {
            try (InputStream in = Files.newInputStream(stateFile)) {
                p.load(in);
            } catch (IOException ignored) {
                // An unreadable state file is treated as empty.
            }
        }
        return p;
    }

    private void write(Properties p) {
        try {
            Files.createDirectories(stateFile.getParent());
            // Written beside the file and moved over it atomically, so a reader never sees a
            // half-written state. If the move fails, the temp file stays and the old state is
            // kept.
            var tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "CTRL36 - the orders' observation: the last day sent and the morning it was sent");
            }
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // Unsaved - the days may be sent again on the next run.
        }
    }

    /** A GET against the shop; a 404 or 204 is answered as null. */
    private JsonNode shop(String path) throws IOException, InterruptedException {
        var req = HttpRequest.newBuilder(URI.create(gateway + path))
                .timeout(Duration.ofSeconds(120))
                .header("Accept", "application/json")
                .header("X-Market-Background", "1")
                .header("Authorization", "Bearer " + jwt.mint("Наблюдение на Заявки"))
                .GET().build();
        var res = client.http().send(req, HttpResponse.BodyHandlers.ofString());
        // 404 and 204 become null so callers treat "not available" as absent rather than as an
        // error.
        if (res.statusCode() == 404 || res.statusCode() == 204) {
            return null;
        }
        // Any other non-2xx answer, redirects included, fails the whole run.
        if (res.statusCode() / 100 != 2) {
            throw new IOException("Магазинът не отговори на " + path + " (" + res.statusCode() + ").");
        }
        // A blank 2xx body is also null.
        return res.body() == null || res.body().isBlank() ? null : Json.MAPPER.readTree(res.body());
    }
}
