package bg.market.launcher;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Следи дали услугите са регистрирани на адреси, които този компютър вече няма, и ако е
 * така - пуска ги отново.
 */
final class NetworkWatch {

    /** Между две гледания. */
    static final Duration PULSE = Duration.ofSeconds(15);

    /** Толкова поредни гледания с изоставени адреси, преди услугите да се пуснат отново. */
    static final Duration AT_MOST_EVERY_PLACEHOLDER_UNUSED = null;

    /**
     * With PULSE at 15 s, a restart comes no earlier than the second look in a row, about 15 s
     * after stale addresses are first seen.
     */
    static final int PULSES_TO_ACT = 2;

    /** Най-много едно пускане отново за същите адреси на машината в този интервал. */
    static final Duration AT_MOST_EVERY = Duration.ofMinutes(5);

    /**
     * The counters and timestamps are only touched inside the synchronized tick.
     */
    private final Target target;
    private final Clock clock;
    private int stalePulses;
    private Instant restartedAt;
    private Set<String> addressesAtRestart = Set.of();
    private Set<String> lastMachine = Set.of();
    private int restarts;

    NetworkWatch(Target target, Clock clock) {
        this.target = target;
        this.clock = clock;
    }

    /** Едно гледане; връща дали услугите са пуснати отново. */
    synchronized boolean tick() {
        if (target.paused()) {
            // Услугите са спрени - няма какво да се гледа.
            stalePulses = 0;
            return false;
        }
        Set<String> registered = target.registeredAddresses();
        Set<String> stale = new TreeSet<>();
        // Loopback registrations hold on any network, so they are never counted as stale.
        for (String address : registered) {
            if (!isLoopback(address)) {
                stale.add(address);
            }
        }
        if (stale.isEmpty()) {
            // Само loopback адреси - няма какво да се проверява.
            stalePulses = 0;
            return false;
        }
        // A sorted copy, so that removeAll never touches the target's set and the log lists
        // addresses in order.
        Set<String> machine = new TreeSet<>(target.machineAddresses());
        stale.removeAll(machine);
        // With no machine addresses there is nothing to register on again, so no restart is
        // counted.
        if (stale.isEmpty() || machine.isEmpty()) {
            // Всички регистрирани адреси са на тази машина, или машината не дава адреси.
            stalePulses = 0;
            return false;
        }
        // The stale looks must all see the same machine addresses. A change starts the count again
        // at the look that sees it.
        if (!machine.equals(lastMachine)) {
            // Адресите на машината са се сменили - броенето започва отначало.
            stalePulses = 0;
            lastMachine = Set.copyOf(machine);
        }
        if (++stalePulses < PULSES_TO_ACT) {
            return false;
        }
        Instant now = clock.instant();
        // Within 5 minutes of a restart, the same machine addresses do not trigger another one. A
        // different address set may restart at once.
        if (restartedAt != null
                && now.isBefore(restartedAt.plus(AT_MOST_EVERY))
                && machine.equals(addressesAtRestart)) {
            // stalePulses is not reset here, so the first look after the 5 minutes acts at once.
            return false;
        }
        // Recorded before the restart, so a failing restart still counts toward the 5-minute
        // limit.
        stalePulses = 0;
        restartedAt = now;
        addressesAtRestart = Set.copyOf(machine);
        restarts++;
        Launcher.log("Мрежата на компютъра е сменена ("
                + String.join(", ", stale) + " -> " + String.join(", ", machine)
                + ") - услугите се пускат отново.");
        try {
            target.restart();
            Launcher.log("The services are up again on the new network (restart " + restarts + ").");
        } catch (Exception e) {
            Launcher.log("Starting the services again on the new network failed: " + e.getMessage());
        }
        // True even when the restart threw, since a restart was attempted.
        return true;
    }

    /** Гледа на всеки {@link #PULSE}, докато нишката не бъде прекъсната. */
    void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                tick();
            } catch (RuntimeException e) {
                // Едно неуспешно гледане не спира наблюдението.
                Launcher.log("The network watch could not look: " + e.getMessage());
            }
            try {
                Thread.sleep(PULSE.toMillis());
            } catch (InterruptedException e) {
                // Restoring the flag ends the loop before the next look.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Loopback е всичко в 127.0.0.0/8, {@code localhost} и ::1. */
    static boolean isLoopback(String address) {
        // A plain text match: only these spellings of loopback are recognised.
        return address.startsWith("127.") || "localhost".equalsIgnoreCase(address)
                || "::1".equals(address) || "0:0:0:0:0:0:0:1".equals(address);
    }

    /**
     * Picks out every quoted "ipAddr" value without parsing the JSON. Duplicates collapse in the
     * set.
     */
    private static final Pattern IP_ADDR = Pattern.compile("\"ipAddr\"\\s*:\\s*\"([^\"]+)\"");

    /** Стойностите на {@code "ipAddr"} в JSON отговора на Eureka. */
    static Set<String> ipAddresses(String json) {
        Set<String> addresses = new TreeSet<>();
        if (json != null) {
            Matcher matcher = IP_ADDR.matcher(json);
            while (matcher.find()) {
                addresses.add(matcher.group(1));
            }
        }
        return addresses;
    }

    /**
     * Shared by all calls. With the 3 s request timeout, one look at Eureka waits a few seconds at
     * most.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    /**
     * Адресите, на които са регистрирани услугите според Eureka на {@code appsUrl}; празно
     * при грешка или при отговор, различен от 200.
     */
    static Set<String> registeredAt(String appsUrl) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(appsUrl))
                    .timeout(Duration.ofSeconds(3))
                    .header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status but 200 gives an empty set, which tick treats as nothing to check.
            return response.statusCode() == 200 ? ipAddresses(response.body()) : Set.of();
        } catch (InterruptedException e) {
            // The flag is restored so that run stops.
            Thread.currentThread().interrupt();
            return Set.of();
        } catch (Exception e) {
            return Set.of();
        }
    }

    /** IPv4 адресите на активните мрежови интерфейси, без loopback и link-local. */
    static Set<String> usableAddresses() {
        Set<String> addresses = new TreeSet<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    // Only IPv4 addresses that are neither loopback nor link-local are returned.
                    if (address instanceof Inet4Address
                            && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // Без достъп до интерфейсите се връща каквото е събрано дотук.
        }
        return addresses;
    }

    interface Target {
        /** Адресите, на които са регистрирани услугите сега. */
        Set<String> registeredAddresses();

        /** Адресите на тази машина сега. */
        Set<String> machineAddresses();

        /** Дали услугите са спрени. */
        boolean paused();

        /** Спира и пуска услугите отново. */
        void restart() throws Exception;
    }
}
