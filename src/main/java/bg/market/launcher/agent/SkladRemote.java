package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * The warehouse remote: verifies a request signed by a paired phone, authorizes its
 * claimed person, idempotency stamps the writes, calls the warehouse gateway under
 * <strong>that person's</strong> JWT, and signs the answer.
 */
public final class SkladRemote {
    /** The gateway JWT is good for about five minutes. */
    static final int JWT_SECONDS = 300;
    /** Answers at or below this are not gzipped. */
    static final int GZIP_ABOVE = 1024;
    /** Five seconds is the lowest wait honored; shorter waits get this floor. */
    static final int MIN_WAIT_SECONDS = 5;

    /** One request from a phone, as it arrived. */
    public record Request(String method, String path, String query,
                          String authorization, String idempotencyKey,
                          byte[] body, int waitSeconds, boolean gzip) {}

    /** What comes back: the body, its signature, and whether the body is gzipped. */
    public record Reply(int status, String contentType, byte[] body, String signature,
                        boolean gzipped) {}

    /** A key to dedupe on; its length is bounded. */
    private static final Pattern IDEMPOTENCY_KEY = Pattern.compile("^[A-Za-z0-9_-]{16,64}$");

    private static final String JSON = "application/json; charset=UTF-8";

    static final String GATEWAY_ACCEPT = "application/json";

    static final String GATEWAY_LANGUAGE = "bg";

    /** Content type of a body forwarded to the gateway. */
    static final String GATEWAY_BODY_TYPE = "application/json; charset=utf-8";

    /**
     * The message of the gateway's 503 that means the request was never handed on - see {@link #gatewayNeverHandedOn}.
     */
    static final String GATEWAY_UNREACHABLE_MESSAGE =
            "Услугата на касата не отговаря в момента (рестартира се) - " + "опитай отново след малко.";

    private final DeviceTokens devices;
    private final People people;
    private final LocalJwt jwt;
    private final IdempotencyStore store;
    private final SignedRequests signatures;
    private final HttpClient http;
    private final String gateway;
    private final Supplier<String> remoteId;
    private final Supplier<Map<String, Object>> controlStatus;
    private final Clock clock;
    private final PhoneUnlock unlock;
    private final DeviceApprovals approvals;
    private final RemoteDevices phones;
    private final ClientDecisions clientDecisions;
    private final StoreOfPerson stores;
    private volatile RecoveryCodeGiver recoveryCodes;
    /** The WMS master switch. Defaults to shut so a caller that never wires it bars all WMS. */
    private volatile BooleanSupplier wmsOpen = () -> false;
    /** Null until wired; the help-call route answers NOT_ALLOWED until then. */
    private volatile HelpCallAgent helpCalls;
    private volatile HelpAllowAgent helpAllow;

    public SkladRemote(DeviceTokens devices, People people, LocalJwt jwt,
                       IdempotencyStore store, SignedRequests signatures, HttpClient http,
                       String gateway, Supplier<String> remoteId,
                       Supplier<Map<String, Object>> controlStatus, Clock clock) {
        this.devices = devices;
        this.people = people;
        this.jwt = jwt;
        this.store = store;
        this.signatures = signatures;
        this.http = http;
        this.gateway = gateway.replaceAll("/+$", "");
        this.remoteId = remoteId;
        this.controlStatus = controlStatus;
        this.clock = clock;
        this.unlock = new PhoneUnlock(http, this.gateway);
        this.approvals = new DeviceApprovals(devices, people);
        this.phones = new RemoteDevices(devices, people, jwt, http, this.gateway);
        this.clientDecisions = new ClientDecisions(new AgentDiary(jwt, http, this.gateway));
        this.stores = new StoreOfPerson(http, jwt, this.gateway);
    }

    /**
     * Whether WMS is open right now - read per request. A switch that fails reads as closed.
     */
    private boolean wmsOpen() {
        // Only runtime failures of the switch are caught; they read as closed.
        try {
            return wmsOpen.getAsBoolean();
        } catch (RuntimeException whatever) {
            return false;
        }
    }

    /**
     * Until this is wired, the recovery-code route answers 404 NOT_ALLOWED.
     */
    void recoveryCode(RecoveryCodeGiver giver) {
        this.recoveryCodes = giver;
    }

