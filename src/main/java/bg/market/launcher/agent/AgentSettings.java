package bg.market.launcher.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The agent's settings, kept in one properties file. Environment variables fill
 * in values the file does not have yet.
 */
public final class AgentSettings {
    public static final String DEFAULT_SERVER = "https://api.tillhouse.example";
    /** Former gateway addresses; a stored one is replaced with the default server. */
    static final Set<String> OLD_SERVERS = Set.of(
            "https://api.oldtill.example");
    /**
     * 31 symbols: the letters without i, l and o, and the digits 2 to 9.
     */
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private final Properties values = new Properties();

    public AgentSettings(Path file) {
        this.file = file;
        // Order matters. The file is read first, so environment values only fill keys it leaves
        // blank. The id and server defaults come after that. The file is rewritten only when one
        // of these steps changed something.
        load();
        boolean changed = false;
        changed |= adopt("licenseKey", System.getenv("AI_LICENSE_KEY"));
        changed |= adopt("server", System.getenv("AI_RELAY_URL"));
        changed |= adopt("installationId", System.getenv("AI_INSTALLATION_ID"));
        if (get("installationId").isBlank()) {
            // Host name plus a random suffix, generated once.
            values.setProperty("installationId", hostName() + "-" + random(6));
            changed = true;
        }
        // Trailing slashes are dropped before the lookup, so a stored old address ending in "/" is
        // replaced too.
        if (get("server").isBlank() || OLD_SERVERS.contains(get("server").replaceAll("/+$", ""))) {
            values.setProperty("server", DEFAULT_SERVER);
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    public synchronized String server() {
        // Trailing slashes are removed so callers can append a path. A stored value ending in "//"
        // loses both.
        return get("server").replaceAll("/+$", "");
    }

    public synchronized String licenseKey() {
        return get("licenseKey");
    }

    public synchronized String installationId() {
        return get("installationId");
    }

    /** Random 40-character secret, generated on first use. */
    public synchronized String claimSecret() {
        // Generated and saved on the first call; every later call returns the stored value.
        if (get("claimSecret").isBlank()) {
            values.setProperty("claimSecret", random(40));
            save();
        }
        return get("claimSecret");
    }

    /** Automatic backups - on unless switched off. */
    public synchronized boolean backupEnabled() {
        // Any value but "false", in any case, counts as on, including a blank or misspelt one.
        return !"false".equalsIgnoreCase(get("backupEnabled"));
    }

    /** Hour of the daily backup, 0-23; 2 by default. */
    public synchronized int backupHour() {
        try {
            int hour = Integer.parseInt(get("backupHour"));
            // A blank, unparseable or out-of-range value such as 24 gives 2.
            return hour >= 0 && hour <= 23 ? hour : 2;
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /** Local backup copies to keep; at least 1, 3 by default. */
    public synchronized int backupKeepLocal() {
        try {
            // Zero or a negative number becomes 1; a blank or unparseable value gives 3.
            return Math.max(1, Integer.parseInt(get("backupKeepLocal")));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    /** Update channel name; "stable" unless a valid one is set. */
    public synchronized String updateChannel() {
        String channel = get("updateChannel");
        // Only 2 to 20 lowercase letters pass, so "Beta" or "rc1" gives "stable".
        return channel.matches("[a-z]{2,20}") ? channel : "stable";
    }

    /** Update mode: "auto", "closedOnly" or "off". */
    public synchronized String updateMode() {
        return mode(get("updateMode"));
    }

    static String mode(String value) {
        // Matching is exact: null, "OFF" or any other value becomes "auto".
        return "closedOnly".equals(value) || "off".equals(value) ? value : "auto";
    }

    /** Until when updates are postponed, or null. */
    public synchronized Instant updatePostponeUntil() {
        String value = get("updatePostponeUntil");
        // A blank or unparseable value reads as no postponement.
        try { return value.isEmpty() ? null : Instant.parse(value); }
        catch (DateTimeParseException e) { return null; }
    }

    /** Update download limit in KB/s; 4096 by default, 0 to 1000000. */
    public synchronized int updateMaxKBps() {
        return intValue("update.maxKBps", 4096, 0, 1_000_000);
    }

    /** A number from the settings file. Missing, unparseable or out of range
        gives the fallback. */
    public synchronized int intValue(String key, int fallback, int min, int max) {
        try {
            int value = Integer.parseInt(get(key));
            return value >= min && value <= max ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The instant updates were last switched on from "off", or null. */
    public synchronized Instant updateOnSince() {
        String value = get("updateOnSince");
        try { return value.isEmpty() ? null : Instant.parse(value); }
        catch (DateTimeParseException e) { return null; }
    }

    /** If {@code updateMode} moves from "off" to anything else, the moment is stamped. */
    public synchronized void setUpdate(String mode, Instant postponeUntil) {
        setUpdate(mode, postponeUntil, Instant.now());
    }

    public synchronized void setUpdate(String mode, Instant postponeUntil, Instant now) {
        // The stored mode is read before it is overwritten below, so this check must stay first.
        // The new mode is normalised, so "OFF" counts as "auto" and stamps.
        if ("off".equals(updateMode()) && !"off".equals(mode(mode))) {
            values.setProperty("updateOnSince", now.toString());
        }
        values.setProperty("updateMode", mode(mode));
        // No postponement is stored as an empty value, which reads back as null.
        values.setProperty("updatePostponeUntil", postponeUntil == null ? "" : postponeUntil.toString());
        save();
    }

    /** Off until somebody switches it on. */
    public synchronized boolean remoteEnabled() {
        return "true".equalsIgnoreCase(get("remoteEnabled"));
    }

    /** Random 32-character id, generated on first use. */
    public synchronized String remoteId() {
        if (get("remoteId").isBlank()) {
            values.setProperty("remoteId", random(32));
            save();
        }
        return get("remoteId");
    }

    /** Stores the licence key, and the server if one is given. */
    public synchronized void setLicense(String server, String licenseKey) {
        if (server != null && !server.isBlank()) {
            values.setProperty("server", server.trim());
        }
        // A null licence key clears the stored one.
        values.setProperty("licenseKey", licenseKey == null ? "" : licenseKey.trim());
        save();
    }

    /** Stores the backup settings; null values and hours outside 0-23 are left as they are. */
    public synchronized void setBackup(Boolean enabled, Integer hour) {
        if (enabled != null) {
            values.setProperty("backupEnabled", String.valueOf(enabled));
        }
        if (hour != null && hour >= 0 && hour <= 23) {
            values.setProperty("backupHour", String.valueOf(hour));
        }
        // Saved even when both arguments were null.
        save();
    }

    /** The settings that may be carried over from elsewhere. Secrets are not among them. */
    public static final List<String> CARRIED_KEYS =
            List.of("server", "backupEnabled", "backupHour", "updateMode");

    /** What this till carries, keys that have a value only. */
    public synchronized Map<String, String> carried() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : CARRIED_KEYS) {
            String value = get(key);
            // Empty values are left out, so the receiving side keeps its own.
            if (!value.isEmpty()) {
                out.put(key, value);
            }
        }
        return out;
    }

    /** Takes the carried keys whose values pass validation. Saved once, and only
        if something changed. */
    public synchronized void carry(Map<String, String> values) {
        // Values that fail their check are skipped silently. A server must be https with a host of
        // letters, digits, dots and hyphens, an optional port and at most one trailing slash.
        // updateMode only needs 1 to 20 letters, and an unknown one reads as "auto".
        boolean changed = false;
        for (String key : CARRIED_KEYS) {
            String value = values.get(key);
            if (value == null) {
                continue;
            }
            value = value.trim();
            boolean ok = switch (key) {
                case "server" -> value.matches("https://[A-Za-z0-9.-]{1,200}(:\\d{1,5})?/?");
                case "backupEnabled" -> value.equals("true") || value.equals("false");
                // The pattern runs first, so parseInt only sees one or two digits and cannot
                // throw. "07" is accepted and stored as written.
                case "backupHour" -> value.matches("\\d{1,2}") && Integer.parseInt(value) <= 23;
                default -> value.matches("[A-Za-z]{1,20}");
            };
            if (ok && !value.equals(get(key))) {
                // The parameter shadows the field, hence this.values.
                this.values.setProperty(key, value);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    public synchronized void setRemoteEnabled(boolean enabled) {
        values.setProperty("remoteEnabled", String.valueOf(enabled));
        save();
    }

    /** The keys of the last help grant stored at this till. */
    static final List<String> HELP_GRANT_KEYS =
            List.of("helpGrantUntil", "helpGrantId", "helpGrantRole", "helpGrantMode", "helpGrantUser");

    public synchronized java.util.Map<String, String> helpGrant() {
        var grant = new java.util.LinkedHashMap<String, String>();
        for (String key : HELP_GRANT_KEYS) {
            // All five keys are always present, blank when unset.
            grant.put(key, get(key));
        }
        return grant;
    }

    public synchronized void setHelpGrant(java.util.Map<String, String> grant) {
        for (String key : HELP_GRANT_KEYS) {
            // Every key is written. A null grant, a missing key or a null value clears it, so a
            // partial grant blanks the rest.
            String value = grant == null ? "" : grant.getOrDefault(key, "");
            values.setProperty(key, value == null ? "" : value);
        }
        save();
    }

    /** Every stored setting, sorted by key. */
    public synchronized java.util.Map<String, String> snapshot() {
        var all = new TreeMap<String, String>();
        for (String key : values.stringPropertyNames()) {
            // Values come through get, so they are trimmed.
            all.put(key, get(key));
        }
        return all;
    }

    public synchronized String helpSessionsUsed() {
        return get("helpSessionsUsed");
    }

    public synchronized void setHelpSessionsUsed(String value) {
        // null is stored as empty.
        values.setProperty("helpSessionsUsed", value == null ? "" : value);
        save();
    }

    /** The recovery code prompt's state as stored in the settings file. */
    public synchronized RecoveryCodePolicy.State recoveryCodeState() {
        return new RecoveryCodePolicy.State(
                recoveryCodeConfirmed(),
                instantOf("recoveryCodeFirstPromptAt"),
                instantOf("recoveryCodeLastPromptAt"));
    }

    public synchronized boolean recoveryCodeConfirmed() {
        return "true".equalsIgnoreCase(get("recoveryCodeConfirmed"));
    }

    public synchronized void confirmRecoveryCode() {
        values.setProperty("recoveryCodeConfirmed", "true");
        save();
    }

    /** Records that the recovery code prompt was shown at {@code now}. */
    public synchronized void recordRecoveryCodePrompt(Instant now) {
        // The next state is computed from the stored one. Both times are written and saved
        // together.
        RecoveryCodePolicy.State next = RecoveryCodePolicy.afterShown(recoveryCodeState(), now);
        values.setProperty("recoveryCodeFirstPromptAt", next.firstPromptAt().toString());
        values.setProperty("recoveryCodeLastPromptAt", next.lastPromptAt().toString());
        save();
    }

    private Instant instantOf(String key) {
        String value = get(key);
        try { return value.isEmpty() ? null : Instant.parse(value); }
        catch (DateTimeParseException e) { return null; }
    }

    public Path file() {
        return file;
    }

    /** True when a missing value was taken from {@code value}. */
    private boolean adopt(String key, String value) {
        // Only a blank key is filled, so a value already in the file wins over the environment.
        // The adopted value is trimmed.
        if (get(key).isBlank() && value != null && !value.isBlank()) {
            values.setProperty(key, value.trim());
            return true;
        }
        return false;
    }

    private String get(String key) {
        String v = values.getProperty(key);
        // A missing key reads as "" and every value is trimmed, so callers never get null.
        return v == null ? "" : v.trim();
    }

    private void load() {
        // No file means empty settings; the constructor's defaults then create it.
        if (!Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            // Failing here keeps the constructor from replacing an unreadable file with fresh
            // defaults and a new installation id.
            throw new IllegalStateException("Настройките на агента не могат да се прочетат: "
                    + file + " - " + e.getMessage(), e);
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // Written to a temp file and moved into place, so a crash mid-write leaves the old
            // file whole.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                values.store(out, "Tillhouse - this till's vendor services (licence, backups, remote access, updates)");
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Настройките на агента не могат да се запишат: " + e.getMessage(), e);
        }
    }

    static String random(int length) {
        StringBuilder s = new StringBuilder();
        // Each symbol is drawn uniformly from the 31, so six symbols give 31^6, about 887 million
        // suffixes.
        for (int i = 0; i < length; i++) {
            s.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return s.toString();
    }

    private static String hostName() {
        try {
            // Characters other than letters, digits and hyphens are dropped, e.g. "till_01.local"
            // becomes "till01local". An empty result or an unknown host gives "kasa".
            String name = InetAddress.getLocalHost().getHostName().replaceAll("[^A-Za-z0-9-]", "");
            return name.isBlank() ? "kasa" : name;
        } catch (IOException e) {
            return "kasa";
        }
    }
}
