/*
 * Tests the ordering of versions and the detection of plain versions in Versions.
 */
package bg.market.boot;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VersionsTest {

    @Test
    void ordersByNumbersThenSuffixAndNeverThrows() {
        List<String> versions = new ArrayList<>(List.of("2.6.10", "abc-def", "2.6.9", "2.6.10-rc1", "10.0", "2.6"));
        versions.sort(Versions::compare);
        // Numbers compare as numbers, so 10.0 follows 2.6.10. A suffixed version precedes the same
        // version without a suffix, and a text with no numbers sorts first.
        assertEquals(List.of("abc-def", "2.6", "2.6.9", "2.6.10-rc1", "2.6.10", "10.0"), versions);
        assertEquals(0, Versions.compare("2.6", "2.6.0"));
        assertTrue(Versions.compare(null, "1.0") < 0);
    }

    @Test
    void plainVersionsExcludeWorkingNames() {
        assertTrue(Versions.isPlain("2.10.3-rc1"));
        // A dotted word after the numbers marks a working name, not a plain version; a lone number
        // is not plain either.
        assertFalse(Versions.isPlain("2.10.3.preparing"));
        assertFalse(Versions.isPlain("2.10.3-rc1.ready"));
        assertFalse(Versions.isPlain("7"));
        assertFalse(Versions.isPlain(null));
    }
}
