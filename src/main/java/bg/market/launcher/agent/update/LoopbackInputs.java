package bg.market.launcher.agent.update;

import bg.market.launcher.agent.AppLayout;
import bg.market.launcher.agent.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Входните данни на машината, прочетени локално: активността от gateway-а, пиърите от клъстера или от
 * sales-service-а, и clusterId. Всеки източник се пита през свой ритъм и при неуспех пази последното прочетено.
 */
public final class LoopbackInputs {

    /** Заглавие, с което се бележат фоновите заявки. */
    public static final String BACKGROUND_HEADER = "X-Market-Background";

    /** Името на файла с последната прочетена активност. */
    public static final String CACHE_FILE = "activity.json";

    /** Колко често се пита за активността. */
    static final Duration ACTIVITY_EVERY = Duration.ofMinutes(5);

    /** След колко време прочетената активност вече не се ползва. */
    static final Duration ACTIVITY_STALE = Duration.ofMinutes(15);

    /** Колко често се питат пиърите. */
    static final Duration PEERS_EVERY = Duration.ofMinutes(1);

    /** След колко време списъкът с пиъри остарява. */
    static final Duration PEERS_STALE = Duration.ofMinutes(5);

    /** Колко отдавна може да е последната успешна репликация, за да се брои пиърът за жив. */
    static final Duration PEER_UP = Duration.ofMinutes(5);

    /** Колко отдавна може да е видян пиър без gatewayUrl, за да се брои за жив. */
    static final Duration RELAY_UP = Duration.ofSeconds(60);

    /** Пиър, паднал след като е бил видян жив, се смята за обновяващ се до толкова време. */
    static final Duration UPDATING_WITHIN = Duration.ofMinutes(10);

    /** Таймаут за health проверката на пиърите. */
    static final Duration PEER_HEALTH_TIMEOUT = Duration.ofSeconds(3);

    /** Колко често се пита за clusterId. */
    static final Duration CLUSTER_EVERY = Duration.ofHours(1);

    /** Колко седмици история се искат. */
    static final int WEEKS = 8;

    /** Един GET — връща тялото при отговор 200, иначе null. */
    @FunctionalInterface
    public interface Get {
        String get(String url, String bearer) throws IOException;
    }

    private final String gateway;
    private final Supplier<String> token;
    private final IntSupplier salesPort;
    private final Path cacheFile;
    private final Clock clock;
    private final Get http;
    /** HTTP-ът за health проверките на пиърите, отделен заради по-кратките таймаути. */
    private final Get peerHttp;

    private SafeMomentPolicy.Activity activity;
    private Instant activityAt;
    private Instant activityAskedAt;

    private List<SafeMomentPolicy.Peer> peers;
    private Instant peersAt;
    private Instant peersAskedAt;

    private String clusterId;

    private Instant clusterAskedAt;

    public LoopbackInputs(String gateway, Supplier<String> token, IntSupplier salesPort,
                          Path cacheFile, Clock clock) {
        // Gateway calls get a 2 s connect and a 10 s request timeout; peer health checks use 3 s
        // for both.
        this(gateway, token, salesPort, cacheFile, clock,
                httpGet(Duration.ofSeconds(2), Duration.ofSeconds(10)),
                httpGet(PEER_HEALTH_TIMEOUT, PEER_HEALTH_TIMEOUT));
    }

    /** С подменен HTTP — един и същ и за gateway-а, и за пиърите. */
    public LoopbackInputs(String gateway, Supplier<String> token, IntSupplier salesPort,
                          Path cacheFile, Clock clock, Get http) {
        this(gateway, token, salesPort, cacheFile, clock, http, http);
    }

    public LoopbackInputs(String gateway, Supplier<String> token, IntSupplier salesPort,
                          Path cacheFile, Clock clock, Get http, Get peerHttp) {
        this.gateway = gateway.replaceAll("/+$", "");
        this.token = token;
        this.salesPort = salesPort;
        this.cacheFile = cacheFile;
        this.clock = clock;
        this.http = http;
        this.peerHttp = peerHttp;
    }

