package bg.market.launcher.agent;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The secret used to sign the agent's local JWT. Order of resolution:
 *
 * <ol>
 *   <li>the {@code JWT_SECRET} environment variable of the agent process;</li>
 *   <li>a secret the agent generated itself, persisted in the data root &mdash;
 *       created on first start and reused ever after, so JWTs survive an agent
 *       restart;</li>
 *   <li>nothing (source checkout).</li>
 * </ol>
 */
public final class JwtSecret {

    /** Name of the secret file inside the data root. */
    public static final String FILE = "jwt.secret";

    /** Shortest stored secret that is accepted. */
    private static final int MIN_LENGTH = 32;

    private JwtSecret() {}

    /**
     * Resolves the secret for this install, minting and persisting one if an
     * installation does not have one yet. Empty on a source checkout with
     * nothing in the environment.
     *
     * @param agentDir  the data root that holds the secret file
     * @param packaged  a prepared installation as opposed to a source checkout
     * @param env       the agent process environment
     * @throws IOException the data root cannot be written on an installation
     */
    public static Optional<String> forInstallation(Path agentDir, boolean packaged,
                                                   Map<String, String> env) throws IOException {
        // The environment wins over any stored file, even on an installation. The value is
        // trimmed, so a trailing newline from the variable does not become part of the key.
        String given = env.get("JWT_SECRET");
        if (given != null && !given.isBlank()) {
            return Optional.of(given.trim());
        }
        // A source checkout never writes a secret file.
        if (!packaged) {
            return Optional.empty();
        }
        Path file = agentDir.resolve(FILE);
        // A missing file, a file shorter than MIN_LENGTH or one with non-ASCII bytes comes back
        // empty and gets replaced below. A read that keeps failing throws instead.
        Optional<String> existing = readValid(file);
        if (existing.isPresent()) {
            return existing;
        }

        Files.createDirectories(agentDir);
        String secret = newSecret();
        // Written whole and renamed into place, so a crash halfway cannot leave a
        // partial secret under the final name.
        Path temp = agentDir.resolve(FILE + "." + ProcessHandle.current().pid() + ".tmp");
        // The pid in the temp name keeps two launches from writing the same temp file. The
        // trailing newline is dropped again by the trim in readValid.
        Files.writeString(temp, secret + "\n", StandardCharsets.US_ASCII);
        // Restricted before it becomes visible under the final name.
        ownerOnly(temp);
        try {
            // REPLACE_EXISTING is asked for only when a file is already there. Otherwise the plain
            // move lets a launch that created the file in between surface as
            // FileAlreadyExistsException.
            if (Files.exists(file)) {
                // An unusable file left behind is replaced.
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (FileAlreadyExistsException raced) {
            // Another launch created the file first; its secret wins.
            Files.deleteIfExists(temp);
            // If the other launch's file is unusable too, this fails rather than overwriting it.
            Optional<String> theirs = readValid(file);
            if (theirs.isEmpty()) {
                throw new IOException(file + " is there but cannot be used");
            }
            return theirs;
        } catch (IOException notReplaced) {
            // The rename failed: leave no temp file behind and report it.
            Files.deleteIfExists(temp);
            throw notReplaced;
        }
        return Optional.of(secret);
    }

    /**
     * A secret valid only while this agent runs; it is not persisted.
     */
    public static String ephemeral() {
        // A new value on every call.
        return newSecret();
    }

    private static String newSecret() {
        // 48 random bytes give 64 Base64 characters without padding (48 / 3 * 4), twice
        // MIN_LENGTH.
        byte[] random = new byte[48];
        new SecureRandom().nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * The secret a previous run left behind, if it is usable. A malformed file
     * is treated as absent rather than as an error.
     *
     * <p>A read that fails is retried a few times with a growing pause before
     * it is reported.
     */
    private static Optional<String> readValid(Path file) throws IOException {
        // A missing path or a directory counts as no secret.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        IOException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                // Under US_ASCII, a byte above 127 throws MalformedInputException, which is caught
                // as not a secret.
                String value = Files.readString(file, StandardCharsets.US_ASCII).trim();
                return value.length() >= MIN_LENGTH ? Optional.of(value) : Optional.empty();
            } catch (CharacterCodingException notASecret) {
                return Optional.empty();   // Whatever is in there, it is not a secret
            } catch (IOException transientError) {
                last = transientError;
                try {
                    // Pauses of 200, 400, 600, 800 and 1000 ms, up to 3 s before the read is
                    // reported as failed.
                    Thread.sleep(200L * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored, and the failure is reported at once.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new IOException(file + " cannot be read: "
                + (last == null ? "interrupted" : last.getMessage()), last);
    }

    /**
     * Restricts the file's ACL to a single entry granting its owner everything.
     * Returns false where ACLs are not supported or cannot be set.
     */
    static boolean ownerOnly(Path file) {
        try {
            // Null where the file system has no ACL view. The file then keeps the permissions it
            // was created with.
            AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (view == null) {
                return false;
            }
            UserPrincipal owner = view.getOwner();
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            // Replaces the whole ACL, inherited entries included, so only the owner keeps access.
            view.setAcl(List.of(entry));
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException notSupported) {
            return false;
        }
    }
}
