/*
 * Removes every purchase-price member from a JSON answer before it reaches a person without
 * warehouse clearance. strip parses the bytes with a reader that rejects trailing content and
 * keeps decimals exact, then hands the tree to remove. It serialises the tree again only when
 * something was removed. remove recurses through objects and arrays and asks purchasePrice about
 * each member name, so a match at any depth is dropped together with everything under it.
 */
package bg.market.launcher.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Takes the purchase costs out of an answer for a person without warehouse clearance: every
 * member that carries a purchase price (named like the field of
 * {@code /api/products/{id}/purchase-price}), at any depth of the JSON.
 */
final class PurchaseCosts {

    /** Whole texts only; decimals kept as written (2.40 stays 2.40). */
    private static final ObjectReader READER = Json.MAPPER.reader()
            .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .without(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES);

    private PurchaseCosts() {
    }

    /**
     * The body without purchase costs; the empty body as it is; null only for a body that is not
     * JSON.
     */
    static byte[] strip(byte[] body) {
        // Null and zero-length bodies come back unchanged rather than as null, so an empty answer
        // is never mistaken for one that is not JSON.
        if (body == null || body.length == 0) {
            return body;
        }
        JsonNode root;
        try {
            // Trailing content, such as a second value after the first, makes readTree throw, and
            // that counts as not JSON.
            root = READER.readTree(body);
        } catch (IOException notJson) {
            return null;
        }
        // A body with no JSON value in it, such as whitespace alone, yields no tree and is also
        // treated as not JSON.
        if (root == null || root.isMissingNode()) {
            return null;
        }
        // An answer with nothing to take out goes on byte for byte.
        if (!remove(root)) {
            return body;
        }
        try {
            return Json.MAPPER.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the purchase-price members under {@code node}; true when any was there. */
    private static boolean remove(JsonNode node) {
        boolean removed = false;
        if (node.isObject()) {
            // The names are copied first, so removing a member does not change the sequence being
            // looped over.
            List<String> names = new ArrayList<>();
            node.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                if (purchasePrice(name)) {
                    ((ObjectNode) node).remove(name);
                    removed = true;
                } else {
                    // The compound or still runs the recursion for every child, so an earlier
                    // match is never lost and later children are still searched.
                    removed |= remove(node.get(name));
                }
            }
        } else if (node.isArray()) {
            for (Iterator<JsonNode> items = node.elements(); items.hasNext(); ) {
                removed |= remove(items.next());
            }
        }
        return removed;
    }

    /** purchasePrice, purchase_price, lastPurchasePrice, purchasePriceWithVat ... */
    private static boolean purchasePrice(String name) {
        // Underscores and hyphens are dropped after lower-casing, so "Last_Purchase-Price" becomes
        // "lastpurchaseprice" and matches, while "purchase" or "price" alone does not.
        return name.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").contains("purchaseprice");
    }
}