    /**
     * Активността: пита gateway-а най-много веднъж на {@link #ACTIVITY_EVERY} и връща последно прочетеното,
     * докато не е по-старо от {@link #ACTIVITY_STALE}.
     */
    public synchronized SafeMomentPolicy.Activity activity() {
        Instant now = clock.instant();
        // Within ACTIVITY_EVERY of the last attempt, successful or not, no request is made and
        // only the kept value is returned.
        if (activityAskedAt != null && now.isBefore(activityAskedAt.plus(ACTIVITY_EVERY))) {
            return freshEnough(now);
        }
        // The attempt time is recorded before the request, so a failing gateway is retried only
        // after ACTIVITY_EVERY, not on every call.
        activityAskedAt = now;
        try {
            String body = http.get(gateway + "/api/sales/activity?weeks=" + WEEKS, token.get());
            SafeMomentPolicy.Activity got =
                    body == null ? null : parse(body, shift(), clock.getZone(), now);
            if (got != null) {
                activity = got;
                activityAt = now;
                // Only a body that parsed into a full 168-hour week is cached; a rejected reply
                // keeps the earlier file.
                keep(body);
            }
        } catch (IOException | RuntimeException e) {
            // остава предно прочетеното
        }
        return freshEnough(now);
    }

    private SafeMomentPolicy.Activity freshEnough(Instant now) {
        // A reading taken at 10:00 is returned until just before 10:15; after that the result is
        // null, though the field keeps the old value.
        return activityAt != null && now.isBefore(activityAt.plus(ACTIVITY_STALE)) ? activity : null;
    }

