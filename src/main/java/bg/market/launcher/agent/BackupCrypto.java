/*
 * Turns a random recovery code into a key and uses that key to seal and open backup archives as
 * streams. newRecoveryCode makes the grouped code shown to the customer, and normalize and
 * keyFromCode turn any typed or stored form of it into a 32-byte key through HKDF. encrypt and
 * decrypt each derive an archive AES key and a key check from that key and a salt, which is fresh
 * on encrypt and read from the header on decrypt. They then walk the stream segment by segment
 * through seal, which builds the nonce again from the segment number and the last flag. Only one
 * segment, plus the one read ahead, is held in memory at a time.
 */
package bg.market.launcher.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The recovery code and the encryption of the backup archives.
 *
 * <p>An archive is a header followed by segments. The header is the magic {@code BKUP}, a format
 * version byte (1), 16 random salt bytes and a 32-byte key check. From the code's key and the salt,
 * HKDF-SHA256 gives the archive's AES key and the check: a wrong code fails the check before any
 * output. Each segment is at most 64 KB of the zip sealed with AES-256-GCM under its own tag; the
 * nonce holds the segment's number and whether it is the last one, and the header is the AAD, so
 * swapped, damaged or missing segments fail their tag.
 */
public final class BackupCrypto {

    /** A code that is not the one the archive was made with, or is not a code at all. */
    public static final class WrongCodeException extends IOException {
        public WrongCodeException(String message) {
            super(message);
        }
    }

    /** Crockford's base32: no I, L, O or U, so a code read off paper is not misread. */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /** 20 characters of 5 bits: 100 random bits, so a cheap key derivation is safe. */
    private static final int CODE_CHARS = 20;
    /**
     * Characters per hyphen-separated group in the display form, so a 20-character code shows as
     * five groups.
     */
    private static final int GROUP = 4;

    private static final byte[] MAGIC = {'B', 'K', 'U', 'P'};
    private static final int VERSION = 1;
    private static final int SALT = 16;
    private static final int CHECK = 32;
    /**
     * 4 magic + 1 version + 16 salt + 32 check = 53 bytes; decrypt reads exactly this much before
     * any segment.
     */
    private static final int HEADER = MAGIC.length + 1 + SALT + CHECK;
    /**
     * Plaintext bytes per segment; a sealed segment is SEGMENT + TAG = 65552 bytes, which is how
     * decrypt knows where one ends.
     */
    private static final int SEGMENT = 64 * 1024;
    private static final int TAG = 16;

