package bg.market.launcher.agent;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

/**
 * One restore-from-phone session as the agent's panel sees it: a random id
 * (the handoff-mailbox box address) plus a fresh X25519 keypair whose private
 * half lives exactly as long as the session does. Everything derives from
 * those inputs, so the QR payload, the display digits, and the box can only
 * ever belong to one open session.
 *
 * <p>Lifetime is enforced at the point of use, not by a background clock: an
 * expired or finished session refuses to open whatever arrives and destroys
 * its key material. The {@link Clock} is injected so tests cross the expiry
 * boundary without sleeping.
 */
final class RestoreSession {

    /** How long a QR stays valid. */
    static final Duration LIFE = Duration.ofMinutes(10);

    /** The QR's device label is cosmetic and must never bloat the QR. */
    private static final int NAME_CHARS = 40;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Clock clock;
    private final byte[] id;
    private final byte[] publicKey;
    private final Instant expiresAt;
    /**
     * Volatile so ended() sees the cleared key from another thread without taking the lock.
     */
    private volatile PrivateKey privateKey;

    private RestoreSession(Clock clock, byte[] id, PrivateKey privateKey, byte[] publicKey) {
        this.clock = clock;
        this.id = id;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // The expiry is fixed at construction: ten minutes after create, with no extension.
        this.expiresAt = clock.instant().plus(LIFE);
    }

    /** A fresh session: new id, new keypair. */
    static RestoreSession create(Clock clock) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("XDH");
            generator.initialize(NamedParameterSpec.X25519, RANDOM);
            KeyPair keyPair = generator.generateKeyPair();
            // 16 bytes encode to the 22-character box id the mailbox client requires.
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            return new RestoreSession(clock, id, keyPair.getPrivate(),
                    RestoreEnvelope.publicBytes(keyPair.getPublic()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session built from fixed inputs, for tests. */
    static RestoreSession fixed(Clock clock, byte[] privateRaw, byte[] publicRaw, byte[] id) {
        // The arrays are cloned so the caller cannot alter the session afterwards.
        return new RestoreSession(clock, id.clone(), RestoreEnvelope.privateKey(privateRaw),
                publicRaw.clone());
    }

    String id() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }

    Instant expiresAt() {
        return expiresAt;
    }

    boolean expired() {
        // The session is already expired at exactly expiresAt.
        return !clock.instant().isBefore(expiresAt);
    }

    /** True once the key has been destroyed. */
    boolean ended() {
        return privateKey == null;
    }

    /** The digits the phone must reproduce - the out-of-band proof. */
    String digits() {
        return RestoreEnvelope.digits(publicKey, id);
    }

    /** The QR text for this session: everything the phone needs, nothing more. */
    String qrText(String server, String computerName) {
        URI uri = URI.create(server);
        String host = uri.getHost() == null ? server : uri.getHost()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        String name = computerName == null ? "" : computerName.strip();
        // The name is truncated before encoding. A Cyrillic letter still encodes to six
        // characters, e.g. "%D0%B0", so 40 letters can occupy 240.
        if (name.length() > NAME_CHARS) {
            name = name.substring(0, NAME_CHARS);
        }
        return "ctrl36-restore:1"
                + "?s=" + host
                + "&i=" + id()
                + "&k=" + Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)
                + "&n=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /** Opens a posted envelope, or ends the session on any bad one. */
    synchronized RestoreEnvelope.Opened open(String boxBase64) throws RestoreEnvelope.Invalid {
        PrivateKey key = privateKey;
        // Lifetime is enforced here at use; an expired session destroys its key on its first look.
        if (key == null || expired()) {
            end();
            throw new RestoreEnvelope.Invalid("сесията е свършила");
        }
        try {
            return RestoreEnvelope.open(key, publicKey, id, boxBase64);
        } finally {
            // The finally block ends the session on success too; a key is never used twice.
            end(); // one try: a failed open burns the session too
        }
    }

    /** Forgets the key and destroys it now rather than leaving it to the GC. */
    synchronized void end() {
        PrivateKey key = privateKey;
        privateKey = null;
        if (key != null) {
            try {
                // destroy() may throw even when the key is fine, for example a
                // DestroyFailedException; dropping the reference is enough.
                key.destroy();
            } catch (Exception | LinkageError ignore) {
                // best effort: the reference is gone and that is what matters
            }
        }
    }

    @Override
    public String toString() { // ids and keys stay out of accidental logs
        // Only the first four id characters are shown, never the key.
        return "RestoreSession[" + id().substring(0, 4) + "...]";
    }
}
