package bg.market.launcher.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Test fixture: a JDK HttpServer on a free port answering a few contract paths, and the agent's
 * settings pointing the vendor client at it.
 */
final class TinyHttp {

    /** One path's answer: the status and the JSON body, from the request and its parsed body. */
    interface Route {
        Object[] answer(HttpExchange exchange, JsonNode body) throws IOException;
    }

    private TinyHttp() {
    }

    static HttpServer serve(Map<String, Route> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        routes.forEach((path, route) -> server.createContext(path, exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            Object[] out = route.answer(exchange, in.length == 0 ? null : Json.MAPPER.readTree(in));
            byte[] bytes = Json.MAPPER.writeValueAsBytes(out[1]);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((int) out[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }));
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The query parameter's value, decoded. */
    static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    /**
     * A vendor client for the server; the licence key is the one a shop types in, not checked by
     * anything here (the licence verdict is a separate call these agents don't make).
     */
    static VendorClient vendor(Path dir, HttpServer server, String enteredKey) throws IOException {
        Path file = dir.resolve("agent.properties");
        Files.writeString(file, "server=" + url(server) + "\nlicenseKey=" + enteredKey + "\n");
        return new VendorClient(new AgentSettings(file), () -> "test");
    }
}