    /**
     * Wires the WMS switch. It is read on every request, never copied.
     */
    void wms(BooleanSupplier open) {
        this.wmsOpen = open;
    }

    /**
     * Wires the outbound help call.
     */
    void helpCalls(HelpCallAgent agent) {
        this.helpCalls = agent;
    }

    /**
     * Wires the auto-allow gate.
     */
    void helpAllow(HelpAllowAgent agent) {
        this.helpAllow = agent;
    }

    /** Routes one request and returns the reply. Never throws. */
    public Reply handle(Request r) {
        Signer signer;
        DeviceTokens.Device device;
        try {
            Optional<SignedRequests.Header> header = SignedRequests.parse(r.authorization());
            Optional<DeviceTokens.Device> dev =
                    header.flatMap(h -> devices.signedDevice(h.id()));
            // A device without a sign key cannot get a signed answer, so it is refused unsigned.
            if (dev.isEmpty() || dev.get().signKey() == null) {
                return unsigned(401, "BAD_SIGNATURE", "Този телефон не е познат на касата - свържи го"
                        + " отново с QR кода от касата.");
            }
            device = dev.get();
            // A malformed URL-safe Base64 key throws here and gets the unsigned 401 below. This
            // signer strips nothing, because the person is not known yet.
            signer = new Signer(Base64.getUrlDecoder().decode(device.signKey()), header.get(), r.gzip(), false);
        } catch (RuntimeException decode) {
            System.out.println("[agent] Склад: заявката не се прочете ("
                    + decode.getClass().getSimpleName() + ")");
            return unsigned(401, "BAD_SIGNATURE",
                    "Касата не прие заявката. Опитай пак.");
        }
        try {
            return signed(r, device, signer);
        } catch (RuntimeException e) {
            // An unexpected failure still gets a signed answer. `e` is logged by CLASS only;
            // its message can carry query strings and keys.
            System.out.println("[agent] Склад: заявката не се обработи ("
                    + e.getClass().getSimpleName() + ")");
            // This uses the signer from before the person was known, so this error body is never
            // stripped.
            return signer.error(502, "GATEWAY",
                    "Касата не успя да обработи заявката. Опитай пак.", null);
        }
    }

