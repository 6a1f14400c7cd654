// A stand-in for the vendor's server, not the server itself: the releases it hands out.
package bg.market.stubs.vendor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Releases laid in {@code releases/<version>/}: {@code files/} holds the package's tree (as it
 * unpacks into the install: {@code launcher-core.jar}, {@code services/...}), an optional
 * {@code release.json} gives the channel ({@code "stable"} when absent) and any further manifest
 * fields (notes, zeroDowntime, rollbackFloor, security, migrations, minBoot, hold, migrationsSince),
 * and a file named {@code HELD} makes the vendor hold the release back. Publishing writes
 * {@code published/<version>/}: {@code package.zip}, {@code manifest.json} (the files with their
 * sha256 and size, the package's sha256 and size) and {@code manifest.sig}, the test release key's
 * signature of the manifest's exact text.
 */
final class Releases {

    private static final Pattern VERSION = Pattern.compile("[0-9]+(\\.[0-9]+){1,3}(-[A-Za-z0-9.]+)?");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");

    private final Path releases;
    private final Path published;
    private final PrivateKey key;

    Releases(Path data, PrivateKey key) throws IOException {
        this.releases = data.resolve("releases");
        this.published = data.resolve("published");
        this.key = key;
        Files.createDirectories(releases);
    }

    /** Publishes every release folder again; answers what was published. */
    synchronized List<Map<String, Object>> publishAll() throws IOException, GeneralSecurityException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String version : versions()) {
            ObjectNode manifest = publish(version);
            out.add(Map.of("version", version, "channel", channel(version),
                    "sha256", manifest.path("sha256").asText(), "size", manifest.path("size").asLong(),
                    "files", manifest.path("files").size(), "held", Files.exists(releases.resolve(version).resolve("HELD"))));
        }
        return out;
    }

    /** {@code GET /v1/updates/latest?channel=}: the newest release of the channel. */
    void latest(HttpExchange ex, String channel) throws IOException, GeneralSecurityException {
        String newest = null;
        for (String version : versions()) {
            if (channel(version).equals(channel) && (newest == null || compare(version, newest) > 0)) {
                newest = version;
            }
        }
        if (newest == null) {
            VendorStub.empty(ex, 204);
            return;
        }
        if (Files.exists(releases.resolve(newest).resolve("HELD"))) {
            ex.getResponseHeaders().set("X-Update-Held", newest);
            VendorStub.empty(ex, 204);
            return;
        }
        Path dir = ensurePublished(newest);
        ObjectNode answer = VendorStub.MAPPER.createObjectNode();
        answer.put("version", newest);
        answer.put("manifest", Files.readString(dir.resolve("manifest.json"), StandardCharsets.UTF_8));
        answer.put("signature", Files.readString(dir.resolve("manifest.sig"), StandardCharsets.US_ASCII).strip());
        VendorStub.json(ex, 200, answer);
    }

    /** {@code GET /v1/updates/<v>/package}. */
    void packageOf(HttpExchange ex, String version) throws IOException, GeneralSecurityException {
        if (!known(version)) {
            VendorStub.refuse(ex, 404, "Няма такава версия.");
            return;
        }
        serve(ex, ensurePublished(version).resolve("package.zip"));
    }

    /** {@code GET /v1/updates/<v>/files/<sha256>}: the file of that release with that sha256. */
    void fileOf(HttpExchange ex, String version, String sha256) throws IOException, GeneralSecurityException {
        if (!known(version)) {
            VendorStub.refuse(ex, 404, "Няма такава версия.");
            return;
        }
        JsonNode manifest = VendorStub.MAPPER.readTree(
                Files.readString(ensurePublished(version).resolve("manifest.json"), StandardCharsets.UTF_8));
        for (Map.Entry<String, JsonNode> file : manifest.path("files").properties()) {
            if (file.getValue().path("sha256").asText().equalsIgnoreCase(sha256)) {
                serve(ex, releases.resolve(version).resolve("files").resolve(file.getKey()));
                return;
            }
        }
        VendorStub.refuse(ex, 404, "Версия " + version + " няма такъв файл.");
    }

    private boolean known(String version) {
        return VERSION.matcher(version).matches() && Files.isDirectory(releases.resolve(version).resolve("files"));
    }

    private synchronized Path ensurePublished(String version) throws IOException, GeneralSecurityException {
        Path dir = published.resolve(version);
        if (!Files.isRegularFile(dir.resolve("manifest.sig"))) {
            publish(version);
        }
        return dir;
    }

    private ObjectNode publish(String version) throws IOException, GeneralSecurityException {
        Path files = releases.resolve(version).resolve("files");
        Path dir = published.resolve(version);
        Files.createDirectories(dir);
        TreeMap<String, Path> tree = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(files)) {
            walk.filter(Files::isRegularFile)
                    .forEach(p -> tree.put(files.relativize(p).toString().replace('\\', '/'), p));
        }
        ObjectNode list = VendorStub.MAPPER.createObjectNode();
        Path zip = dir.resolve("package.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, Path> file : tree.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                // The file's own time, so publishing unchanged files again gives the same package.
                entry.setTime(Files.getLastModifiedTime(file.getValue()).toMillis());
                out.putNextEntry(entry);
                Files.copy(file.getValue(), out);
                out.closeEntry();
                list.putObject(file.getKey())
                        .put("sha256", sha256(file.getValue()))
                        .put("size", Files.size(file.getValue()));
            }
        }
        ObjectNode manifest = VendorStub.MAPPER.createObjectNode();
        manifest.put("format", 1);
        manifest.put("version", version);
        release(version).properties().forEach(field -> {
            if (!List.of("channel", "format", "version", "sha256", "size", "files").contains(field.getKey())) {
                manifest.set(field.getKey(), field.getValue());
            }
        });
        manifest.put("sha256", sha256(zip));
        manifest.put("size", Files.size(zip));
        manifest.set("files", list);
        String text = VendorStub.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);
        Files.writeString(dir.resolve("manifest.json"), text, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("manifest.sig"), Keys.sign(key, text) + "\n", StandardCharsets.US_ASCII);
        System.out.println("published " + version + " (" + tree.size() + " files, channel " + channel(version) + ")");
        return manifest;
    }

    private List<String> versions() throws IOException {
        try (Stream<Path> dirs = Files.list(releases)) {
            return dirs.map(p -> p.getFileName().toString()).filter(this::known).sorted(Releases::compare).toList();
        }
    }

    private ObjectNode release(String version) throws IOException {
        Path file = releases.resolve(version).resolve("release.json");
        if (!Files.isRegularFile(file)) return VendorStub.MAPPER.createObjectNode();
        JsonNode node = VendorStub.MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
        return node instanceof ObjectNode object ? object : VendorStub.MAPPER.createObjectNode();
    }

    private String channel(String version) throws IOException {
        return release(version).path("channel").asText("stable");
    }

    /** Sends the file, from the offset of a {@code Range: bytes=N-} request (206), or 416 past its end. */
    private static void serve(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            VendorStub.refuse(ex, 404, "Файлът липсва на сървъра.");
            return;
        }
        long total = Files.size(file);
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.strip());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                VendorStub.empty(ex, 416);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, total - from == 0 ? -1 : total - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numeric parts first; a version with a suffix comes before the same version without one. */
    static int compare(String a, String b) {
        String[] as = a.split("-", 2);
        String[] bs = b.split("-", 2);
        String[] an = as[0].split("\\.");
        String[] bn = bs[0].split("\\.");
        for (int i = 0; i < Math.max(an.length, bn.length); i++) {
            long x = i < an.length ? Long.parseLong(an[i]) : 0;
            long y = i < bn.length ? Long.parseLong(bn[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        if (as.length != bs.length) return as.length == 1 ? 1 : -1;
        return as.length == 1 ? 0 : as[1].compareTo(bs[1]);
    }
}
