/*
 * Tests BackupCrypto's encryption and recovery codes. The first test seals 200,000 random bytes
 * with a key derived from a fresh code and checks the round trip. A different key must then raise
 * WrongCodeException before writing anything, while a flipped bit or a cut archive must raise a
 * plain IOException. The second test checks code normalisation: group reverses normalize, and
 * case, surrounding blanks and look-alike letters give the same key. A missing, short or malformed
 * code is rejected.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BackupCryptoTest {

    @Test
    void wrongCodeIsToldApartFromDamageAndTruncation() throws IOException {
        byte[] key = BackupCrypto.keyFromCode(BackupCrypto.newRecoveryCode());
        byte[] plain = new byte[200_000];
        // A fixed seed keeps the data the same on every run.
        new Random(1).nextBytes(plain);
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        BackupCrypto.encrypt(new ByteArrayInputStream(plain), sealed, key);
        byte[] archive = sealed.toByteArray();
        assertArrayEquals(plain, decrypt(archive, key));

        ByteArrayOutputStream nothing = new ByteArrayOutputStream();
        assertThrows(BackupCrypto.WrongCodeException.class, () -> BackupCrypto.decrypt(
                new ByteArrayInputStream(archive), nothing, BackupCrypto.keyFromCode(BackupCrypto.newRecoveryCode())));
        // Nothing may reach the output before the wrong key is noticed.
        assertEquals(0, nothing.size());

        byte[] damaged = archive.clone();
        // Flips one bit in the middle of the archive.
        damaged[100_000] ^= 1;
        // cut after the last full segment, and inside the last one
        byte[] cutAtSegment = Arrays.copyOf(archive, archive.length - (plain.length % (64 * 1024) + 16));
        byte[] cutInside = Arrays.copyOf(archive, archive.length - 1);
        for (byte[] bad : new byte[][] {damaged, cutAtSegment, cutInside}) {
            IOException e = assertThrows(IOException.class, () -> decrypt(bad, key));
            // Damage must not be reported as a wrong code.
            assertFalse(e instanceof BackupCrypto.WrongCodeException, e.getMessage());
        }
    }

    @Test
    void codeIsNormalisedAndItsFormChecked() throws IOException {
        String code = BackupCrypto.newRecoveryCode();
        assertEquals(code, BackupCrypto.group(BackupCrypto.normalize(code)));
        String typed = " " + BackupCrypto.normalize(code).toLowerCase(Locale.ROOT) + "\n";
        assertArrayEquals(BackupCrypto.keyFromCode(code), BackupCrypto.keyFromCode(typed));
        assertArrayEquals(BackupCrypto.keyFromCode("0000-1111-2222-3333-4444"),
                BackupCrypto.keyFromCode("oooo iiii 2222 3333 4444"));

        // null, empty, one character short, and a code with a letter outside the alphabet.
        for (String bad : new String[] {null, "", code.substring(1), "UUUU-1111-2222-3333-4444"}) {
            assertThrows(BackupCrypto.WrongCodeException.class, () -> BackupCrypto.keyFromCode(bad));
        }
    }

    private static byte[] decrypt(byte[] archive, byte[] key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BackupCrypto.decrypt(new ByteArrayInputStream(archive), out, key);
        return out.toByteArray();
    }
}