    private Reply signed(Request r, DeviceTokens.Device device, Signer signer) {
        SignedRequests.Header header = signer.header;
        byte[] body = r.body() == null ? new byte[0] : r.body();
        String query = r.query() == null ? "" : r.query();
        String key = r.idempotencyKey() == null ? "" : r.idempotencyKey();
        // The signed string includes this remote's id and the SHA-256 of the body, so a null body
        // is hashed as empty. An absent idempotency key is signed as "".
        String request = SignedRequests.requestPart(header.id(), header.installId(),
                remoteId.get(), r.method(), r.path(), query, SignedRequests.sha256Hex(body), key);
        String expected = request + "\n" + header.ts() + "\n" + header.nonce();
        // The signature is checked before the stopped, expired or waiting state is looked at.
        // Those answers only reach a correctly signed request.
        switch (signatures.verify(header, signer.key, expected)) {
            case BAD_SIGNATURE -> {
                return signer.error(401, "BAD_SIGNATURE",
                        "Касата не прие заявката. Опитай пак.", null);
            }
            case CLOCK -> {
                return signer.error(401, "CLOCK", "Часовникът на телефона се разминава с"
                        + " касата. Включи автоматичния час.",
                        clock.instant().getEpochSecond());
            }
            case REPLAY -> {
                return signer.error(401, "REPLAY", "Касата не прие заявката. Опитай пак.", null);
            }
            case BUSY -> {
                return signer.error(429, "BUSY",
                        "Касата е заета - опитай пак след малко.", null);
            }
            default -> {
            }
        }

        if (device.stoppedAt() != null) return stopped(signer);

        // Expiry is checked before the device is bound or marked as used.
        if (devices.expiredSigned(device)) {
            return signer.error(401, "DEVICE_STOPPED", "Кодът от касата е изтекъл - поискай "
                    + "нов (Настройки → Лиценз и сървър).", null);
        }

        // The device is bound to the first install id that reaches here. A request from another
        // install is answered as stopped.
        if (devices.bind(header.id(), header.installId())
                == DeviceTokens.Bind.OTHER) {
            return stopped(signer);
        }

        // A phone still waiting for a manager's approval is refused before any person is looked up.
        if (DeviceApprovals.waiting(devices.signedDevice(device.id()).orElse(device))) {
            return signer.error(401, "DEVICE_WAITING", "Чака одобрение от Управител - отворете "
                    + "CTRL36 Управител на телефона на управителя и одобрете този телефон.", null);
        }

        People.Lookup who = people.person(device.userId());
        People.Person person;
        switch (who.state()) {
            case MISSING -> {
                // A person missing on the till removes this device's credential. An unreachable
                // lookup keeps the credential and answers 503.
                devices.remove(device.id());
                return stopped(signer);
            }
            case UNREACHABLE -> {
                return signer.error(503, "TILL_CANNOT_CHECK", "Касата не може да провери "
                        + "служителя в момента. Опитай пак след малко.", null);
            }
            default -> person = who.person();
        }
        if (!person.active()) {
            return signer.error(401, "PERSON_INACTIVE", "Профилът ти е спрян на касата. Попитай "
                    + "управителя.", null);
        }
        // Answers go out under the person's clearance: anyone who is not a stock keeper gets them without purchase costs.
        Signer answers = signer.forPerson(person.role());

        // Store phones pass their own allowlist and must be tied to a store.
        String remoteName;
        DeviceTokens.Device current;
        SkladRoutes.Decision decision;
        StoreOfPerson.Result myStore = null;

        if (device.store()) {
            // The WMS switch is read once for this request.
            decision = StoreRoutes.check(r.method(), r.path(), r.query(), body, person.role(), wmsOpen());
            if (!decision.allowed()) return
                    answers.error(decision.status(), decision.code(), decision.message(), null);
            // /forget is the one store path that needs no store.
            if (!"/api/remote/sklad/forget".equals(r.path())) {
                myStore = stores.find(person);
                if (myStore.state() == StoreOfPerson.State.NONE) return answers.error(404,
                        "NOT_ALLOWED", "Този телефон не е вързан към магазин - попитай склада.", null);
                if (myStore.state() == StoreOfPerson.State.UNREACHABLE) return answers.error(503,
                        "TILL_CANNOT_CHECK", "Складът не може да провери магазина в момента."
                                + " Опитай пак след малко.", null);
            }
            // A store phone with no store looked up, which happens only on /forget, is recorded
            // under the person's full name.
            remoteName = myStore == null ? person.fullName() : myStore.name();
            current = devices.signedUsed(device.id(), remoteName)
                    .orElse(device);
        } else {
            // Here the device is marked used before the route check, so a refused request still
            // counts as use.
            current = devices.signedUsed(device.id(), person.fullName()).orElse(device);
            decision = device.sklad()
                    ? SkladRoutes.check(r.method(), r.path(), r.query(), body, person.role(), wmsOpen())
                    : ManagerRoutes.check(r.method(), r.path(), r.query(), body, person.role());
            if (!decision.allowed()) return
                    answers.error(decision.status(), decision.code(), decision.message(), null);
        }

        // Manager-app phones get the device routes and have their answers recorded as client decisions.
        boolean managerPhone = "MANAGER".equals(device.appName());

        SkladRoutes.Route route = decision.route();
        if ("/api/remote/sklad/session".equals(r.path())
                || "/api/remote/manager/session".equals(r.path())) {
            return session(answers, current, person, myStore);
        }
        if ("/api/remote/manager/control-status".equals(r.path())) {
            return answers.json(200, controlStatus.get());
        }
        if ("/api/remote/manager/recovery-code".equals(r.path())) {
            RecoveryCodeGiver giver = recoveryCodes;
            return giver == null
                    ? answers.error(404, "NOT_ALLOWED",
                            "Това не е достъпно от телефон извън магазина.", null)
                    : answers.json(200, giver.give(person, current.name()));
        }
        // A help call is always made in the asking person's name; the body carries only the text.
        if ("/api/remote/manager/help-call".equals(r.path())) {
            HelpCallAgent calls = helpCalls;
            if (calls == null) return answers.error(404, "NOT_ALLOWED",
                    "Това не е достъпно от телефон извън магазина.", null);
            // GET only reads the state; every other method sends a call.
            if ("GET".equals(r.method())) return answers.json(200, calls.state());
            try {
                JsonNode b =
                        body.length == 0 ? null : Json.MAPPER.readTree(body);
                // The text is null when the body is empty or has no text field, and send handles
                // that case.
                String text = b == null ? null : b.path("text").asText(null);
                return answers.json(200, calls.send(person, device.id(), text));
            } catch (HelpCallAgent.TooMany e) {
                return answers.error(429, "TOO_MANY", e.getMessage(), null);
            } catch (IllegalArgumentException e) {
                return answers.error(400, "BAD_TEXT", e.getMessage(), null);
            } catch (IOException e) {
                return answers.error(502, "GATEWAY",
                        "Доставчикът не прие зова. Опитай пак.", null);
            }
        }
        // The auto-allow gate: GET reads, DELETE withdraws, any other method allows (hours required).
        if ("/api/remote/manager/help-allow".equals(r.path())) {
            HelpAllowAgent allow = helpAllow;
            if (allow == null) return answers.error(404, "NOT_ALLOWED",
                    "Това не е достъпно от телефон извън магазина.", null);
            try {
                return answers.json(200, switch (r.method()) {
                    case "GET" -> allow.state();
                    case "DELETE" -> allow.stop(person);
                    default -> {
                        JsonNode b
                                = body.length == 0 ? null : Json.MAPPER.readTree(body);
                        JsonNode h = b == null ? null : b.get("hours");
                        // Hours are required, never defaulted.
                        if (h == null || !h.isIntegralNumber()) throw new IllegalArgumentException(
                                "Кажи за колко часа - 1 или 2.");
                        // mode may be absent.
                        String mode = b.path("mode").asText(null);
                        yield allow.allow(person, h.asInt(), mode);
                    }
                });
            } catch (HelpRefusal e) {
                return answers.error(e.status(), "NOT_ALLOWED", e.getMessage(), null);
            } catch (IllegalArgumentException e) {
                return answers.error(400, "BAD_HOURS", e.getMessage(), null);
            } catch (IOException e) {
                return answers.error(400, "BAD_JSON",
                        "Заявката не се прочете.", null);
            }
        }
        if ("/api/remote/manager/unlock".equals(r.path())) {
            // Unlock is checked against the raw device key and this request's nonce.
            PhoneUnlock.Result result = unlock.check(signer.key, header.nonce(), body, person);
            return result.status() == 200
                    ? answers.json(200, Map.of("unlocked", true))
                    : answers.error(result.status(), result.code(), result.message(), null);
        }
        // Every write needs a well-formed idempotency key.
        if (route.write() && !IDEMPOTENCY_KEY.matcher(key).matches()) {
            return answers.error(400, "NO_IDEMPOTENCY_KEY", "Заявката няма ключ за еднократност"
                    + " - обнови приложението.", null);
        }
        // Device approvals and the phone list are answered here, for manager-app phones only.
        if (managerPhone && (DeviceApprovals.ours(r.path()) || RemoteDevices.ours(r.path()))) {
            DeviceApprovals.Result result = DeviceApprovals.ours(r.path())
                    ? approvals.handle(r.method(), r.path(), person)
                    : phones.handle(r.method(), r.path(), person, device.id());
            return result.code() == null
                    ? answers.json(result.status(), result.body())
                    : answers.error(result.status(), result.code(), result.message(), null);
        }

        // /forget removes THIS phone's credential ONLY.
        if ("/api/remote/sklad/forget".equals(r.path())
                || "/api/remote/manager/forget".equals(r.path())) {
            devices.remove(device.id());
            return answers.json(200, Map.of("stopped", true));
        }

        int seconds = gatewaySeconds(route, r.waitSeconds());

        // Reads pass a null key, so they skip all idempotency bookkeeping.
        if (!route.write()) return call(answers, r, body, person, seconds, null, managerPhone);

        // The fingerprint covers the whole signed request part: key, query and body hash included.
        String fingerprint = SignedRequests.sha256Hex(request.getBytes(StandardCharsets.UTF_8));
        IdempotencyStore.Begin begin;
        try {
            // The lease outlasts the gateway deadline by five seconds. For example, a 30-second
            // route gets a 35-second hold on the key.
            begin = store.begin(device.id(), key, fingerprint, Duration.ofSeconds(seconds + 5));
        } catch (IOException | RuntimeException e) {
            // A write that cannot be recorded is refused, never run unstamped.
            return answers.error(503, "TILL_CANNOT_CHECK", "Касата не може да запише заявката: "
                    + e.getMessage(), null);
        }
        return switch (begin) {
            // A repeat replays the stored status, type and body. It is signed afresh with this
            // request's nonce and stripped under the current person's clearance.
            case IdempotencyStore.Begin.Repeat repeat ->
                    answers.answer(repeat.status(), repeat.contentType(), repeat.body());
            case IdempotencyStore.Begin.Refuse rf -> answers.error(rf.status(), rf.code(),
                    switch (rf.code()) {
                        case "KEY_REUSED" -> "Същият ключ за еднократност е ползван за друга заявка.";
                        case "ALREADY_DONE" -> "Това вече е направено на касата.";
                        default -> "Не е сигурно дали касата го е записала - провери и опитай пак.";
                    }, null);
            case IdempotencyStore.Begin.Run run -> {
                try {
                    yield call(answers, r, body, person, seconds, key, managerPhone);
                } catch (RuntimeException e) {
                    store.giveUp(device.id(), key);
                    throw e;
                }
            }
        };
    }

