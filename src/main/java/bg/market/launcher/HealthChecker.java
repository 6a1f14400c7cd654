package bg.market.launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Waits until a gateway or service reports UP on its actuator health.
 *
 * Two waiting regimes:
 *  - waitUntilHealthy(spec): the plain deadline of spec.startupTimeoutSeconds().
 *  - the patient variant with an aliveness probe: while the probe reports the
 *    process alive, the deadline is extended to
 *    Math.max(spec.startupTimeoutSeconds(), PATIENT_SECONDS). The probe is
 *    consulted on every cycle, so the death of the process ends the wait early
 *    with a ProcessDied instead of a "did not report healthy".
 *
 * While an HTTP probe is in flight, aliveness is checked in slices of
 * ALIVE_SLICE_MILLIS.
 */
final class HealthChecker {

    /**
     * Each pause of 500 ms is slept in slices of ALIVE_SLICE_MILLIS, so at 100 ms that is 5 slices
     * with an aliveness check before each.
     */
    private static final Duration POLL_INTERVAL = Duration.ofMillis(500);

    /**
     * Step in which a running probe or the pause between probes is waited on
     * before the aliveness of the process is checked again.
     */
    private static final long ALIVE_SLICE_MILLIS = 100;

    /**
     * The minimum patience, in seconds, of the patient variant for a process
     * that is still alive.
     */
    static final int PATIENT_SECONDS = 240;

    /**
     * The process has ended before the service reported UP.
     */
    static final class ProcessDied extends IllegalStateException {

        /**
         * ProcessDied extends IllegalStateException, so a caller that catches
         * IllegalStateException gets both a death and a timeout.
         */
        ProcessDied(String message) {
            super(message);
        }
    }

    /**
     * The 2 s connect timeout and the 2 s request timeout both stay under the 3 s limit in
     * awaitWhileAlive.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    void waitUntilHealthy(ServiceSpec spec) throws InterruptedException {
        // The probe always reports alive here, so this variant never throws ProcessDied and stops
        // only at the plain deadline.
        waitUntilHealthy(spec, () -> true, false);
    }

    /**
     * The patient variant: a started process is waited for up to
     * Math.max(spec.startupTimeoutSeconds(), PATIENT_SECONDS) while it is alive,
     * and the aliveness probe is consulted on every cycle.
     */
    void waitUntilHealthy(ServiceSpec spec, BooleanSupplier alive)
            throws InterruptedException {
        waitUntilHealthy(spec, alive, true);
    }

    /**
     * Polls the health URL until it reports UP. Throws ProcessDied as soon as
     * {@code alive} reports the process dead, and IllegalStateException once the
     * deadline (or, when {@code patient}, the extended patience) has passed.
     */
    void waitUntilHealthy(ServiceSpec spec, BooleanSupplier alive,
                          boolean patient) throws InterruptedException {
        Instant started = Instant.now();
        Instant deadline = started.plusSeconds(spec.startupTimeoutSeconds());
        // Without patience this equals the deadline. With patience, a 60 s timeout waits up to 240
        // s and a 300 s timeout still waits 300 s.
        Instant patienceDeadline = started.plusSeconds(patient
                ? Math.max(spec.startupTimeoutSeconds(), PATIENT_SECONDS)
                : spec.startupTimeoutSeconds());
        // Keeps the "still starting" message to one line per wait, however many cycles run after
        // the deadline.
        boolean patientNotified = false;
        HttpRequest request = HttpRequest.newBuilder(URI.create(spec.healthUrl()))
                .timeout(Duration.ofSeconds(2))
                .GET()
                .build();
        while (true) {
            Instant now = Instant.now();
            if (!now.isBefore(deadline)) {
                // The deadline has passed: keep waiting only in the patient regime,
                // within the patience and while the process is alive.
                if (!patient || !now.isBefore(patienceDeadline) || !alive.getAsBoolean()) {
                    throw new IllegalStateException(
                            spec.name() + " did not report healthy within "
                                    + (patient
                                    ? Math.max(spec.startupTimeoutSeconds(), PATIENT_SECONDS)
                                    : spec.startupTimeoutSeconds())
                                    + "s (checked " + spec.healthUrl() + ") - see its log file for why.");
                }
                if (!patientNotified) {
                    patientNotified = true;
                    Launcher.log(spec.name() + " is still starting after "
                            + spec.startupTimeoutSeconds() + "s (the computer is busy?) - waiting up to "
                            + PATIENT_SECONDS + "s before giving up.");
                }
            }
            // Checked before each probe, so a dead process is reported as ProcessDied before the
            // next probe is sent.
            requireAlive(spec, alive);
            HttpResponse<String> response;
            CompletableFuture<HttpResponse<String>> probe =
                    httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
            try {
                response = awaitWhileAlive(probe, spec, alive);
            } catch (ExecutionException | TimeoutException e) {
                // A refused connection, an HTTP error or a probe cut off after 3 s all count as
                // "not up yet" and lead to another cycle.
                response = null;
            }
            // The body must contain exactly "status":"UP" with no whitespace around the colon; any
            // other status code or body counts as not healthy.
            if (response != null && response.statusCode() == 200
                    && response.body().contains("\"status\":\"UP\"")) {
                return;
            }
            // The pause between probes is sliced too, so that a death is noticed
            // within ALIVE_SLICE_MILLIS even during the pause.
            for (long pause = POLL_INTERVAL.toMillis(); pause > 0; pause -= ALIVE_SLICE_MILLIS) {
                requireAlive(spec, alive);
                Thread.sleep(Math.min(pause, ALIVE_SLICE_MILLIS));
            }
        }
    }

    /**
     * Waits for the probe's answer, checking aliveness in slices. The probe is
     * cancelled when the process dies or after 3 s without an answer.
     */
    private static HttpResponse<String> awaitWhileAlive(
            CompletableFuture<HttpResponse<String>> probe, ServiceSpec spec,
            BooleanSupplier alive)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Counts slices rather than wall time: 30 timed-out slices of 100 ms make the 3 s limit.
        long waited = 0;
        while (true) {
            try {
                return probe.get(ALIVE_SLICE_MILLIS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException sliceRan) {
                waited += ALIVE_SLICE_MILLIS;
                if (!alive.getAsBoolean()) {
                    // The probe is cancelled before throwing, so no answer is awaited for a
                    // process that has died.
                    probe.cancel(true);
                    throw died(spec);
                }
                // Give up on this probe after 3 s.
                if (waited >= 3_000) {
                    probe.cancel(true);
                    // The rethrown TimeoutException is caught by the caller and treated as a
                    // failed probe, not as a failed wait.
                    throw sliceRan;
                }
            }
        }
    }

    /**
     * Throws ProcessDied if the process is no longer alive.
     */
    private static void requireAlive(ServiceSpec spec, BooleanSupplier alive) {
        if (!alive.getAsBoolean()) {
            throw died(spec);
        }
    }

    private static ProcessDied died(ServiceSpec spec) {
        return new ProcessDied("the process of " + spec.name()
                + " ended while it was starting - see its log file for why.");
    }
}
