// A stand-in for the vendor's server, not the server itself: the shared catalog and the article library.
package bg.market.stubs.vendor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Articles as the shops contributed them, kept in one JSON file: barcode → installation →
 * {name, unit}. Each shop's latest word counts once; the name and unit shown are the ones most
 * shops gave.
 */
final class Library {

    private static final int MAX_RESULTS = 50;

    private final Path file;

    Library(Path file) {
        this.file = file;
    }

    /** Takes the {@code articles} of one shop; answers {accepted, learned}. */
    synchronized Map<String, Object> contribute(String installation, JsonNode body) throws IOException {
        ObjectNode all = VendorStub.readObject(file);
        int accepted = 0;
        int learned = 0;
        for (JsonNode article : body.path("articles")) {
            String barcode = article.path("barcode").asText("").strip();
            String name = article.path("name").asText("").strip();
            if (barcode.isEmpty() || name.isEmpty()) continue;
            accepted++;
            if (!all.has(barcode)) learned++;
            ObjectNode shops = all.has(barcode) ? (ObjectNode) all.get(barcode) : all.putObject(barcode);
            shops.putObject(installation).put("name", name).put("unit", article.path("unit").asText(""));
        }
        VendorStub.writeJson(file, all);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accepted", accepted);
        out.put("learned", learned);
        return out;
    }

    /** One barcode: {barcode, name, unit, names, shops}, or null when nobody gave it. */
    synchronized Map<String, Object> lookup(String barcode) throws IOException {
        JsonNode shops = VendorStub.readObject(file).get(barcode == null ? "" : barcode.strip());
        return shops == null ? null : entry(barcode.strip(), shops);
    }

    /** Entries whose barcode or any contributed name holds the query, case-insensitive. */
    synchronized List<Map<String, Object>> search(String query, boolean disagreeingOnly) throws IOException {
        String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, JsonNode> e : VendorStub.readObject(file).properties()) {
            Map<String, Object> entry = entry(e.getKey(), e.getValue());
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) entry.get("names");
            boolean matches = e.getKey().toLowerCase(Locale.ROOT).contains(q)
                    || names.stream().anyMatch(n -> n.toLowerCase(Locale.ROOT).contains(q));
            if (matches && (!disagreeingOnly || names.size() > 1)) out.add(entry);
            if (out.size() >= MAX_RESULTS) break;
        }
        return out;
    }

    private static Map<String, Object> entry(String barcode, JsonNode shops) {
        Map<String, Integer> names = new LinkedHashMap<>();
        Map<String, Integer> units = new LinkedHashMap<>();
        shops.forEach(shop -> {
            names.merge(shop.path("name").asText(), 1, Integer::sum);
            units.merge(shop.path("unit").asText(), 1, Integer::sum);
        });
        List<String> byCount = new ArrayList<>(names.keySet());
        byCount.sort((a, b) -> names.get(b) - names.get(a));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("barcode", barcode);
        out.put("name", byCount.get(0));
        out.put("unit", units.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(""));
        out.put("names", byCount);
        out.put("shops", shops.size());
        return out;
    }
}