    /** Активността от файла, запазен при последното успешно четене — без последна продажба и чакащи. */
    public synchronized SafeMomentPolicy.Activity atBoot() {
        if (!Files.isRegularFile(cacheFile)) {
            return null;
        }
        try {
            // No clock shift is applied because the last sale from the file is dropped below
            // anyway.
            SafeMomentPolicy.Activity kept = parse(Files.readString(cacheFile, StandardCharsets.UTF_8),
                    Duration.ZERO, clock.getZone(), clock.instant());
            if (kept == null) {
                return null;
            }
            // The last sale and pending count describe the moment of the old reading, so at boot
            // they are cleared to null and 0.
            return new SafeMomentPolicy.Activity(kept.median(), kept.zeroWeeks(), kept.weeks(),
                    kept.historyDays(), null, 0, kept.samples());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Отговорът за активността → седмица от 168 часа, изместена от зоната на отговора към зоната на политиката.
     * null, ако липсват часовете.
     */
    static SafeMomentPolicy.Activity parse(String json, Duration shift, ZoneId policyZone, Instant at)
            throws IOException {
        JsonNode root = Json.MAPPER.readTree(json);
        JsonNode hours = root.path("hours");
        if (!hours.isArray() || hours.size() != 168) {
            return null;
        }
        // The offset is taken at the instant at, so daylight-saving rules of that moment apply.
        int move = hoursBetween(root.path("zone").asText(null), policyZone, at);
        int[] median = new int[168];
        for (int i = 0; i < 168; i++) {
            // Fractional medians round up, so 0.2 becomes 1 and an hour with any activity is never
            // 0.
            median[i] = (int) Math.ceil(hours.get(i).asDouble());
        }
        // zeroWeeks and samples are null when absent or not 168 long; moved passes null through.
        int[] zeroWeeks = ints(root.path("zeroWeeks"));
        int[] samples = ints(root.path("samples"));
        int historyDays = root.path("historyDays").asInt(0);
        // Clamped to 1..8 weeks: 3 days gives 1, 20 days gives 2, 100 days gives 8, and a missing
        // historyDays gives 1.
        int weeks = Math.max(1, Math.min(WEEKS, historyDays / 7));
        Instant lastSale = instant(root.get("lastSaleAt"));
        return new SafeMomentPolicy.Activity(moved(median, move), moved(zeroWeeks, move), weeks, historyDays,
                lastSale == null ? null : lastSale.plus(shift),
                (int) Math.min(Integer.MAX_VALUE, root.path("recentPending").asLong(0)),
                moved(samples, move));
    }

    private static int[] ints(JsonNode array) {
        if (!array.isArray() || array.size() != 168) {
            return null;
        }
        int[] out = new int[168];
        for (int i = 0; i < 168; i++) {
            // Non-numeric entries read as 0.
            out[i] = array.get(i).asInt();
        }
        return out;
    }

    /** С колко цели часа зоната на политиката е пред отчетената зона в дадения момент; 0 при неясна зона. */
    static int hoursBetween(String reported, ZoneId policyZone, Instant at) {
        if (reported == null || reported.isBlank() || policyZone == null) {
            return 0;
        }
        try {
            ZoneId from = ZoneId.of(reported.strip());
            // Example: policy zone at +2 h, reported "UTC", gives 7200 s, so 2. A +5:30 zone gives
            // 5.5, which rounds to 6.
            int seconds = policyZone.getRules().getOffset(at).getTotalSeconds()
                    - from.getRules().getOffset(at).getTotalSeconds();
            return Math.round(seconds / 3600.0f);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Седмицата, завъртяна с {@code by} часа напред. */
    static int[] moved(int[] week, int by) {
        if (week == null || by == 0) {
            return week;
        }
        int[] out = new int[168];
        for (int i = 0; i < 168; i++) {
            // floorMod wraps around the week: with by 2, hour 167 lands at 1; with by -1, hour 0
            // lands at 167.
            out[Math.floorMod(i + by, 168)] = week[i];
        }
        return out;
    }

    private void keep(String body) {
        try {
            // The absolute path is used so a bare file name still has a parent directory.
            Files.createDirectories(cacheFile.toAbsolutePath().getParent());
            AppLayout.writeAtomically(cacheFile, body);
        } catch (IOException e) {
            // без запазено копие
        }
    }

    /** Кога е пуснат gateway-ят и кога е обслужил последната бизнес заявка. */
    public SafeMomentPolicy.Gateway gateway() {
        try {
            // Sent without a bearer token, and neither cached nor rate limited: every call makes a
            // request.
            String body = http.get(gateway + "/internal/activity", null);
            if (body == null) {
                return SafeMomentPolicy.Gateway.UNKNOWN;
            }
            JsonNode root = Json.MAPPER.readTree(body);
            Instant since = instant(root.get("startedAt"));
            if (since == null) {
                return SafeMomentPolicy.Gateway.UNKNOWN;
            }
            Duration shift = shift();
            Instant last = instant(root.get("lastBusinessRequestAt"));
            // Both instants are moved into the policy clock by the same shift.
            return new SafeMomentPolicy.Gateway(since.plus(shift), last == null ? null : last.plus(shift));
        } catch (IOException | RuntimeException e) {
            return SafeMomentPolicy.Gateway.UNKNOWN;
        }
    }

    /** Пиърите, питани най-много веднъж на {@link #PEERS_EVERY}; при остарял списък — един неизвестен пиър. */
    public synchronized List<SafeMomentPolicy.Peer> peers() {
        Instant now = clock.instant();
        if (peersAskedAt == null || !now.isBefore(peersAskedAt.plus(PEERS_EVERY))) {
            askPeers(now);
        }
        // A list older than PEERS_STALE is replaced by one placeholder "?" that is down and not
        // updating. An empty list means the cluster listed no peers.
        return peersAt != null && now.isBefore(peersAt.plus(PEERS_STALE))
                ? peers : List.of(new SafeMomentPolicy.Peer("?", false, false));
    }

    /** Пиърите, питани веднага; без отговор — един неизвестен пиър. */
    public synchronized List<SafeMomentPolicy.Peer> peersNow() {
        Instant now = clock.instant();
        // Ignores both the interval and any kept list: a failed read gives the placeholder even
        // when an older list exists.
        return askPeers(now) ? peers : List.of(new SafeMomentPolicy.Peer("?", false, false));
    }

    private boolean askPeers(Instant now) {
        // Recorded before reading, so a failed read also waits PEERS_EVERY before the next try.
        peersAskedAt = now;
        List<SafeMomentPolicy.Peer> got = readPeers(now);
        if (got == null) {
            return false;
        }
        peers = got;
        peersAt = now;
        return true;
    }

    /** Мястото на този възел сред подредените nodeId-та в клъстера. */
    public synchronized int rank() {
        // rank only changes when cluster/info is read and parsed; otherwise it keeps its last
        // value, 0 at first.
        peers();
        return rank;
    }

    private List<SafeMomentPolicy.Peer> readPeers(Instant now) {
        Shop peered = null;
        try {
            String body = http.get(gateway + "/api/cluster/info", token.get());
            peered = body == null ? null : parseShop(body);
        } catch (IOException | RuntimeException e) {
            // минава се към статуса на репликацията
        }
        if (peered != null) {
            // rank is updated whenever cluster/info parses, even when peers then come from the
            // replication status.
            rank = peered.rank();
            if (peered.peers().isEmpty()) {
                // The history is cleared so a peer that reappears later is not taken as one seen
                // up before.
                seen.clear();
                return List.of();
            }
            // withHealth is false when no peer carried gatewayUrl or lastSeen; those lists fall
            // through to the replication status.
            if (peered.withHealth()) {
                return watch(peered, now);
            }
        }
        // Без данни за здравето на пиърите — от статуса на репликацията в sales-service-а.
        int port = salesPort.getAsInt();
        // A non-positive port means the sales-service port is unknown; null keeps the previous
        // list.
        if (port <= 0) {
            return null;
        }
        try {
            String body = http.get("http://127.0.0.1:" + port + "/api/replication/status", null);
            return body == null ? null : parsePeers(body, now, shift());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Пиър от cluster/info: id, адрес на gateway-а му и кога е видян последно. */
    record ShopPeer(String nodeId, String gatewayUrl, Instant lastSeen) {}

    /** Отговорът на cluster/info. */
    record Shop(String nodeId, int rank, List<ShopPeer> peers, boolean withHealth) {}

    /** null, ако отговорът няма собствен nodeId. */
    static Shop parseShop(String json) throws IOException {
        JsonNode root = Json.MAPPER.readTree(json);
        String anchor = root.path("nodeId").asText("");
        if (anchor.isBlank()) {
            return null;
        }
        List<ShopPeer> out = new ArrayList<>();
        boolean withHealth = false;
        TreeSet<String> place = new TreeSet<>();
        place.add(anchor);
        for (JsonNode peer : root.path("peers")) {
            String peerId = peer.path("nodeId").asText("");
            // Blank ids and the node itself are skipped as peers, but the node still takes part in
            // the ranking.
            if (peerId.isBlank() || peerId.equals(anchor)) {
                continue;
            }
            place.add(peerId);
            // A single peer with either field switches the whole list to health watching.
            withHealth |= peer.has("gatewayUrl") || peer.has("lastSeen");
            String gw = peer.path("gatewayUrl").asText("");
            out.add(new ShopPeer(peerId, gw.isBlank() ? null : gw.replaceAll("/+$", ""),
                    instant(peer.get("lastSeen"))));
        }
        // Example: node "b" with peers "c" and "a" sorts to a, b, c, so rank 1. Ordering is by
        // string, so "n10" comes before "n2".
        return new Shop(anchor, rank(anchor, place), out, withHealth);
    }

    static int rank(String anchor, Collection<String> places) {
        // The TreeSet drops duplicates and sorts; the result is -1 only if anchor is missing from
        // places.
        return new ArrayList<>(new TreeSet<>(places)).indexOf(anchor);
    }

    /** Кога пиърът е бил жив за последно и откога е паднал. */
    private static final class Seen {
        Instant upAt;
        Instant downSince;
    }

    private final Map<String, Seen> seen = new HashMap<>();
    private int rank;

    private List<SafeMomentPolicy.Peer> watch(Shop shop, Instant now) {
        Duration shift = shift();
        List<SafeMomentPolicy.Peer> out = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (ShopPeer shopPeer : shop.peers()) {
            listed.add(shopPeer.nodeId());
            Instant lastSeen = shopPeer.lastSeen() == null ? null : shopPeer.lastSeen().plus(shift);
            if (shopPeer.gatewayUrl() == null) {
                out.add(relayPeer(shopPeer.nodeId(), lastSeen, now));
                continue;
            }
            out.add(peer(shopPeer.nodeId(), healthy(shopPeer.gatewayUrl()), lastSeen, now));
        }
        // History of peers no longer listed is dropped, so the map stays bounded and a returning
        // peer starts fresh.
        seen.keySet().retainAll(listed);
        return out;
    }

    SafeMomentPolicy.Peer peer(String nodeId, boolean upNow, Instant lastSeen, Instant now) {
        Seen history = seen.computeIfAbsent(nodeId, id -> new Seen());
        if (upNow) {
            history.upAt = now;
            history.downSince = null;
            return new SafeMomentPolicy.Peer(nodeId, true, false, null);
        }
        // downSince is fixed at the first failed check and stays until the peer is seen up again.
        if (history.downSince == null) {
            // Видян жив от нас — паднал сега; иначе от последното му виждане, ако е в миналото.
            history.downSince = history.upAt != null                 ? now
                    : (lastSeen == null || lastSeen.isAfter(now))    ? now
                    : lastSeen;
        }
        Duration off = Duration.between(history.downSince, now);
        // updating needs an earlier up sighting by this process. Example: down since 10:00,
        // updating at 10:09, not at 10:10, since the limit is strict.
        boolean updating = history.upAt != null && off.compareTo(UPDATING_WITHIN) < 0;
        return new SafeMomentPolicy.Peer(nodeId, false, updating, off);
    }

    /** Пиър без gatewayUrl — жив е, ако е видян в последните {@link #RELAY_UP}. */
    SafeMomentPolicy.Peer relayPeer(String nodeId, Instant lastSeen, Instant now) {
        Seen history = seen.computeIfAbsent(nodeId, id -> new Seen());
        // The boundary is inclusive: at 10:00:00, a lastSeen of 09:59:00 is up, 09:58:59 is down.
        if (lastSeen != null && !lastSeen.isBefore(now.minus(RELAY_UP))) {
            // A lastSeen in the future is clamped to now.
            history.upAt = lastSeen.isAfter(now) ? now : lastSeen;
            history.downSince = null;
            return new SafeMomentPolicy.Peer(nodeId, true, false, null);
        }
        if (history.downSince == null) {
            // Offline time counts from the last sighting when it lies in the past, otherwise from
            // now.
            history.downSince = (lastSeen != null && lastSeen.isBefore(now)) ? lastSeen : now;
        }
        Duration off = Duration.between(history.downSince, now);
        boolean updating = history.upAt != null && off.compareTo(UPDATING_WITHIN) < 0;
        return new SafeMomentPolicy.Peer(nodeId, false, updating, off);
    }

    /** Дали health-ът на gateway-а на пиъра отговаря "UP". */
    private boolean healthy(String gatewayUrl) {
        try {
            String body = peerHttp.get(gatewayUrl + "/actuator/health", null);
            // Only a 200 reply whose status is exactly "UP" counts; any other status, or a body
            // that is not JSON, means down.
            return body != null && Json.MAPPER.readTree(body).path("status").asText("").equals("UP");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Статусът на репликацията → пиъри; жив е пиър без грешки и с успех в последните {@link #PEER_UP}. */
    static List<SafeMomentPolicy.Peer> parsePeers(String json, Instant now, Duration shift) throws IOException {
        JsonNode root = Json.MAPPER.readTree(json);
        List<SafeMomentPolicy.Peer> out = new ArrayList<>();
        for (JsonNode peer : root.path("peers")) {
            Instant delivered = instant(peer.get("lastSuccessAt"));
            // A missing consecutiveFailures counts as 0; a success exactly PEER_UP ago still
            // counts as up.
            boolean up = delivered != null
                    && peer.path("consecutiveFailures").asInt(0) == 0
                    && !delivered.plus(shift).isBefore(now.minus(PEER_UP));
            // Peers from replication status are never marked updating; a missing nodeId becomes
            // "?".
            out.add(new SafeMomentPolicy.Peer(peer.path("nodeId").asText("?"), up, false));
        }
        return out;
    }

    /** clusterId, питан най-много веднъж на {@link #CLUSTER_EVERY}; пази последния непразен. */
    public synchronized String clusterId() {
        Instant now = clock.instant();
        // null until the first non-blank answer; failed attempts also wait CLUSTER_EVERY.
        if (clusterAskedAt != null && now.isBefore(clusterAskedAt.plus(CLUSTER_EVERY))) {
            return clusterId;
        }
        clusterAskedAt = now;
        try {
            String body = http.get(gateway + "/api/cluster/info", token.get());
            if (body != null) {
                String id = Json.MAPPER.readTree(body).path("clusterId").asText(null);
                if (id != null && !id.isBlank()) {
                    clusterId = id;
                }
            }
        } catch (IOException | RuntimeException e) {
            // остава предният clusterId
        }
        return clusterId;
    }

    /** Разликата между часовника на политиката и системния; под пет секунди се брои за нула. */
    private Duration shift() {
        // Example: a policy clock 10 min ahead of the system adds 10 min to gateway instants; a 3
        // s gap counts as zero.
        Duration delta = Duration.between(Instant.now(), clock.instant());
        return delta.abs().compareTo(Duration.ofSeconds(5)) < 0 ? Duration.ZERO : delta;
    }

    /** Момент от секунди от епохата или от ISO текст; null при липса или нечетим. */
    static Instant instant(JsonNode value) {
        if (value == null || value.isNull()) {
            return null;
        }
        try {
            if (value.isNumber()) {
                // Numbers are epoch seconds with fractions kept to the millisecond: 1.5 gives 1500
                // ms.
                return Instant.ofEpochMilli((long) (value.asDouble() * 1000));
            }
            String text = value.asText();
            // Text that Instant.parse rejects is caught below and gives null.
            return text.isBlank() ? null : Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Get httpGet(Duration connect, Duration request) {
        // One client is shared by every call of the returned Get.
        HttpClient client = HttpClient.newBuilder().connectTimeout(connect).build();
        return (url, token) -> {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(request)
                    .header("Accept", "application/json")
                    .header(BACKGROUND_HEADER, "1")
                    .GET();
            if (token != null) {
                builder.header("Authorization", "Bearer " + token);
            }
            try {
                HttpResponse<String> response = client.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A non-200 status gives null rather than an exception; callers read null as no
                // data.
                return response.statusCode() == 200 ? response.body() : null;
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the interrupt is then reported as
                // IOException so the callers' catches handle it.
                Thread.currentThread().interrupt();
                throw new IOException("прекъснато");
            }
        };
    }
}
