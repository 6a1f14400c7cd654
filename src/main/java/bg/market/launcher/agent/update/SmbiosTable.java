package bg.market.launcher.agent.update;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * Hardware identity from a raw SMBIOS/DMI structure table: the type 1 (system) UUID, falling back to the
 * type 2 (baseboard) serial when the UUID is absent or a placeholder.
 */
final class SmbiosTable {

    private static final Set<String> FAKE = Set.of(
            "to be filled by o.e.m.", "default string", "system serial number", "none", "n/a",
            "not specified", "system product name", "unknown", "o.e.m.", "oem");

    private SmbiosTable() {
    }

    /**
     * The first usable system UUID, otherwise the first usable board serial, otherwise {@code null}. The
     * table length is read from bytes 4..7 and the structures start at byte 8.
     */
    static String boardIdentity(byte[] table) {
        if (table == null || table.length < 8) {
            return null;
        }
        // The declared length is clamped to the bytes actually present. A value with bit 31 set is
        // negative and counts as zero.
        int length = u32(table, 4);
        int cursor = 8;
        int tableEnd = Math.min(table.length, cursor + Math.max(0, length));
        String boardSerial = null;
        while (cursor + 4 <= tableEnd) {
            int type = u8(table, cursor);
            int formattedLength = u8(table, cursor + 1);
            // Type 127 marks the end of the table. A formatted length under 4 cannot hold the
            // header and would stop the cursor from advancing.
            if (type == 127 || formattedLength < 4) {
                break;
            }
            int stringsStart = cursor + formattedLength;
            if (stringsStart > tableEnd) {
                break;
            }
            int stringsEnd = stringsStart;
            // A structure ends at a double NUL. If none is found, the scan stops at tableEnd.
            while (stringsEnd + 1 < tableEnd && (table[stringsEnd] != 0 || table[stringsEnd + 1] != 0)) {
                stringsEnd++;
            }
            // The UUID occupies bytes 8 to 23, so a structure needs at least 24 bytes to hold it.
            if (type == 1 && formattedLength >= 24) {
                String uuid = uuid(table, cursor + 8);
                // A placeholder UUID is skipped and the scan continues, so a later type 1 or a
                // board serial can still win.
                if (!fake(uuid)) {
                    return uuid;
                }
            } else if (type == 2 && formattedLength >= 8 && boardSerial == null) {
                // Byte 7 of type 2 holds the string number of the serial.
                int serialNumber = u8(table, cursor + 7);
                boardSerial = usable(string(table, stringsStart, stringsEnd, serialNumber));
            }
            // Steps past the two terminating NULs.
            cursor = Math.min(tableEnd, stringsEnd + 2);
        }
        return boardSerial;
    }

    private static int u8(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    private static int u32(byte[] data, int offset) {
        return u8(data, offset)
                | u8(data, offset + 1) << 8
                | u8(data, offset + 2) << 16
                | u8(data, offset + 3) << 24;
    }

    private static String uuid(byte[] table, int offset) {
        if (offset + 16 > table.length) {
            return null;
        }
        StringBuilder value = new StringBuilder(32);
        boolean allZero = true;
        boolean allFf = true;
        for (int index = 0; index < 16; index++) {
            int current = u8(table, offset + index);
            allZero &= current == 0;
            allFf &= current == 0xff;
            // Bytes are written in table order as 32 lowercase hex digits, without dashes.
            value.append(String.format("%02x", current));
        }
        // All 00 or all FF means the UUID is not set.
        return allZero || allFf ? null : value.toString();
    }

    /** The n-th NUL-terminated string of a structure's string block (SMBIOS indices start at 1). */
    private static String string(byte[] table, int start, int end, int index) {
        // String number 0 means no string.
        if (index <= 0) {
            return null;
        }
        int cursor = start;
        int ordinal = 1;
        int textStart = cursor;
        while (cursor < end) {
            if (table[cursor] == 0) {
                if (ordinal == index) {
                    return new String(table, textStart, cursor - textStart, StandardCharsets.US_ASCII);
                }
                ordinal++;
                textStart = cursor + 1;
            }
            cursor++;
        }
        // This catches the last string when it runs up to end without a NUL.
        return ordinal == index && cursor > textStart
                ? new String(table, textStart, cursor - textStart, StandardCharsets.US_ASCII)
                : null;
    }

    /** The trimmed value unless it is a known placeholder or a run of one repeated character. */
    private static String usable(String value) {
        return fake(value) ? null : value.trim();
    }

    private static boolean fake(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        String key = value.trim().toLowerCase(Locale.ROOT);
        if (FAKE.contains(key)) {
            return true;
        }
        // For example, "0000" or "ffff" count as placeholders.
        return key.chars().distinct().count() <= 1;
    }
}
