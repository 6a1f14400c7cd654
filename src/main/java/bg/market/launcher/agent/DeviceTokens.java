/*
 * Keeps a file-backed registry of phones allowed to call the agent, held in an in-memory list that
 * is rewritten to disk through save after each change. Plain devices come from issue and store a
 * digest of a token that is returned only once. Signed devices come from ready and carry a random
 * signing key; they start under a placeholder "waiting" name, get bound to one install id by bind,
 * and non-manager ones need approve before waitingApproval clears. Devices are immutable records,
 * so each state change builds a copy and puts it back into the list. Methods that touch the list
 * are synchronized so the list and file change together.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class DeviceTokens {

    /**
     * The full scope set; a device whose scopes are null is treated as having all of these, as may
     * and effectiveScopes show.
     */
    public static final List<String> SCOPES = List.of("DASHBOARD", "NOTIFICATIONS", "PAYMENTS", "ARTICLES");

    /**
     * Result of bind: FIRST when an unbound device takes this install id, SAME when the stored id
     * matches, OTHER on a mismatch or an unknown device id.
     */
    public enum Bind { FIRST, SAME, OTHER }

    /**
     * A non-null signKey is what makes a device signed. sha256 holds a token digest for plain
     * devices and a "prefix:id" marker for signed ones. Null timestamps mean the event has not
     * happened, and askApproval TRUE marks devices that go through approval.
     */
    public record Device(String id, String name, String sha256, Instant createdAt, Instant lastUsed,
                         List<String> scopes,
                         String app,
                         String userId,
                         String signKey,
                         Instant stoppedAt,
                         String installId,
                         Instant boundAt,
                         Instant refusedAt,
                         Instant approvedAt,
                         String approvedBy,
                         Boolean askApproval) {

        /**
         * Short form used for plain token devices: all signed-device fields are null, so signed()
         * is false and appName() reports the manager app.
         */
        public Device(String id, String name, String sha256, Instant createdAt, Instant lastUsed,
                      List<String> scopes) {
            this(id, name, sha256, createdAt, lastUsed, scopes, null, null,
                    null, null, null, null, null, null, null, null);
        }

        /**
         * True only for a bound, signed, non-manager device that is neither approved nor stopped;
         * refusedAt alone does not clear it.
         */
        public boolean waitingApproval() {
            return signed() && !APP_MANAGER.equals(appName()) && installId != null
                    && approvedAt == null && stoppedAt == null;
        }

        /**
         * Null scopes means unrestricted, while an empty list, which ready gives to sklad and
         * store devices, grants nothing.
         */
        public boolean may(String scope) {
            return scopes == null || scopes.contains(scope);
        }

        public List<String> effectiveScopes() {
            return scopes == null ? SCOPES : scopes;
        }

        /**
         * A missing app counts as manager, so plain devices and entries stored without the field
         * behave as manager devices.
         */
        public String appName() {
            return app == null ? APP_MANAGER : app;
        }

        public boolean sklad() {
            return APP_SKLAD.equals(app);
        }

        public boolean store() {
            return APP_STORE.equals(app);
        }

        public boolean signed() {
            return signKey != null;
        }

        /**
         * This and the following copy helpers each return a new record with one or two fields
         * replaced; callers must store the result in the list themselves.
         */
        Device used(String newName, Instant at) {
            return new Device(id, newName, sha256, createdAt, at, scopes, app, userId, signKey,
                    stoppedAt, installId, boundAt, refusedAt, approvedAt, approvedBy, askApproval);
        }

        Device stopped(Instant at) {
            return new Device(id, name, sha256, createdAt, lastUsed, scopes, app, userId, signKey,
                    at, installId, boundAt, refusedAt, approvedAt, approvedBy, askApproval);
        }

        Device bound(String install, Instant at) {
            return new Device(id, name, sha256, createdAt, lastUsed, scopes, app, userId, signKey,
                    stoppedAt, install, at, refusedAt, approvedAt, approvedBy, askApproval);
        }

        Device refused(Instant at) {
            return new Device(id, name, sha256, createdAt, lastUsed, scopes, app, userId, signKey,
                    stoppedAt, installId, boundAt, at, approvedAt, approvedBy, askApproval);
        }

        Device approved(Instant at, String by) {
            return new Device(id, name, sha256, createdAt, lastUsed, scopes, app, userId, signKey,
                    stoppedAt, installId, boundAt, refusedAt, at, by, askApproval);
        }

        Device asking() {
            return new Device(id, name, sha256, createdAt, lastUsed, scopes, app, userId, signKey,
                    stoppedAt, installId, boundAt, refusedAt, approvedAt, approvedBy, Boolean.TRUE);
        }
    }

    public static final String APP_MANAGER = "MANAGER";
    public static final String APP_SKLAD = "SKLAD";
    public static final String APP_STORE = "STORE";

    /**
     * Stored as approvedBy for devices that markBeforeApproval approves on load rather than a
     * person.
     */
    public static final String BEFORE_APPROVAL = "before-2A";


    public record Issued(Device device, String token) {
    }

    /**
     * How long a signed device may stay unbound after creation before waitingSigned turns false
     * and purge removes it.
     */
    static final Duration SKLAD_WAITING = Duration.ofMinutes(10);

    /**
     * How long a stopped signed device stays listed before purge deletes it.
     */
    static final Duration TOMBSTONE_KEPT = Duration.ofDays(90);

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    private final Path file;
    private final Clock clock;
    private final List<Device> devices = new ArrayList<>();

    public DeviceTokens(Path file) {
        this(file, Clock.systemUTC());
    }

    /**
     * A missing file starts an empty list, which is first written on the first change; a read or
     * parse failure is rethrown as IllegalStateException. The injected clock drives every time
     * rule below.
     */
    public DeviceTokens(Path file, Clock clock) {
        this.file = file;
        this.clock = clock;
        if (Files.exists(file)) {
            try {
                devices.addAll(Json.MAPPER.readValue(
                        Files.readString(file, StandardCharsets.UTF_8),
                        new TypeReference<List<Device>>() {
                        }));
            } catch (IOException e) {
                throw new IllegalStateException("Списъкът с устройства не се чете: " + e.getMessage(), e);
            }
            // The load-time normalisation is written back only if it changed an entry.
            if (markBeforeApproval()) save();
        }
    }

    /**
     * Gives every signed non-manager device without approvedAt or askApproval TRUE the approval
     * flag. If it is already bound, it is also approved under BEFORE_APPROVAL at boundAt, else
     * createdAt, else now. Bound phones keep working, while unbound ones will need approve.
     */
    private boolean markBeforeApproval() {
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.signed() || APP_MANAGER.equals(d.appName())) continue;
            if (d.approvedAt() != null || Boolean.TRUE.equals(d.askApproval())) continue;
            Instant at = d.boundAt() != null ? d.boundAt()
                    : d.createdAt() != null ? d.createdAt() : clock.instant();
            devices.set(i, (d.installId() != null ? d.approved(at, BEFORE_APPROVAL) : d).asking());
            changed = true;
        }
        return changed;
    }

    public Issued issue(String name) {
        return issue(name, null);
    }

    /**
     * Requested scopes are filtered through SCOPES, so unknown names drop out and the order
     * follows SCOPES. For example, ["PAYMENTS","X"] becomes ["PAYMENTS"]. An empty result is
     * rejected, and naming all four collapses to null, which is the same as passing null.
     */
    public synchronized Issued issue(String name, List<String> scopes) {
        List<String> limited = null;
        if (scopes != null) {
            limited = SCOPES.stream().filter(scopes::contains).toList();
            if (limited.isEmpty()) {
                throw new IllegalArgumentException("Избери поне нещо, което телефонът да вижда.");
            }
            if (limited.size() == SCOPES.size()) {
                limited = null;
            }
        }
        // Only the digest is kept in the device; the raw token exists only in the returned Issued.
        String token = AgentSettings.random(40);
        // A null or blank name becomes "Телефон"; other names are trimmed.
        Device device = new Device(
                AgentSettings.random(8),
                name == null || name.isBlank() ? "Телефон" : name.trim(),
                LicenseAgent.sha256(token),
                clock.instant(),
                null,
                limited);
        devices.add(device);
        save();
        return new Issued(device, token);
    }

    public synchronized Optional<Device> check(String token) {
        if (token == null || token.isBlank()) return Optional.empty();
        // The trimmed token is hashed and compared with MessageDigest.isEqual against each stored
        // value.
        String hash = LicenseAgent.sha256(token.trim());
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!MessageDigest.isEqual(
                    d.sha256().getBytes(StandardCharsets.US_ASCII),
                    hash.getBytes(StandardCharsets.US_ASCII))) continue;
            // lastUsed is saved at most once per five minutes per device. For example, calls at
            // 10:00 and 10:03 write once, and a call at 10:05 writes again.
            if (d.lastUsed() == null
                    || Duration.between(d.lastUsed(), clock.instant()).toMinutes() >= 5) {
                // A device still named WAITING is renamed on this use to the next free "Телефон
                // N".
                String name = WAITING.equals(d.name()) ? nextName() : d.name();
                Device used = d.used(name, clock.instant());
                devices.set(i, used);
                save();
                return Optional.of(used);
            }
            return Optional.of(d);
        }
        return Optional.empty();
    }

    public static final String WAITING = "Нов телефон - чака сканиране";
    public static final String WAITING_SKLAD = "Склад - чака сканиране";
    public static final String WAITING_MANAGER = "Управител - чака сканиране";
    public static final String WAITING_STORE = "Магазин - чака сканиране";

    private static String waitingName(String app) {
        return APP_SKLAD.equals(app) ? WAITING_SKLAD
                : APP_STORE.equals(app) ? WAITING_STORE
                : WAITING_MANAGER;
    }

    private static String namePrefix(Device d) {
        return d.sklad() ? "Склад - "
                : d.store() ? "Магазин - "
                : "Управител - ";
    }


    public synchronized Issued ready(Issued previous) {
        return ready(APP_MANAGER, null, previous);
    }

    /**
     * SKLAD, STORE and manager with a userId get a signed device; anything else gets a plain
     * WAITING token device. If the previous Issued still points at a pending device of the same
     * kind, it is returned again instead of creating a new entry.
     */
    public synchronized Issued ready(String app, String userId, Issued previous) {
        if (!APP_SKLAD.equals(app) && !APP_STORE.equals(app)
                && (!APP_MANAGER.equals(app) || userId == null)) {
            if (previous != null && devices.stream().anyMatch(d -> d.id().equals(previous.device().id())
                    && WAITING.equals(d.name()))) {
                return previous;
            }
            // Only one plain WAITING device is kept: older ones are removed before a new one is
            // issued.
            if (devices.removeIf(d -> WAITING.equals(d.name()) && !d.sklad())) save();
            return issue(WAITING, null);
        }
        if (previous != null && previous.device().signed()
                && previous.device().appName().equals(app)
                && previous.device().userId() != null && previous.device().userId().equals(userId)
                && devices.stream().anyMatch(d -> d.id().equals(previous.device().id())
                && waitingSigned(d))) {
            return previous;
        }
        // Removes every unbound placeholder of this app for any user, and for the manager app also
        // leftover plain WAITING devices.
        if (devices.removeIf(d -> (d.signed() && d.appName().equals(app)
                && waitingName(app).equals(d.name())
                && d.installId() == null)
                || (APP_MANAGER.equals(app) && !d.signed() && WAITING.equals(d.name())))) {
            save();
        }
        // 32 random bytes, URL-safe Base64 without padding (43 characters), form the signing key
        // returned to the caller.
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        String id = AgentSettings.random(8);
        // For signed devices, sha256 holds this prefix plus the id, not a digest.
        String prefix = APP_SKLAD.equals(app) ? "sklad:" : APP_STORE.equals(app) ? "store:" : "signed:";
        // Manager devices get null scopes and no approval flag; sklad and store devices get an
        // empty scope list and askApproval TRUE.
        Device device = new Device(id, waitingName(app), prefix + id, clock.instant(), null,
                APP_MANAGER.equals(app) ? null : List.of(),
                app, userId, key, null, null, null, null, null, null,
                APP_MANAGER.equals(app)
                        ? null
                        : Boolean.TRUE);
        devices.add(device);
        save();
        return new Issued(device, key);
    }

    /**
     * Pending means signed, still under the placeholder name, unbound, not stopped and younger
     * than SKLAD_WAITING. For example, a device created at 10:00 stays pending until just before
     * 10:10.
     */
    synchronized boolean waitingSigned(Device d) {
        return d.signed() && waitingName(d.appName()).equals(d.name())
                && d.installId() == null
                && d.stoppedAt() == null
                && d.createdAt() != null
                && clock.instant().isBefore(d.createdAt().plus(SKLAD_WAITING));
    }

    /**
     * Expired means unbound and at least SKLAD_WAITING old, whatever the name; purge uses this for
     * unstopped devices.
     */
    synchronized boolean expiredSigned(Device d) {
        return d.signed() && d.installId() == null && d.createdAt() != null
                && !clock.instant().isBefore(d.createdAt().plus(SKLAD_WAITING));
    }

    public synchronized Optional<Device> sklad(String id) {
        return devices.stream()
                .filter(d -> d.sklad() && d.id().equals(id))
                .findFirst();
    }

    public synchronized Optional<Device> signedDevice(String id) {
        return devices.stream()
                .filter(d -> d.signed() && d.id().equals(id))
                .findFirst();
    }

    /**
     * The first install id to present a signed device is bound to it. A different id later only
     * sets refusedAt and returns OTHER, leaving the binding as is. installId is read with getBytes
     * once the device is bound, so it must not be null.
     */
    public synchronized Bind bind(String id, String installId) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.signed() || !d.id().equals(id)) continue;
            if (d.installId() == null) {
                devices.set(i, d.bound(installId, clock.instant()));
                save();
                return Bind.FIRST;
            }
            if (MessageDigest.isEqual(d.installId().getBytes(StandardCharsets.US_ASCII),
                    installId.getBytes(StandardCharsets.US_ASCII))) {
                return Bind.SAME;
            }
            devices.set(i, d.refused(clock.instant()));
            save();
            // The log label is the name prefix without its " - ", such as "Склад".
            System.out.println("[agent] " + namePrefix(d).replace(" - ", "")
                    + ": „" + d.name() + "“ (" + d.id() + ") - заявка от друг телефон, отказана");
            return Bind.OTHER;
        }
        return Bind.OTHER;
    }

    /**
     * Records use of a signed device. The first use under the placeholder name renames it to the
     * prefix plus fullName, or "служител", made unique. Otherwise lastUsed is written at most once
     * per five minutes, as in check.
     */
    public synchronized Optional<Device> signedUsed(String id, String fullName) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.signed() || !d.id().equals(id)) continue;
            boolean rename = waitingName(d.appName()).equals(d.name());
            if (!rename && d.lastUsed() != null
                    && Duration.between(d.lastUsed(), clock.instant()).toMinutes() < 5) {
                return Optional.of(d);
            }
            Device used = d.used(rename ? signedName(namePrefix(d), fullName) : d.name(),
                    clock.instant());
            devices.set(i, used);
            save();
            return Optional.of(used);
        }
        return Optional.empty();
    }

    /**
     * Appends " 2", " 3" and so on until no device has the name. For example, if "Склад - Иван"
     * exists, this returns "Склад - Иван 2".
     */
    private String signedName(String prefix, String fullName) {
        String base = prefix + (fullName == null || fullName.isBlank()
                ? "служител" : fullName.trim());
        String name = base;
        int n = 2;
        while (true) {
            String candidate = name;
            if (devices.stream().noneMatch(d -> candidate.equals(d.name()))) {
                return candidate;
            }
            name = base + " " + n++;
        }
    }

    /**
     * Returns one past the largest N among "Телефон N" names, skipping non-numeric suffixes. For
     * example, "Телефон 3" and "Телефон x" give "Телефон 4", and none gives "Телефон 1".
     */
    private String nextName() {
        int n = 1;
        for (Device d : devices) {
            String name = d.name();
            if (name.startsWith("Телефон ")) {
                try {
                    n = Math.max(n, Integer.parseInt(
                            name.substring("Телефон ".length()).trim()) + 1);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return "Телефон " + n;
    }

    /**
     * Signed devices are stopped rather than deleted, keeping a tombstone for purge. A repeat call
     * keeps the first stoppedAt and still returns true, while plain devices are removed outright.
     */
    public synchronized boolean remove(String id) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.id().equals(id)) continue;
            if (d.signed()) {
                if (d.stoppedAt() == null) {
                    devices.set(i, d.stopped(clock.instant()));
                    save();
                }
                return true;
            }
        }
        boolean removed = devices.removeIf(d -> d.id().equals(id));
        if (removed) save();
        return removed;
    }

    public synchronized void purge() {
        Instant now = clock.instant();
        // Removes signed devices stopped at least TOMBSTONE_KEPT ago and unstopped ones that
        // expiredSigned reports; plain devices are never removed here.
        if (devices.removeIf(d -> d.signed()
                && ((d.stoppedAt() != null
                        && !now.isBefore(d.stoppedAt().plus(TOMBSTONE_KEPT)))
                        || (d.stoppedAt() == null && expiredSigned(d))))) {
            save();
        }
    }

    public synchronized List<Device> waitingApproval() {
        // Oldest binding first; a null boundAt would sort last.
        return devices.stream()
                .filter(Device::waitingApproval)
                .sorted(Comparator.comparing(Device::boundAt,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    public enum Answer {DONE, ALREADY, NOT_WAITING, UNKNOWN}

    /**
     * Manager devices are skipped, so approving one returns UNKNOWN. An approved, unstopped device
     * returns ALREADY; an unbound, stopped or otherwise not pending one returns NOT_WAITING.
     */
    public synchronized Answer approve(String id, String by) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.signed() || !d.id().equals(id) || APP_MANAGER.equals(d.appName())) continue;
            if (d.waitingApproval()) {
                devices.set(i, d.approved(clock.instant(), by));
                save();
                return Answer.DONE;
            }
            return (d.approvedAt() != null && d.stoppedAt() == null)
                    ? Answer.ALREADY : Answer.NOT_WAITING;
        }
        return Answer.UNKNOWN;
    }

    /**
     * Approves every device with this id now as "test", with no state checks, and saves even when
     * nothing matched.
     */
    synchronized void approvedAhead(String id) {
        devices.replaceAll(d -> d.id().equals(id) ? d.approved(clock.instant(), "test") : d);
        save();
    }

    public synchronized Answer reject(String id) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            if (!d.signed() || !d.id().equals(id) || APP_MANAGER.equals(d.appName())) continue;
            if (d.waitingApproval()) {
                // Rejection stops and refuses in one step, so the device leaves waitingApproval
                // and purge drops it after TOMBSTONE_KEPT.
                devices.set(i, d.stopped(clock.instant()).refused(clock.instant()));
                save();
                return Answer.DONE;
            }
            // ALREADY covers any stopped device, whether rejected or removed.
            return d.stoppedAt() != null ? Answer.ALREADY : Answer.NOT_WAITING;
        }
        return Answer.UNKNOWN;
    }

    public synchronized List<Device> all() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry through it.
        return List.copyOf(devices);
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // Writes a sibling ".tmp" file and moves it over the target with ATOMIC_MOVE, so a
            // failed write leaves the previous file in place; IO errors surface as
            // IllegalStateException.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp,
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(devices),
                    StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Списъкът с устройства не може да се запише: "
                    + e.getMessage(), e);
        }
    }
}
