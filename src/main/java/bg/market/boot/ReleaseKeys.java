/*
 * Supplies the public keys that release signatures are checked against: the compiled list, which
 * is empty, optionally extended by one test key read from the install folder. withTestKey adds
 * that key only when the folder holds the SANDBOX marker and the named key file exists with
 * non-blank text. On any other outcome, including a read error, it hands back the compiled list
 * unchanged.
 */
package bg.market.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The keys a release is verified with. */
public final class ReleaseKeys {

    /** The marker file of an update sandbox, beside the test keys. */
    private static final String SANDBOX = "SANDBOX";

    private ReleaseKeys() {
    }

    /** The release keys compiled into the program (Base64 X.509 Ed25519 public keys): none. */
    public static List<String> compiled() {
        return List.of();
    }

    /** The install folder that holds the SANDBOX marker and the test-*.pub files. */
    public static Path keyFolder(Path appRoot) {
        // Made absolute and normalised, so "." and ".." segments are gone before the marker and
        // key files are resolved against it.
        return appRoot.toAbsolutePath().normalize();
    }

    /**
     * {@code compiled}, plus the key in {@code root/file} when root is set, holds the SANDBOX
     * marker and has that file.
     */
    public static List<String> withTestKey(List<String> compiled, Path root, String file) {
        // The marker is only tested for existence, so either a file or a directory named SANDBOX
        // counts.
        if (root == null || !Files.exists(root.resolve(SANDBOX)) || !Files.isRegularFile(root.resolve(file))) {
            return compiled;
        }
        String key;
        try {
            key = Files.readString(root.resolve(file), StandardCharsets.UTF_8).strip();
        } catch (IOException unreadable) {
            return compiled;
        }
        if (key.isEmpty()) {
            return compiled;
        }
        // A new list is built, so the caller's compiled list is never changed; List.copyOf makes
        // the result unmodifiable.
        List<String> keys = new ArrayList<>(compiled);
        keys.add(key);
        return List.copyOf(keys);
    }
}
