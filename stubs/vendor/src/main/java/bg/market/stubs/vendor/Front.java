// A stand-in for the vendor's server, not the server itself: its one public port.
package bg.market.stubs.vendor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The agent reaches the HTTP paths and the tunnel's WebSocket at one base address, so one port
 * takes both: each connection's request head is read, and the connection is passed on whole to the
 * WebSocket server when it asks for an upgrade to a WebSocket, to the HTTP server otherwise.
 */
final class Front {

    private static final Pattern WEBSOCKET = Pattern.compile("(?im)^upgrade:\\s*websocket\\s*$");

    /** Longest request head read before the connection is passed on. */
    private static final int MAX_HEAD = 64 * 1024;

    private Front() {
    }

    static void start(InetSocketAddress at, int httpPort, int webSocketPort) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(at);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Thread.startVirtualThread(() -> pass(client, httpPort, webSocketPort));
                } catch (IOException e) {
                    System.err.println("front: " + e.getMessage());
                }
            }
        }, "vendor-front");
        accept.start();
    }

    private static void pass(Socket client, int httpPort, int webSocketPort) {
        Socket back = null;
        try {
            byte[] head = head(client.getInputStream());
            String text = new String(head, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            boolean upgrade = WEBSOCKET.matcher(end < 0 ? text : text.substring(0, end)).find();
            back = new Socket(InetAddress.getLoopbackAddress(), upgrade ? webSocketPort : httpPort);
            back.getOutputStream().write(head);
            Socket from = back;
            Thread answers = Thread.startVirtualThread(() -> copy(from, client));
            copy(client, back);
            answers.join();
        } catch (IOException | InterruptedException e) {
            // the peer went away
        } finally {
            close(client);
            close(back);
        }
    }

    /** The bytes read up to the end of the request head (or what came before the peer stopped). */
    private static byte[] head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (head.size() < MAX_HEAD) {
            int n = in.read(buffer);
            if (n < 0) break;
            head.write(buffer, 0, n);
            if (new String(head.toByteArray(), StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) break;
        }
        return head.toByteArray();
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