    /**
     * The two HKDF info strings keep the code's key and the archive keys apart, even though both
     * come from the same code.
     */
    private static final byte[] CODE_INFO = "backup-code-v1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ARCHIVE_INFO = "backup-archive-v1".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupCrypto() {
    }

    /** A fresh code in the form the customer is shown. */
    public static String newRecoveryCode() {
        StringBuilder code = new StringBuilder(CODE_CHARS);
        for (int i = 0; i < CODE_CHARS; i++) {
            // Each character is drawn uniformly from the 32 letters of ALPHABET, so each one
            // carries 5 bits.
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return group(code.toString());
    }

    /** The canonical form: capitals, no blanks or hyphens, O read as 0 and I, L as 1. */
    public static String normalize(String code) {
        if (code == null) {
            return "";
        }
        // Example: " ab-lo " becomes "AB10". U is not mapped, so a code containing it stays
        // invalid and keyFromCode rejects it.
        return code.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "")
                .replace('O', '0').replace('I', '1').replace('L', '1');
    }

    /** The display form: groups of four joined by hyphens. */
    public static String group(String normalized) {
        StringBuilder out = new StringBuilder();
        // Example: "ABCDEFGHJK" gives "ABCD-EFGH-JK". A last group shorter than four is kept as it
        // is.
        for (int i = 0; i < normalized.length(); i += GROUP) {
            if (i > 0) {
                out.append('-');
            }
            out.append(normalized, i, Math.min(normalized.length(), i + GROUP));
        }
        return out.toString();
    }

    /** The key of a code, typed or stored alike; a code of the wrong form throws. */
    public static byte[] keyFromCode(String code) throws IOException {
        String normalized = normalize(code);
        // A null code normalizes to an empty string and fails the length test. A character outside
        // ALPHABET fails the second test.
        if (normalized.length() != CODE_CHARS
                || !normalized.chars().allMatch(c -> ALPHABET.indexOf(c) >= 0)) {
            throw new WrongCodeException("Кодът за възстановяване не е с правилния вид.");
        }
        // There is no salt, so Hkdf uses 32 zero bytes and the same code always gives the same
        // key, whether it was typed with hyphens, blanks or lowercase.
        return hkdf(null, normalized.getBytes(StandardCharsets.US_ASCII), CODE_INFO, 32);
    }

    /** Encrypts a stream of any length, one segment in memory at a time. */
    public static void encrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
        byte[] salt = new byte[SALT];
        RANDOM.nextBytes(salt);
        // 64 bytes: the first 32 are the AES key and the last 32 are the key check written into
        // the header.
        byte[] keys = hkdf(salt, key, ARCHIVE_INFO, 32 + CHECK);
        byte[] header = ByteBuffer.allocate(HEADER).put(MAGIC).put((byte) VERSION).put(salt)
                .put(keys, 32, CHECK).array();
        // The header goes out before any segment and is also the AAD of every segment, so a
        // changed salt or check breaks every tag.
        out.write(header);
        Cipher cipher = cipher();
        // Reading one segment ahead lets each segment be sealed knowing whether it is the last.
        byte[] current = in.readNBytes(SEGMENT);
        for (long n = 0; ; n++) {
            // A full segment is the last one only if nothing follows it.
            byte[] next = current.length < SEGMENT ? new byte[0] : in.readNBytes(SEGMENT);
            // Example: 100000 bytes give segment 0 of 65536 bytes, not last, and segment 1 of
            // 34464 bytes, last. Exactly 65536 bytes give one last segment, and empty input gives
            // one empty last segment that holds only the tag.
            boolean last = next.length == 0;
            out.write(seal(cipher, Cipher.ENCRYPT_MODE, keys, header, n, last, current));
            if (last) {
                break;
            }
            current = next;
        }
        out.flush();
    }

    /** Decrypts a stream written by {@link #encrypt}; a wrong code throws before any output. */
    public static void decrypt(InputStream in, OutputStream out, byte[] key) throws IOException {
        byte[] header = in.readNBytes(HEADER);
        // The magic is tested on whatever was read, so a short file of another kind is reported as
        // not an archive rather than as incomplete.
        if (header.length < MAGIC.length || !Arrays.equals(header, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException("Това не е архив на тази програма.");
        }
        if (header.length < HEADER) {
            throw new IOException("Архивът е непълен.");
        }
        if (header[MAGIC.length] != VERSION) {
            throw new IOException("Архивът е от непозната версия (" + header[MAGIC.length] + ").");
        }
        byte[] salt = Arrays.copyOfRange(header, MAGIC.length + 1, MAGIC.length + 1 + SALT);
        byte[] keys = hkdf(salt, key, ARCHIVE_INFO, 32 + CHECK);
        // MessageDigest.isEqual compares the whole check however early the bytes differ. A
        // mismatch throws before any segment is read, so a wrong code writes nothing.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(keys, 32, 32 + CHECK),
                Arrays.copyOfRange(header, HEADER - CHECK, HEADER))) {
            throw new WrongCodeException("Кодът за възстановяване не е този, с който е направен архивът.");
        }
        Cipher cipher = cipher();
        // Sealed segments are 16 bytes longer than plain ones, so both the read size and the
        // short-read test use SEGMENT + TAG.
        byte[] current = in.readNBytes(SEGMENT + TAG);
        for (long n = 0; ; n++) {
            byte[] next = current.length < SEGMENT + TAG ? new byte[0] : in.readNBytes(SEGMENT + TAG);
            boolean last = next.length == 0;
            // A cut archive ends on a segment sealed as not the last: its tag fails like damage.
            out.write(seal(cipher, Cipher.DECRYPT_MODE, keys, header, n, last, current));
            if (last) {
                break;
            }
            current = next;
        }
        out.flush();
    }

    private static byte[] seal(Cipher cipher, int mode, byte[] keys, byte[] header, long n, boolean last,
            byte[] data) throws IOException {
        // The 12-byte nonce is the 8-byte big-endian segment number followed by 4 bytes holding 1
        // or 0 for the last flag. For example, segment 2, not last, is seven zero bytes, then 02,
        // then four zero bytes.
        byte[] nonce = ByteBuffer.allocate(12).putLong(n).putInt(last ? 1 : 0).array();
        try {
            // The cipher is initialised again for every segment because each segment has its own
            // nonce. Only the first 32 bytes of keys are the AES key.
            cipher.init(mode, new SecretKeySpec(keys, 0, 32, "AES"), new GCMParameterSpec(TAG * 8, nonce));
            cipher.updateAAD(header);
            return cipher.doFinal(data);
        } catch (AEADBadTagException damaged) {
            throw new IOException("Архивът е повреден или непълен.");
        } catch (GeneralSecurityException e) {
            throw new IOException("Архивът не се обработи: " + e.getMessage(), e);
        }
    }

    private static Cipher cipher() throws IOException {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int length) {
        try {
            // Hkdf's checked exception is rethrown unchecked, so encrypt, decrypt and keyFromCode
            // need not declare it.
            return Hkdf.sha256(salt, ikm, info, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