    /**
     * The gateway deadline. A read the phone waits on gets the phone's wait (never below the floor) minus three seconds, at most the route's timeout.
     */
    static int gatewaySeconds(SkladRoutes.Route route, int waitSeconds) {
        // For example, a 30-second route with a 10-second wait gives min(30, 7) = 7. A 2-second
        // wait is raised to 5 and gives 2. A wait of 0 or less, or any write, gets the full 30.
        int ceiling = route.timeout().seconds;
        return route.write() || waitSeconds <= 0
                ? ceiling : Math.min(ceiling, Math.max(MIN_WAIT_SECONDS, waitSeconds) - 3);
    }

    /** Cleanup: old idempotency records, devices and nonces go. Best effort. */
    public void purge() {
        // Only an I/O failure of the store purge is caught. Devices and nonces are purged either
        // way.
        try {
            store.purge();
        } catch (IOException e) {
            System.out.println("[agent] Склад: записите за еднократност не се почистиха: "
                    + e.getMessage());
        }
        devices.purge();
        signatures.purge();
    }

    private Reply call(Signer signer, Request r, byte[] body, People.Person person, int seconds, String idempotencyKey, boolean managerPhone) {
        // The query gets a "?" only when it is non-empty. Each call mints a fresh 300-second JWT
        // in the person's name.
        HttpRequest.Builder http = HttpRequest
                .newBuilder(URI.create(gateway + r.path() + (r.query() == null || r.query().isEmpty() ? "" : "?" + r.query())))
                .timeout(Duration.ofSeconds(seconds))
                .header("Authorization", "Bearer "
                        + jwt.mintPerson(person.userId(), person.username(), person.fullName(), person.role(), person.operatorCode(), JWT_SECONDS,
                        managerPhone))
                // A GET of a PNG path asks for the image; everything else asks for JSON.
                .header("Accept", "GET".equals(r.method()) && r.path().endsWith(".png") ? "image/png" : GATEWAY_ACCEPT)
                .header("Accept-Language", GATEWAY_LANGUAGE).method(r.method(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        // Content-Type is sent only when there is a body.
        if (body.length > 0) http.header("Content-Type", GATEWAY_BODY_TYPE);
        HttpResponse<byte[]> gatewayReply;
        try {
            gatewayReply = this.http.send(http.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (ConnectException refused) {
            // A request that reached no listening socket ran nowhere, so its key is not spent.
            if (idempotencyKey != null) nothingRan(signer, idempotencyKey);
            return signer.error(502, "GATEWAY", "Касата не отговаря.", null);
        } catch (IOException e) {
            // Any other I/O failure, such as a timeout, may come after the gateway has started the
            // write. The key is given up rather than forgotten.
            if (idempotencyKey != null) store.giveUp(deviceId(signer), idempotencyKey);
            return signer.error(502, "GATEWAY", "Касата не отговори навреме.", null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            if (idempotencyKey != null) store.giveUp(deviceId(signer), idempotencyKey);
            return signer.error(503, "TILL_CANNOT_CHECK", "Прекъснато.", null);
        }
        int status = gatewayReply.statusCode();
        // A reply without a Content-Type is passed on as octet-stream.
        String contentType = gatewayReply.headers().firstValue("Content-Type").orElse("application/octet-stream");
        byte[] answer = gatewayReply.body() == null ? new byte[0] : gatewayReply.body();
        // Answers to manager-app phones are recorded as client decisions.
        if (managerPhone) clientDecisions.after(r.method(), r.path(), status, answer, person);
        if (idempotencyKey != null) {
            // This check must come before the status >= 500 branch, because the gateway's own
            // unreachable answer is itself a 503.
            if (gatewayNeverHandedOn(status, contentType, answer)) {
                // The gateway never handed the request on, so nothing ran and the key is released.
                nothingRan(signer, idempotencyKey);
            } else if (status >= 500) {
                // Other server errors are not stored, so a retry under the same key does not
                // replay them.
                store.giveUp(deviceId(signer), idempotencyKey);
            } else try {
                // Answers below 500 are stored for replay. If storing fails, the key is given up,
                // but the gateway's answer is still returned.
                store.finish(deviceId(signer), idempotencyKey, status, contentType, answer);
            } catch (IOException e) {
                store.giveUp(deviceId(signer), idempotencyKey);
            }
        }
        return signer.answer(status, contentType, answer);
    }

    /**
     * Releases a key whose request never ran; if that cannot be recorded, the key is given up.
     */
    private void nothingRan(Signer signer, String idempotencyKey) {
        try {
            // If the release cannot be recorded, the key falls back to being given up.
            store.forget(deviceId(signer), idempotencyKey);
        } catch (IOException e) {
            store.giveUp(deviceId(signer), idempotencyKey);
        }
    }

    /**
     * Whether a 503 is the gateway's own "service unavailable" answer, meaning the request was never handed on.
     * Only the exact four-field JSON body with {@link #GATEWAY_UNREACHABLE_MESSAGE} counts.
     */
    static boolean gatewayNeverHandedOn(int status, String contentType, byte[] body) {
        // Any difference from the exact shape returns false, and the caller then treats the key as
        // possibly spent. A changed message text or an extra field is enough.
        if (status != 503) return false;
        if (body == null || body.length == 0) return false;
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("json")) return false;
        // A malformed body is not this answer.
        try {
            JsonNode root = Json.MAPPER.readTree(body);
            // Exactly four fields: status, error, message and path.
            if (root == null || !root.isObject() || root.size() != 4) return false;
            if (!root.path("status").isInt() || root.path("status").intValue() != 503) return false;
            if (!"Service Unavailable".equals(root.path("error").textValue())) return false;
            if (!GATEWAY_UNREACHABLE_MESSAGE.equals(root.path("message").textValue())) return false;
            return root.path("path").isTextual();
        } catch (IOException notJson) {
            return false;
        }
    }

    private static String deviceId(Signer signer) {
        return signer.header.id();
    }

    /**
     * Answers a session request with the device, the person and the till.
     */
    private Reply session(Signer signer, DeviceTokens.Device device, People.Person person, StoreOfPerson.Result myStore) {
        // One call for both the node id and the register name.
        JsonNode status;
        try {
            // Login info is fetched without an Authorization header and with a 5-second timeout. A
            // non-2xx reply is treated like no reply.
            HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(gateway + "/api/cluster/login-info")).timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
            status = reply.statusCode() / 100 == 2 ? Json.MAPPER.readTree(reply.body()) : null;
        } catch (IOException e) {
            status = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = null;
        }
        // A missing or blank node id fails the whole session with 503.
        if (status == null || !status.hasNonNull("nodeId") || status.path("nodeId").asText().isBlank()) {
            return signer.error(503, "TILL_CANNOT_CHECK", "Касата не може да каже коя е в момента."
                    + " Опитай пак след малко.", null);
        }
        Map<String, Object> who = new LinkedHashMap<>();
        who.put("userId", person.userId());
        who.put("username", person.username());
        who.put("fullName", person.fullName());
        who.put("role", person.role());
        who.put("active", person.active());
        Map<String, Object> register = new LinkedHashMap<>();
        register.put("nodeId", status.path("nodeId").asText());
        String rname = status.path("registerName").asText("");
        // A blank register name is replaced with a fixed default name.
        register.put("name", rname.isBlank() ? "Каса" : rname);
        register.put("remoteId", remoteId.get());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", device.id());
        body.put("deviceName", device.name());
        body.put("person", who);
        body.put("till", register);
        body.put("now", clock.instant().getEpochSecond());
        body.put("caps", List.of("w1"));
        body.put("maxBodyBytes", SkladRoutes.MAX_BODY_BYTES);
        // Store phones get their store; manager phones get their scopes.
        if (myStore != null) {
            Map<String, Object> mine = new LinkedHashMap<>();
            mine.put("id", myStore.id());
            mine.put("name", myStore.name());
            body.put("store", mine);
        } else if (!device.sklad() && !device.store()) {
            body.put("scopes", device.effectiveScopes());
        }
        return signer.json(200, body);
    }

    private static Reply stopped(Signer signer) {
        return signer.error(401, "DEVICE_STOPPED", "Достъпът отвън за този телефон е спрян от касата.", null);
    }

    private static Reply unsigned(int status, String code, String message) {
        // Unsigned replies carry no signature and are never gzipped.
        return new Reply(status, JSON, error(code, message, null), null, false);
    }

    /**
     * The body always has message and code, and now only when a value is given.
     */
    private static byte[] error(String code, String message, Long now) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", message);
        body.put("code", code);
        if (now != null) body.put("now", now);
        try {
            return Json.MAPPER.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Carries the material an answer is signed with, for one request. */
    private static final class Signer {

        private final byte[] key;
        private final SignedRequests.Header header;
        private final boolean gzip;
        // Whether purchase costs are stripped from the answers.
        private final boolean withoutPurchaseCosts;

        Signer(byte[] key, SignedRequests.Header header, boolean gzip, boolean withoutPurchaseCosts) {
            this.key = key;
            this.header = header;
            this.gzip = gzip;
            this.withoutPurchaseCosts = withoutPurchaseCosts;
        }

        /** This answer, but under the clearance decided by the CALLER's ROLE. */
        Signer forPerson(String role) {
            // Only a stock-keeper role keeps purchase costs; every other role has them stripped.
            return new Signer(key, header, gzip, !SkladRoutes.stockKeeper(role));
        }

        Reply error(int status, String code, String message, Long now) {
            return answer(status, JSON, SkladRemote.error(code, message, now));
        }

        Reply json(int status, Object body) {
            try {
                return answer(status, JSON, Json.MAPPER.writeValueAsBytes(body));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        Reply answer(int status, String contentType, byte[] body) {
            if (withoutPurchaseCosts) {
                // A null result means the body could not be stripped, so it is replaced by a 502.
                // That replacement goes through answer again and is stripped and signed the same
                // way.
                byte[] stripped = PurchaseCosts.strip(body);
                if (stripped == null) {
                    System.out.println(
                            "[agent] Склад: отговор, който не е JSON, не се подава на служител без доставни цени");
                    return answer(502, JSON, SkladRemote.error("GATEWAY",
                            "Касата не успя да обработи заявката. Опитай пак.", null));
                }
                body = stripped;
            }
            // The signature covers the body before it is gzipped.
            String signature = SignedRequests.answerSignature(key, header.id(), header.nonce(), status, body);
            // A body of exactly 1024 bytes is not gzipped, and nothing is gzipped unless the phone
            // asked for it.
            if (gzip && body.length > GZIP_ABOVE) {
                return new Reply(status, contentType, gzip(body), signature, true);
            }
            return new Reply(status, contentType, body, signature, false);
        }

        private static byte[] gzip(byte[] raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the stream writes the gzip trailer, so the bytes are read only after the try
            // block ends.
            try (GZIPOutputStream g = new GZIPOutputStream(out)) {
                g.write(raw);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
