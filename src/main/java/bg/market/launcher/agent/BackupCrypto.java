package bg.market.launcher.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// SKELETON: filled by issue 3.
public final class BackupCrypto {

    public static final class WrongCodeException extends IOException {
        public WrongCodeException(String message) {
            super(message);
        }
    }

    private BackupCrypto() {
    }

    public static String newRecoveryCode() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String normalize(String code) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String group(String normalized) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte[] keyFromCode(String code) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static void encrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public static void decrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
