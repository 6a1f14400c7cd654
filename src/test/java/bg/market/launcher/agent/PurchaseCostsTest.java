/*
 * Checks PurchaseCosts.strip on JSON bodies: purchasePrice and lastPurchasePrice fields vanish at
 * any depth while other fields and number text such as 2.40 stay as written.
 */
package bg.market.launcher.agent;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class PurchaseCostsTest {

    @Test
    void stripsPurchasePricesAtAnyDepth() {
        String body = "{\"content\":[{\"name\":\"Мляко\",\"price\":2.40,\"purchasePrice\":1.85,"
                + "\"supplier\":{\"lastPurchasePrice\":1.80}}],\"total\":1}";
        String stripped = new String(PurchaseCosts.strip(body.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertEquals("{\"content\":[{\"name\":\"Мляко\",\"price\":2.40,\"supplier\":{}}],\"total\":1}", stripped);
    }

    @Test
    void passesEmptyBodiesAndRefusesOnlyWhatIsNotJson() {
        byte[] empty = new byte[0];
        // An empty body comes back as the very same array, and a body with nothing to remove comes
        // back with equal bytes.
        assertSame(empty, PurchaseCosts.strip(empty));
        byte[] plain = "[{\"name\":\"Хляб\"}]".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(plain, PurchaseCosts.strip(plain));
        // Null marks a body that is not wholly JSON: an HTML error page, or valid JSON followed by
        // trailing text.
        assertNull(PurchaseCosts.strip("<html>502</html>".getBytes(StandardCharsets.UTF_8)));
        assertNull(PurchaseCosts.strip("{\"a\":1} tail".getBytes(StandardCharsets.UTF_8)));
    }
}
