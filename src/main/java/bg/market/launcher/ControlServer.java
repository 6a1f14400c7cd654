package bg.market.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The launcher's control listener. It understands one-word commands:
 * <ul>
 *   <li>{@code STOP} / {@code SHUTDOWN} (or an empty line) - wind the till down.</li>
 *   <li>{@code RESUMED} - the machine is awake again after a sleep cycle.</li>
 *   <li>{@code BACKUP} - ask the handler for a backup and reply with its path.</li>
 *   <li>{@code UNINSTALLING} - tell the handler the till is being uninstalled.</li>
 * </ul>
 *
 * <p>It listens on the loopback address only, so only programs on the same
 * machine can reach it. Any other word is answered with {@code ERR}.</p>
 */
final class ControlServer {

    /** What the listener is told to do. */
    interface Handler {
        /** Wind the till down.
         *  @param reason why the stop was requested, for the log */
        void stop(String reason);

        /** The machine is awake again after a sleep cycle. */
        void resumed();

        /** Make a backup and return its path, or {@code null} if none was made. */
        default String backup() {
            return null;
        }

        /** The till is being uninstalled; {@code true} answers {@code OK}. */
        default boolean uninstalling() {
            return true;
        }
    }

    private final int port;
    private final Handler handler;

    /** @param port            the control port
     *  @param onStopRequested runs when told to stop */
    ControlServer(int port, Runnable onStopRequested) {
        this(port, new Handler() {
            @Override
            public void stop(String reason) {
                onStopRequested.run();
            }

            @Override
            public void resumed() {
                // nothing to do
            }
        });
    }

    /** The same, with a handler for every command. */
    ControlServer(int port, Handler handler) {
        this.port = port;
        this.handler = handler;
    }

    void startListening() {
        // As a daemon thread, the listener does not keep the JVM alive on its own.
        Thread thread = new Thread(this::listenLoop, "launcher-control");
        thread.setDaemon(true);
        thread.start();
    }

    private void listenLoop() {
        // Binds to loopback with a backlog of 4. If the bind fails, for example because the port
        // is taken, the loop ends here and the error is only logged, so the till runs without a
        // control listener.
        try (ServerSocket server = new ServerSocket(
                port, 4, InetAddress.getLoopbackAddress())) {
            while (true) {
                String command;
                try (Socket socket = server.accept()) {
                    try {
                        command = readCommand(socket);
                    } catch (IOException ex) {
                        System.out.println("[launcher] control read error: " + ex.getMessage());
                        continue;
                    }
                    // BACKUP and UNINSTALLING are matched before reply(), which would answer ERR
                    // to both.
                    String reply = "BACKUP".equals(command)
                            ? backupReply(handler.backup())
                            : "UNINSTALLING".equals(command)
                            ? (handler.uninstalling() ? "OK" : "ERR")
                            : reply(command);
                    // Only an empty line gets a null reply, and it still means stop, so that
                    // sender gets no answer.
                    if (reply != null) {
                        write(socket, reply);
                    }
                }
                // The reply is sent and the connection closed before acting on it.
                if (isStop(command)) {
                    handler.stop("SHUTDOWN".equals(command)
                            ? "Windows is shutting down" : "asked to stop");
                    // After a stop the server socket closes, so any later connection is refused.
                    return;
                }
                if ("RESUMED".equals(command)) {
                    handler.resumed();
                }
            }
        } catch (IOException ex) {
            System.out.println("[launcher] control server error: " + ex.getMessage());
        }
    }

    /**
     * Reads one command line, with a read timeout so a silent sender cannot
     * block the only listening thread.
     */
    static String readCommand(Socket socket) throws IOException {
        // The timeout applies to each read call. A connection that sends nothing, or closes at
        // once, reads as an empty line, and isStop treats that as stop.
        socket.setSoTimeout(1500);
        InputStream in = socket.getInputStream();
        StringBuilder line = new StringBuilder();

        // Byte by byte up to the newline, dropping carriage returns and
        // stopping once the line is longer than 64 characters.
        try {
            int read;
            // The length is checked after each read, so up to 65 characters are kept. A longer
            // line is cut and then matches no command, which gives ERR.
            while ((read = in.read()) != -1 && read != '\n' && line.length() <= 64) {
                if (read != '\r') {
                    line.append((char) read);
                }
            }
        } catch (SocketTimeoutException ignore) {
            // keep whatever was read before the timeout
        }
        // Locale.ROOT keeps upper-casing independent of the machine's locale, so "resumed" always
        // becomes "RESUMED".
        return line.toString().trim().toUpperCase(Locale.ROOT);
    }

    /** {@code STOP}, {@code SHUTDOWN} and an empty line all mean stop. */
    static boolean isStop(String command) {
        return command.isEmpty() || "STOP".equals(command) || "SHUTDOWN".equals(command);
    }

    /**
     * The reply for a command other than {@code BACKUP} and {@code UNINSTALLING}:
     * nothing for an empty line, {@code OK} for the known words, {@code ERR} otherwise.
     */
    static String reply(String command) {
        if (command.isEmpty()) {
            return null;
        }
        return (isStop(command) || "RESUMED".equals(command)) ? "OK" : "ERR";
    }

    /**
     * The reply to {@code BACKUP}: {@code OK} followed by the path, or {@code ERR}
     * when no path was given.
     *
     * @param dumpDir what the handler's backup returned, or {@code null}
     */
    static String backupReply(String dumpDir) {
        return (dumpDir == null || dumpDir.isBlank()) ? "ERR" : "OK " + dumpDir;
    }

    /**
     * Write errors are swallowed, so the command is still acted on after the sender has gone.
     */
    private static void write(Socket socket, String reply) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException ignore) {
            // the sender is gone; nothing to do
        }
    }
}
